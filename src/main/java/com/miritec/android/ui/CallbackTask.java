package com.miritec.android.ui;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * A background task whose result goes to its callback on the main thread, unless the activity
 * that started it is finishing by then.
 */
public abstract class CallbackTask<T> extends AsyncTask<Void, Void, T> {

    public interface Callback<T> {
        void onResult(T result);
    }

    private final Activity activity;
    private final Callback<T> callback;

    public CallbackTask(Activity activity, Callback<T> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(T result) {
        if (!activity.isFinishing()) {
            callback.onResult(result);
        }
    }
}
