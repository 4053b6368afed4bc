package com.miritec.android.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: it only records startService and bindService. For
 * the app's own services this resolves the intent through the manifest (an implicit intent is
 * accepted for apps that target below 21, as Android does), creates the service once, delivers a
 * start to onStartCommand on the main looper and hands a binding the service's binder.
 */
@Implements(className = "android.app.ContextImpl")
public class ServiceHost extends ShadowContextImpl {

	private static Application owner;
	private static final Map<String, Service> running = new HashMap<String, Service>();
	private static int startId;

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		ComponentName name = super.startService(intent);
		final Service service = service(intent);
		if (service != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					service.onStartCommand(intent, 0, ++startId);
				}
			});
		}
		return name;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Service service = service(intent);
		if (service != null) {
			Application app = RuntimeEnvironment.getApplication();
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, service.getClass()), service.onBind(intent));
		}
		return super.bindService(intent, connection, flags);
	}

	/**
	 * The running service the intent names, created on first use; null when no service of the app
	 * answers it.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Service service(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			owner = app;
			running.clear();
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			return null;
		}
		String name = info.serviceInfo.name;
		Service service = running.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, service);
		}
		return service;
	}
}
