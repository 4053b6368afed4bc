// Part of the server replacement: the later versions' calls, the activities batch (platform.example) and put-location on the program's server.
package com.miritec.android.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaterEndpoints {

	/** The activity batches posted, oldest first, each as the app sent it. */
	public static final List<JSONArray> activityBatches = new ArrayList<JSONArray>();

	/** Serves the later calls; the server calls this once as it sets up its routes. */
	static void register() {
		Server.routes.put("platform.example/v3/activities", method("activities"));
		Server.routes.put(Server.HOST + "/api/mobile/putLocation", method("putLocation"));
	}

	static Method method(String name) {
		try {
			return LaterEndpoints.class.getDeclaredMethod(name, Server.Call.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** Stores the posted batch (the form field activities, a JSON array). */
	static void activities(Server.Call c) throws Exception {
		if (!"POST".equals(c.method)) {
			c.text(405, "text/plain", "POST only");
			return;
		}
		JSONArray batch = new JSONArray(c.p("activities"));
		activityBatches.add(batch);
		c.json(new JSONObject().put("stored", batch.length()));
	}

	/**
	 * The member whose access token the Authorization header carries ("OAuth oauth_token=...")
	 * takes the location put.
	 */
	static void putLocation(Server.Call c) throws Exception {
		if (!"PUT".equals(c.method)) {
			c.text(405, "text/plain", "PUT only");
			return;
		}
		Server.Member m = Server.tokenMember(c.get("oauth_token"));
		if (m == null)
			throw new Server.Denied();
		m.lat = Double.valueOf(c.p("lat"));
		m.lon = Double.valueOf(c.p("lon"));
		m.accuracy = c.get("accuracy") == null ? -1 : Double.parseDouble(c.p("accuracy"));
		m.locTime = System.currentTimeMillis();
		c.status(200, "");
	}
}
