package com.miritec.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part for android.os.Process.killProcess: on Android, killing the app's own process
 * does not return. Robolectric only records the kill, so here the calling thread ends instead,
 * and the System.exit that would follow it never ends the test run.
 */
@Implements(android.os.Process.class)
public class ProcessHost extends ShadowProcess {

	@Implementation
	protected static void killProcess(int pid) {
		ShadowProcess.killProcess(pid);
		if (pid == android.os.Process.myPid()) {
			throw new ThreadDeath();
		}
	}
}
