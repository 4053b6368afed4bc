// Stand-in for the Swrve marketing SDK (a service, not served): a session that takes events and user attributes.
package com.swrve.sdk;

import java.util.Map;

public interface c_2 {
	void a(String eventName);

	void a(Map<String, String> userAttributes);
}
