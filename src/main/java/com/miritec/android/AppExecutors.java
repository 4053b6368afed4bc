/*
 * Keeps one app-wide executor whose tasks run one at a time, in submission order, on one thread.
 */
package com.miritec.android;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors of the app.
 */
public class AppExecutors {
    private static final Executor background = Executors.newSingleThreadExecutor();

    public static Executor getBackgroundExecutor() {
        return background;
    }
}
