// Part of the server replacement: the later screens' user API on mobile.example (marketing data, the employee check).
package com.miritec.android.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class V3Users {

	/** The company's staff directory: first name, last name and e-mail of each employee. */
	public static final List<String[]> employees = new ArrayList<String[]>();
	/** Per member id, the app version its first marketing request came from. */
	public static final Map<String, String> initialAppVersions = new HashMap<String, String>();

	/** Serves the API; the server calls this once as it sets up its routes. */
	static void register() {
		try {
			for (String name : new String[] { "marketing", "employee" })
				Server.routes.put("mobile.example/v3/users/" + name, V3Users.class.getDeclaredMethod(name, Server.Call.class));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The signed-in member's marketing data: the version code (the last part of the app's user
	 * agent) the member first asked with.
	 */
	static void marketing(Server.Call c) throws Exception {
		Server.Member m = Server.user(c);
		String agent = c.ex.getRequestHeaders().getFirst("User-Agent");
		if (!initialAppVersions.containsKey(m.id) && agent != null)
			initialAppVersions.put(m.id, agent.substring(agent.lastIndexOf('/') + 1));
		JSONObject o = new JSONObject();
		if (initialAppVersions.containsKey(m.id))
			o.put("initialAppVersion", initialAppVersions.get(m.id));
		c.json(o);
	}

	/** Whether the staff directory holds someone of this name and e-mail (case aside). */
	static void employee(Server.Call c) throws Exception {
		Server.verify(c);
		boolean found = false;
		for (String[] e : employees)
			found |= e[0].equalsIgnoreCase(c.p("firstName")) && e[1].equalsIgnoreCase(c.p("lastName")) && e[2].equalsIgnoreCase(c.p("email"));
		c.json(new JSONObject().put("employee", found));
	}
}
