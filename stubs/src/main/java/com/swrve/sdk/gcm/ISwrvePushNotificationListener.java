// Stand-in for the Swrve marketing SDK (a service, not served): a listener for opened push notifications.
package com.swrve.sdk.gcm;

public interface ISwrvePushNotificationListener {
}
