// Stand-in for the program's server, Twitter's OAuth and status API and Google's geocode and local search (not to be had): one in-memory store behind https on 443 and http on 80.
package com.miritec.android.server;

import com.miritec.android.data.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server replacement. Tests and the start call start(), seed data with addAccount, addMember,
 * addPlace and addOffender, and read what the app stored from the public fields. Each endpoint is a
 * static method taking a Call, named in the routes table.
 */
public class Server {

	/** The program's server host: the app's setting safetymap.host. */
	public static final String HOST = System.getProperty("safetymap.host", "localhost");

	public static class Account {
		public String id, email, password, familyPin;
		public final List<Member> members = new ArrayList<Member>();
	}

	public static class Member {
		public Account account;
		public String id, first, last, pin, type = "M", email = "", skyhook = "0", sex = "", birthday = "", status = "";
		/** Path of the member's photo under /photos/, or null. */
		public String photo;
		public long statusTime, locTime;
		public Double lat, lon;
		public double accuracy = -1;
		public String address1 = "", address2 = "";
		public final List<Stay> history = new ArrayList<Stay>();
		/** PersonalMessage, MedicalInfo, AddressInfo, CommunicationInfo and PhysicianInfo; absent ones answer null. */
		public final JSONObject profile = new JSONObject();
	}

	/** A place a member stayed at, times in seconds. */
	public static class Stay {
		public double lat, lon;
		public String address;
		public long start, end;
	}

	public static class Note {
		public int id, channel;
		public Member from;
		public String text;
		public long time;
	}

	/** A place for geocoding and local search; kind is what a search finds it by (police, hospital, ...). */
	public static class Place {
		public String name, kind = "", street = "", city = "", region = "", phone = "";
		public double lat, lon;
	}

	public static class Offender {
		public String id, name, dob = "", gender = "", race = "", height = "", city = "", address = "", offence = "";
		/** Path of the photo under /photos/, or null. */
		public String photo;
		public double lat, lon;
	}

	static class Token {
		String key, secret, consumer, callback, verifier;
		Member member;
		boolean authorized, access;
	}

	public static final List<Account> accounts = new ArrayList<Account>();
	public static final List<Note> messages = new ArrayList<Note>();
	public static final List<Place> places = new ArrayList<Place>();
	public static final List<Offender> offenders = new ArrayList<Offender>();
	public static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	/** Mail sent, as "to: text". */
	public static final List<String> mails = new ArrayList<String>();
	public static final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	/** Texts of Twitter status updates. */
	public static final List<String> tweets = new ArrayList<String>();
	/** Paths answered with an http 500, as by a failing server, while a test's own call holds them here. */
	public static final List<String> failing = new ArrayList<String>();

	static final Map<String, String> consumers = new HashMap<String, String>();
	static final Map<String, Token> tokens = new HashMap<String, Token>();
	static final Map<String, Method> routes = new HashMap<String, Method>();
	static final SecureRandom random = new SecureRandom();
	static boolean billingAccepts;
	static int ids = 1000;
	static Runnable running;

	static {
		consumers.put("safetymap-android", "safetymap-android-secret");
		consumers.put(Constants.TW_CONSUMER_KEY, Constants.TW_CONSUMER_SECRET);
		route(HOST, "/ver", "version");
		route(HOST, "/oauth/request_token", "requestToken");
		route(HOST, "/oauth/access_token", "accessToken");
		route(HOST, "/api/mobile/checkLogin", "checkLogin");
		route(HOST, "/api/mobile/authorizeWithPin", "authorizeWithPin");
		route(HOST, "/api/mobile/authorizeAndroid", "authorizeAndroid");
		route(HOST, "/api/mobile/signup", "signup");
		route(HOST, "/api/mobile/addFamilyMember", "addFamilyMember");
		route(HOST, "/api/mobile/resendInviteEmail", "resendInviteEmail");
		route(HOST, "/api/mobile/forgotPassword", "forgotPassword");
		route(HOST, "/api/mobile/getFamilyInfo", "getFamilyInfo");
		route(HOST, "/api/mobile/sendStatus", "sendStatus");
		route(HOST, "/api/mobile/getLocationHistory", "getLocationHistory");
		route(HOST, "/api/mobile/getOffenders", "getOffenders");
		route(HOST, "/api/mobile/getOffenderInfo", "getOffenderInfo");
		route(HOST, "/api/mobile/purchaseZoombak", "purchaseZoombak");
		route(HOST, "/api/mobile/registerSkyhook", "registerSkyhook");
		route(HOST, "/api/mobile/uploadImage", "uploadImage");
		route(HOST, "/photos/", "photo");
		route(HOST, "/offenders/", "offenderPage");
		route("twitter.com", "/oauth/request_token", "requestToken");
		route("twitter.com", "/oauth/authorize", "twitterAuthorize");
		route("twitter.com", "/oauth/access_token", "accessToken");
		route("api.twitter.com", "/1/statuses/update.json", "twitterUpdate");
		route("maps.google.com", "/maps/api/geocode/json", "geocode");
		route("ajax.googleapis.com", "/ajax/services/search/local", "localSearch");
		LaterEndpoints.register();
		CirclePlaces.register();
		V3Users.register();
	}

