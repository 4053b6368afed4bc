// Stand-in for the Swrve marketing SDK (a service, not served): a session that takes events and user attributes.
package com.swrve.sdk;

import java.util.Map;

public interface ISwrve {
	void event(String eventName);

	void userUpdate(Map<String, String> userAttributes);
}
