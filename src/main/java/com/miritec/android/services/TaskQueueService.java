package com.miritec.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.utils.log.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs queued requests one at a time off the main thread, each through the task its subclass
 * creates for the request type. The pending requests are shared by every instance, by queue type,
 * so a remove action sent to TaskQueueService itself drops a request that has not run yet.
 */
public class TaskQueueService extends Service {

	public static boolean DEBUG = false;

	private static final String ACTION_ENQUEUE = "taskservice.action.enqueue";
	protected static final String ACTION_REMOVE = "taskservice.action.remove";
	protected static final String EXTRA_REQUEST = "taskservice.extra.request";

	private static final HashMap<Integer, LinkedList<ServiceRequest>> queues = new HashMap<Integer, LinkedList<ServiceRequest>>();

	private ExecutorService worker;
	private PowerManager.WakeLock wakeLock;

	/**
	 * The work for one request; run blocks until it is done.
	 */
	public static abstract class Task {
		public abstract void run(ServiceRequest request);
	}

	public static void enqueue(Context context, ServiceRequest request, Class<? extends TaskQueueService> serviceClass) {
		Intent intent = new Intent(context, serviceClass);
		intent.setAction(ACTION_ENQUEUE);
		intent.putExtra(EXTRA_REQUEST, request);
		sendIntent(context, intent);
	}

	public static void sendIntent(Context context, Intent intent) {
		context.startService(intent);
	}

	protected int getQueueType() {
		return 0;
	}

	/**
	 * Null for a type this queue does not handle.
	 */
	public Task createTask(int requestType) {
		return null;
	}

	public void showForegroundNotification(int type) {
	}

	public void removeForegroundNotification(int type) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TaskQueueService");
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		ServiceRequest request = intent == null ? null : intent.getParcelableExtra(EXTRA_REQUEST);
		if (request == null) {
			stopSelf(startId);
		} else if (ACTION_REMOVE.equals(intent.getAction())) {
			synchronized (queues) {
				for (LinkedList<ServiceRequest> queue : queues.values()) {
					queue.remove(request);
				}
			}
			stopSelf(startId);
		} else {
			synchronized (queues) {
				getQueue().add(request);
			}
			showForegroundNotification(request.getType());
			worker.execute(new Runnable() {
				public void run() {
					runNext(startId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	private LinkedList<ServiceRequest> getQueue() {
		LinkedList<ServiceRequest> queue = queues.get(getQueueType());
		if (queue == null) {
			queue = new LinkedList<ServiceRequest>();
			queues.put(getQueueType(), queue);
		}
		return queue;
	}

	private void runNext(int startId) {
		ServiceRequest request;
		synchronized (queues) {
			request = getQueue().poll();
		}
		// Null when the request was removed before its turn.
		if (request != null) {
			boolean holdWakeLock = request.getBoolean("should_hold_wakelock");
			if (holdWakeLock) {
				wakeLock.acquire();
			}
			try {
				Task task = createTask(request.getType());
				if (task != null) {
					task.run(request);
				}
			} catch (RuntimeException e) {
				Log.e("TQS", "Request of type " + request.getType() + " failed", e);
			} finally {
				if (holdWakeLock) {
					wakeLock.release();
				}
				removeForegroundNotification(request.getType());
			}
		}
		stopSelf(startId);
	}
}