	/**
	 * Serves host + path with the static method name(Call); a path ending in "/" serves every path
	 * under it.
	 */
	public static void route(String host, String path, String name) {
		try {
			routes.put(host + path, Server.class.getDeclaredMethod(name, Call.class));
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/**
	 * Starts the server once. Robolectric may load this class again in another sandbox; that copy
	 * stops the running one (found through a system property) and serves its own data.
	 */
	public static synchronized void start() {
		if (running != null)
			return;
		Object other = System.getProperties().get("safetymap.server");
		if (other instanceof Runnable)
			((Runnable) other).run();
		try {
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server.p12"));
			keys.load(in, pass);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			final HttpServer[] servers = { https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50) };
			for (HttpServer s : servers) {
				s.createContext("/", handler);
				s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "server");
						t.setDaemon(true);
						return t;
					}
				}));
				s.start();
			}
			running = new Runnable() {
				public void run() {
					for (HttpServer s : servers)
						s.stop(0);
					running = null;
				}
			};
			System.getProperties().put("safetymap.server", running);
		} catch (Exception e) {
			throw new IllegalStateException("The server replacement could not start", e);
		}
	}

	// ---- seeding and settings

	/** A new account whose owner (an admin) is the returned member. */
	public static synchronized Member addAccount(String email, String password, String first, String last) {
		Account a = new Account();
		a.id = Integer.toString(++ids);
		a.email = email;
		a.password = password;
		do
			a.familyPin = digits(7);
		while (familyPinUsed(a.familyPin));
		accounts.add(a);
		Member m = addMember(a, first, last);
		m.type = "A";
		return m;
	}

	public static synchronized Member addMember(Account a, String first, String last) {
		Member m = new Member();
		m.account = a;
		m.id = Integer.toString(++ids);
		m.first = first;
		m.last = last;
		do
			m.pin = digits(4);
		while (member(a, m.pin) != null);
		a.members.add(m);
		return m;
	}

	public static synchronized Place addPlace(String name, String kind, double lat, double lon) {
		Place p = new Place();
		p.name = name;
		p.kind = kind;
		p.lat = lat;
		p.lon = lon;
		places.add(p);
		return p;
	}

	public static synchronized Offender addOffender(String name, double lat, double lon) {
		Offender o = new Offender();
		o.id = Integer.toString(++ids);
		o.name = name;
		o.lat = lat;
		o.lon = lon;
		offenders.add(o);
		return o;
	}

	/** Billing: purchases are declined until a test accepts them here. */
	public static synchronized void setBillingAccepts(boolean accepts) {
		billingAccepts = accepts;
	}

	/**
	 * A slow server: every call waits until the returned thread ends, when interrupted or after 5 s.
	 * A test shows with it that a screen does not wait for the server on its main thread.
	 */
	public static Thread stall() throws InterruptedException {
		Thread t = new Thread() {
			public void run() {
				synchronized (Server.class) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		t.start();
		while (t.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(1);
		return t;
	}

	/** The member an access token was issued for, or null. */
	public static synchronized Member tokenMember(String token) {
		Token t = tokens.get(token);
		return t != null && t.access ? t.member : null;
	}

	static boolean familyPinUsed(String pin) {
		for (Account a : accounts)
			if (pin.equals(a.familyPin))
				return true;
		return false;
	}

	/** A member of the account by id or personal pin. */
	static Member member(Account a, String idOrPin) {
		for (Member m : a.members)
			if (m.id.equals(idOrPin) || m.pin.equals(idOrPin))
				return m;
		return null;
	}

	/** The owner for an e-mail and password, the member for a family pin and personal pin. */
	static Member login(String login, String password) {
		for (Account a : accounts) {
			if (login.equalsIgnoreCase(a.email) && password.equals(a.password))
				return a.members.get(0);
			if (login.equals(a.familyPin))
				for (Member m : a.members)
					if (m.pin.equals(password))
						return m;
		}
		return null;
	}

	static String digits(int n) {
		int low = (int) Math.pow(10, n - 1);
		return Integer.toString(low + random.nextInt(9 * low));
	}

	static String secret() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	static void mail(String to, String text) {
		mails.add(to + ": " + text);
	}

	// ---- http

	/** A refused OAuth signature or token: answered 401. */
	static class Denied extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** One request: its method, host, path and parameters (query, form body and OAuth header). */
	public static class Call {
		final HttpExchange ex;
		public final String method, host, path, url;
		public final byte[] body;
		final List<String[]> params = new ArrayList<String[]>();

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			boolean secure = ex instanceof HttpsExchange;
			String h = ex.getRequestHeaders().getFirst("Host").toLowerCase(Locale.US);
			host = h.endsWith(secure ? ":443" : ":80") ? h.substring(0, h.lastIndexOf(':')) : h;
			path = ex.getRequestURI().getRawPath();
			url = (secure ? "https://" : "http://") + host + path;
			body = ex.getRequestBody().readAllBytes();
			parse(ex.getRequestURI().getRawQuery(), "UTF-8");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.ISO_8859_1), type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : null);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("OAuth "))
				for (String part : auth.substring(6).split(",")) {
					String[] kv = part.trim().split("=", 2);
					if (kv.length == 2 && !kv[0].equals("realm"))
						params.add(new String[] { decode(kv[0], "UTF-8"), decode(kv[1].replace("\"", ""), "UTF-8") });
				}
		}

		void parse(String s, String charset) {
			if (s != null && s.length() > 0)
				for (String part : s.split("&")) {
					String[] kv = part.split("=", 2);
					params.add(new String[] { decode(kv[0], charset), kv.length > 1 ? decode(kv[1], charset) : "" });
				}
		}

		/** Percent-decodes in the charset given, or as UTF-8 when that reads, else as ISO-8859-1. */
		static String decode(String s, String charset) {
			try {
				if (charset != null)
					return URLDecoder.decode(s, charset);
				String latin = URLDecoder.decode(s, "ISO-8859-1");
				try {
					return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
							.decode(ByteBuffer.wrap(latin.getBytes(StandardCharsets.ISO_8859_1))).toString();
				} catch (Exception notUtf8) {
					return latin;
				}
			} catch (Exception e) {
				return s;
			}
		}

		/** The first value of the parameter, or null. */
		public String get(String name) {
			for (String[] p : params)
				if (p[0].equals(name))
					return p[1];
			return null;
		}

		/** The first value of the parameter, or "". */
		public String p(String name) {
			String v = get(name);
			return v == null ? "" : v;
		}

		public void send(int code, String type, byte[] data) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
			ex.getResponseBody().write(data);
		}

		public void text(int code, String type, String text) throws IOException {
			send(code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public void json(JSONObject o) throws IOException {
			text(200, "application/json", o.toString());
		}

		/** The program's answer: Status and Message, in an http 200. */
		public void status(int status, String message) throws Exception {
			json(result(status, message));
		}
	}

	static JSONObject result(int status, String message) throws Exception {
		return new JSONObject().put("Status", status).put("Message", message);
	}

	static final HttpHandler handler = new HttpHandler() {
		public void handle(HttpExchange ex) throws IOException {
			try {
				Call c = new Call(ex);
				Method m = routes.get(c.host + c.path);
				if (m == null)
					m = routes.get(c.host + c.path.substring(0, c.path.lastIndexOf('/') + 1));
				if (m == null)
					c.text(404, "text/plain", "Not found");
				else if (failing.contains(c.path))
					c.text(500, "text/plain", "Server error");
				else
					synchronized (Server.class) {
						try {
							m.invoke(null, c);
						} catch (InvocationTargetException e) {
							if (!(e.getCause() instanceof Denied))
								throw e;
							c.text(401, "text/plain", "Unauthorized");
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		}
	};

	// ---- OAuth 1.0, HMAC-SHA1

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Checks the request's signature; returns its token, or null when the consumer alone signed.
	 */
	static Token verify(Call c) throws Exception {
		String key = c.get("oauth_consumer_key"), secret = consumers.get(key), sig = c.get("oauth_signature");
		Token t = c.get("oauth_token") == null ? null : tokens.get(c.get("oauth_token"));
		if (secret == null || sig == null || !"HMAC-SHA1".equals(c.get("oauth_signature_method"))
				|| (c.get("oauth_token") != null && (t == null || !t.consumer.equals(key))))
			throw new Denied();
		List<String[]> pairs = new ArrayList<String[]>();
		for (String[] p : c.params)
			if (!p[0].equals("oauth_signature"))
				pairs.add(new String[] { enc(p[0]), enc(p[1]) });
		Collections.sort(pairs, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int n = a[0].compareTo(b[0]);
				return n != 0 ? n : a[1].compareTo(b[1]);
			}
		});
		StringBuilder s = new StringBuilder();
		for (String[] p : pairs)
			s.append(s.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((enc(secret) + "&" + (t == null ? "" : enc(t.secret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String base = c.method + "&" + enc(c.url) + "&" + enc(s.toString());
		if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(sig))
			throw new Denied();
		return t;
	}

	/** The member whose access token signed the request. */
	static Member user(Call c) throws Exception {
		Token t = verify(c);
		if (t == null || !t.access || t.member == null)
			throw new Denied();
		return t.member;
	}

	static Token newToken(String consumer, boolean access) {
		Token t = new Token();
		t.key = secret();
		t.secret = secret();
		t.consumer = consumer;
		t.access = access;
		tokens.put(t.key, t);
		return t;
	}

	static void tokenReply(Call c, Token t, String extra) throws Exception {
		c.text(200, "application/x-www-form-urlencoded", "oauth_token=" + t.key + "&oauth_token_secret=" + t.secret + extra);
	}

	static void requestToken(Call c) throws Exception {
		if (verify(c) != null)
			throw new Denied();
		Token t = newToken(c.get("oauth_consumer_key"), false);
		t.callback = c.get("oauth_callback");
		tokenReply(c, t, "&oauth_callback_confirmed=true");
	}

	/** Trades an authorized request token (and its verifier, if it has one) for an access token. */
	static void accessToken(Call c) throws Exception {
		Token t = verify(c);
		if (t == null || t.access || !t.authorized || (t.verifier != null && !t.verifier.equals(c.get("oauth_verifier"))))
			throw new Denied();
		tokens.remove(t.key);
		Token a = newToken(t.consumer, true);
		a.member = t.member;
		tokenReply(c, a, "");
	}

	// ---- the program's API

	static void version(Call c) throws Exception {
		c.json(result(200, "").put("Version", "1.0"));
	}

	/** AccountId, FamilyPin, Email and the Family list as the sign-in code reads them. */
	static JSONObject family(Member m, JSONObject r) throws Exception {
		JSONArray f = new JSONArray();
		for (Member x : m.account.members)
			f.put(new JSONObject().put("UserId", x.id).put("FirstName", x.first).put("LastName", x.last).put("PersonalPin", x.pin)
					.put("Skyhook", x.skyhook).put("UserType", x.type));
		return r.put("AccountId", m.account.id).put("FamilyPin", m.account.familyPin).put("Email", m.account.email).put("Family", f);
	}

	static void checkLogin(Call c) throws Exception {
		Member m = login(c.p("login"), c.p("password"));
		if (m == null)
			c.status(401, "Invalid login or password");
		else
			c.json(family(m, result(200, "")).put("PersonalPin", m.pin).put("IsAdmin", m.type.equals("A")));
	}

	static void authorizeWithPin(Call c) throws Exception {
		authorize(c, login(c.p("family_pin"), c.p("personal_pin")));
	}

	static void authorizeAndroid(Call c) throws Exception {
		authorize(c, login(c.p("email"), c.p("password")));
	}

	/** Authorizes the request token in oauth_token for the member who signed in. */
	static void authorize(Call c, Member m) throws Exception {
		Token t = tokens.get(c.p("oauth_token"));
		if (m == null)
			c.status(401, "Invalid login or password");
		else if (t == null || t.access)
			c.status(401, "Invalid request token");
		else {
			t.member = m;
			t.authorized = true;
			c.json(family(m, result(200, "")));
		}
	}

	/** A new account; its owner gets a name with the first member added. */
	static void signup(Call c) throws Exception {
		String email = c.p("email");
		if (email.indexOf('@') < 1 || c.p("password").length() < 6)
			c.status(400, "An e-mail address and a password of 6 characters or more are needed");
		else if (account(email) != null)
			c.status(409, "This e-mail address is already registered");
		else {
			Member m = addAccount(email, c.p("password"), "", "");
			c.json(result(200, "Account created").put("UserId", m.id).put("PersonalPin", m.pin).put("AccountId", m.account.id)
					.put("FamilyPin", m.account.familyPin));
		}
	}

	public static synchronized Account account(String email) {
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	/** Adds a member to the family that the pins sign in to; a new account's nameless owner takes the name instead. */
	static void addFamilyMember(Call c) throws Exception {
		Member by = login(c.p("familyPin"), c.p("personalPin"));
		if (by == null)
			c.status(401, "Invalid family or personal pin");
		else if (c.p("firstName").length() == 0)
			c.status(400, "A first name is needed");
		else {
			Member m = by.account.members.get(0);
			if (m.first.length() > 0)
				m = addMember(by.account, "", "");
			m.first = c.p("firstName");
			m.last = c.p("lastName");
			if (c.get("email") != null)
				invite(m, c.get("email"));
			c.json(result(200, "Member added").put("UserId", m.id).put("FamilyPin", m.account.familyPin).put("PersonalPin", m.pin));
		}
	}

	static void invite(Member m, String email) {
		m.email = email;
		mail(email, m.first + ", join your family: family pin " + m.account.familyPin + ", personal pin " + m.pin);
	}

	static void resendInviteEmail(Call c) throws Exception {
		Member m = member(user(c).account, c.p("invite_user_id"));
		if (m == null)
			c.status(404, "No such member");
		else {
			invite(m, c.p("email"));
			c.status(200, "Invitation sent");
		}
	}

	/** Mails a new password to the account's address. */
	static void forgotPassword(Call c) throws Exception {
		Account a = account(c.p("email"));
		if (a == null)
			c.status(404, "No account has this e-mail address");
		else {
			a.password = secret().substring(0, 8);
			mail(a.email, "Your new password is " + a.password);
			c.status(200, "A new password was sent to " + a.email);
		}
	}

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		return f.format(new Date(millis));
	}

	static final String[] PROFILE = { "PersonalMessage", "MedicalInfo", "AddressInfo", "CommunicationInfo", "PhysicianInfo" };

	static JSONObject memberInfo(Member x) throws Exception {
		Object loc = x.lat == null ? JSONObject.NULL : new JSONArray().put(new JSONObject().put("lat", x.lat).put("lon", x.lon)
				.put("accuracy", x.accuracy).put("locTimestamp", date(x.locTime)).put("address1", x.address1).put("address2", x.address2));
		JSONObject r = new JSONObject().put("id", x.id).put("firstName", x.first).put("lastName", x.last).put("personalPin", x.pin)
				.put("skyhook_registration", x.skyhook).put("sex", x.sex).put("birthday", x.birthday).put("status", x.status)
				.put("statusTimestamp", x.statusTime == 0 ? "" : date(x.statusTime)).put("picFileName", x.photo == null ? "null" : x.photo)
				.put("LocationInfo", loc);
		for (String k : PROFILE)
			r.put(k, x.profile.has(k) ? x.profile.get(k) : JSONObject.NULL);
		return r;
	}

	/**
	 * Keeps the caller's location and addresses (a move adds to the history), and answers the
	 * family's info and the family's messages after mid.
	 */
	static void getFamilyInfo(Call c) throws Exception {
		Member m = user(c);
		long now = System.currentTimeMillis();
		if (c.get("lat") != null) {
			m.lat = Double.valueOf(c.p("lat"));
			m.lon = Double.valueOf(c.p("lon"));
			m.accuracy = c.get("accuracy") == null ? -1 : Double.parseDouble(c.p("accuracy"));
			m.locTime = now;
			Stay last = m.history.isEmpty() ? null : m.history.get(m.history.size() - 1);
			if (last == null || Math.abs(last.lat - m.lat) > 5e-4 || Math.abs(last.lon - m.lon) > 5e-4) {
				last = new Stay();
				last.lat = m.lat;
				last.lon = m.lon;
				last.address = (c.p("address1") + " " + c.p("address2")).trim();
				last.start = now / 1000;
				m.history.add(last);
			}
			last.end = now / 1000;
		}
		m.address1 = c.p("address1");
		m.address2 = c.p("address2");
		JSONArray info = new JSONArray(), msgs = new JSONArray();
		for (Member x : m.account.members)
			info.put(memberInfo(x));
		int mid = c.p("mid").matches("\\d+") ? Integer.parseInt(c.p("mid")) : 0;
		for (Note n : messages)
			if (n.from.account == m.account && n.id > mid)
				msgs.put(new JSONObject().put("Message", new JSONObject().put("id", Integer.toString(n.id)).put("channel", n.channel)
						.put("message", n.text).put("user_id", n.from.id).put("created", date(n.time))));
		c.json(result(200, "").put("FamilyMemberInfo", info).put("Messages", msgs));
	}

	/** status 1 is OK and 2 a call for help; with notify=1 the family gets it as a message too. */
	static void sendStatus(Call c) throws Exception {
		Member m = user(c);
		String s = c.p("status");
		if (!s.equals("1") && !s.equals("2")) {
			c.status(400, "Unknown status");
			return;
		}
		m.status = s.equals("2") ? "H" : "S";
		m.statusTime = System.currentTimeMillis();
		if (c.p("notify").equals("1")) {
			Note n = new Note();
			n.id = ++ids;
			n.channel = Integer.parseInt(s);
			n.from = m;
			n.time = m.statusTime;
			n.text = m.first + (s.equals("2") ? " needs help" : " checked in: OK") + (m.address1.length() > 0 ? " at " + m.address1 : "");
			messages.add(n);
		}
		c.status(200, "Status sent");
	}

	static void getLocationHistory(Call c) throws Exception {
		Member m = member(user(c).account, c.p("user_id"));
		if (m == null) {
			c.status(404, "No such member");
			return;
		}
		JSONArray h = new JSONArray();
		for (Stay s : m.history)
			h.put(new JSONObject().put("lat", s.lat).put("lon", s.lon).put("address", s.address).put("start", s.start).put("end", s.end));
		c.json(result(200, "").put("History", h));
	}

	static JSONObject offender(Offender o, boolean details) throws Exception {
		JSONObject r = new JSONObject().put("uid", o.id).put("lat", o.lat).put("lon", o.lon).put("fullName", o.name).put("dob", o.dob)
				.put("gender", o.gender).put("race", o.race).put("height", o.height).put("city", o.city).put("address", o.address)
				.put("photo", "https://" + HOST + "/offenders/" + o.id);
		return details ? r.put("offence", o.offence) : r;
	}

	/** Offenders within lat_span and lon_span degrees of lat, lon. */
	static void getOffenders(Call c) throws Exception {
		verify(c);
		double lat = Double.parseDouble(c.p("lat")), lon = Double.parseDouble(c.p("lon"));
		JSONArray r = new JSONArray();
		for (Offender o : offenders)
			if (Math.abs(o.lat - lat) <= Double.parseDouble(c.p("lat_span")) && Math.abs(o.lon - lon) <= Double.parseDouble(c.p("lon_span")))
				r.put(offender(o, false));
		c.json(result(200, "").put("Offenders", r));
	}

	static void getOffenderInfo(Call c) throws Exception {
		verify(c);
		for (Offender o : offenders)
			if (o.id.equals(c.p("uid"))) {
				c.json(result(200, "").put("Offender", offender(o, true)));
				return;
			}
		c.status(404, "No such offender");
	}

	/** The offender's page, whose image is the photo. */
	static void offenderPage(Call c) throws Exception {
		for (Offender o : offenders)
			if (c.path.endsWith("/" + o.id)) {
				String src = o.photo == null ? "/NoImage.gif" : "https://" + HOST + o.photo;
				c.text(200, "text/html", "<html><body><h1>" + o.name + "</h1><img src=\"" + src + "\" alt=\"\"/></body></html>");
				return;
			}
		c.text(404, "text/plain", "Not found");
	}

	/** The picture in the body becomes the photo of the family member uid. */
	static void uploadImage(Call c) throws Exception {
		Member m = member(user(c).account, c.p("uid"));
		if (m == null)
			c.status(404, "No such member");
		else if (c.body.length == 0)
			c.status(400, "No picture");
		else {
			m.photo = "/photos/" + m.id + "-" + (++ids) + ".png";
			photos.put(m.photo, c.body);
			c.json(result(200, "Image uploaded").put("PhotoFilePath", m.photo));
		}
	}

	static void photo(Call c) throws Exception {
		byte[] b = photos.get(c.path);
		if (b == null)
			c.text(404, "text/plain", "Not found");
		else
			c.send(200, "image/png", b);
	}

	/** Billing: declined unless a test accepts; an accepted order is kept with its fields. */
	static void purchaseZoombak(Call c) throws Exception {
		user(c);
		if (!billingAccepts) {
			c.status(402, "The card was declined");
			return;
		}
		Map<String, String> order = new LinkedHashMap<String, String>();
		for (String[] p : c.params)
			if (!p[0].startsWith("oauth_"))
				order.put(p[0], p[1]);
		orders.add(order);
		c.status(200, "Order placed");
	}

	static void registerSkyhook(Call c) throws Exception {
		user(c).skyhook = "1";
		c.status(200, "");
	}

	// ---- Twitter

	/** The user allows the app: back to the callback with a verifier. */
	static void twitterAuthorize(Call c) throws Exception {
		Token t = tokens.get(c.p("oauth_token"));
		if (t == null || t.access)
			throw new Denied();
		t.authorized = true;
		t.verifier = secret();
		if (t.callback == null || t.callback.equals("oob"))
			c.text(200, "text/html", "<html><body>PIN " + t.verifier + "</body></html>");
		else {
			c.ex.getResponseHeaders().set("Location", t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + t.key
					+ "&oauth_verifier=" + t.verifier);
			c.send(302, "text/plain", new byte[0]);
		}
	}

	static void twitterUpdate(Call c) throws Exception {
		Token t = verify(c);
		if (t == null || !t.access)
			throw new Denied();
		tweets.add(c.p("status"));
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		c.json(new JSONObject().put("id", ++ids).put("text", c.p("status")).put("source", "web").put("created_at", f.format(new Date()))
				.put("truncated", false).put("favorited", false));
	}

	// ---- Google geocode and local search over the places held

	static String address(Place p) {
		StringBuilder s = new StringBuilder();
		for (String part : new String[] { p.street, p.city, p.region })
			if (part.length() > 0)
				s.append(s.length() > 0 ? ", " : "").append(part);
		return s.toString();
	}

	/** latlng: the nearest place within about a kilometre; address: places whose name or address has the text. */
	static void geocode(Call c) throws Exception {
		List<Place> found = new ArrayList<Place>();
		if (c.get("latlng") != null) {
			String[] ll = c.p("latlng").split(",");
			double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]), best = 1e-4;
			for (Place p : places) {
				double d = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * (p.lon - lon);
				if (d <= best) {
					best = d;
					found.add(0, p);
				}
			}
		} else
			for (Place p : places)
				if ((p.name + ", " + address(p)).toLowerCase(Locale.US).contains(c.p("address").toLowerCase(Locale.US)))
					found.add(p);
		JSONArray r = new JSONArray();
		for (Place p : found)
			r.put(new JSONObject().put("formatted_address", address(p)).put("geometry",
					new JSONObject().put("location", new JSONObject().put("lat", p.lat).put("lng", p.lon))));
		c.json(new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", r));
	}

	/** Places within the span around sll whose kind or name has one of the words of q ("a OR b"). */
	static void localSearch(Call c) throws Exception {
		String[] ll = c.p("sll").split(","), span = c.p("sspn").split(",");
		JSONArray r = new JSONArray();
		for (Place p : places) {
			boolean match = false;
			for (String q : c.p("q").toLowerCase(Locale.US).split(" or "))
				match |= (p.kind + " " + p.name).toLowerCase(Locale.US).contains(q.trim());
			if (match && Math.abs(p.lat - Double.parseDouble(ll[0])) <= Double.parseDouble(span[0]) / 2
					&& Math.abs(p.lon - Double.parseDouble(ll[1])) <= Double.parseDouble(span[1]) / 2)
				r.put(new JSONObject().put("titleNoFormatting", p.name).put("lat", Double.toString(p.lat)).put("lng", Double.toString(p.lon))
						.put("addressLines", new JSONArray().put(p.street).put(p.city + ", " + p.region)).put("city", p.city)
						.put("region", p.region).put("phoneNumbers", new JSONArray().put(new JSONObject().put("type", "main").put("number", p.phone))));
		}
		c.json(new JSONObject().put("responseStatus", 200).put("responseData", new JSONObject().put("results", r)));
	}
}
