// Part of the server replacement: the places API of the later screens, a family's (circle's) named places.
package com.miritec.android.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CirclePlaces {

	public static class CirclePlace {
		public String id, circleId, ownerId, name, address = "";
		public double latitude, longitude;
		public float radius;
		public int type;
	}

	public static final List<CirclePlace> circlePlaces = new ArrayList<CirclePlace>();

	/** Serves the places API; the server calls this once as it sets up its routes. */
	static void register() {
		for (String name : new String[] { "createPlace", "updatePlace" })
			try {
				Server.routes.put(Server.HOST + "/api/mobile/" + name, CirclePlaces.class.getDeclaredMethod(name, Server.Call.class));
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException(name, e);
			}
	}

	/** A place in the signed-in member's circle, its address the one known at that point. */
	static void createPlace(Server.Call c) throws Exception {
		Server.Member m = Server.user(c);
		if (!checked(c, m))
			return;
		CirclePlace p = new CirclePlace();
		p.id = Integer.toString(++Server.ids);
		p.circleId = m.account.familyPin;
		p.ownerId = m.id;
		p.type = Integer.parseInt(c.p("type"));
		set(c, p);
		Server.Place near = nearest(p.latitude, p.longitude);
		if (near != null)
			p.address = Server.address(near);
		circlePlaces.add(p);
		c.json(json(p));
	}

	/** Changes a place of the member's circle; without an address the place keeps its own. */
	static void updatePlace(Server.Call c) throws Exception {
		Server.Member m = Server.user(c);
		if (!checked(c, m))
			return;
		for (CirclePlace p : circlePlaces)
			if (p.id.equals(c.p("placeId")) && p.circleId.equals(m.account.familyPin)) {
				set(c, p);
				if (c.get("address") != null)
					p.address = c.p("address");
				c.json(json(p));
				return;
			}
		error(c, 404, "No such place");
	}

	static boolean checked(Server.Call c, Server.Member m) throws Exception {
		if (!m.account.familyPin.equals(c.p("circleId")))
			error(c, 403, "Not a member of this circle");
		else if (c.p("name").trim().length() == 0)
			error(c, 400, "A place needs a name");
		else
			return true;
		return false;
	}

	static void set(Server.Call c, CirclePlace p) {
		p.name = c.p("name").trim();
		p.latitude = Double.parseDouble(c.p("latitude"));
		p.longitude = Double.parseDouble(c.p("longitude"));
		p.radius = Float.parseFloat(c.p("radius"));
	}

	/** The nearest place of the geocoding data, as far as the geocoder looks, or null. */
	static Server.Place nearest(double lat, double lon) {
		Server.Place found = null;
		double best = 1e-4;
		for (Server.Place p : Server.places) {
			double d = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
			if (d <= best) {
				best = d;
				found = p;
			}
		}
		return found;
	}

	static JSONObject json(CirclePlace p) throws Exception {
		return new JSONObject().put("id", p.id).put("ownerId", p.ownerId).put("name", p.name).put("address", p.address)
				.put("latitude", p.latitude).put("longitude", p.longitude).put("radius", p.radius).put("type", p.type);
	}

	static void error(Server.Call c, int code, String message) throws Exception {
		c.text(code, "application/json", new JSONObject().put("errorMessage", message).toString());
	}
}
