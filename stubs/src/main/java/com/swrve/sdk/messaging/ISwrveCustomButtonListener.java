// Stand-in for the Swrve marketing SDK (a service, not served): a listener for in-app message actions.
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener {
}
