// Stand-in for the old Facebook Android SDK (a sign-in service, not served): a dialog that failed to load.
package com.facebook.android;

public class DialogError extends Throwable {
}
