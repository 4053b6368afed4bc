/*
 * Drives the app's request classes under Robolectric against Server, whose accounts, members,
 * messages, places and mails the tests set and read directly. setUp starts Server, opens the
 * database, adds an account with a new email plus one more member, and signs in as that member, so
 * every test runs as kid inside mom's family. tearDown clears the state kept in statics (failing
 * endpoints, database, Model, geocoder) so it does not carry into the next test. Each test calls a
 * request class such as InfoUpdate, SendStatus, SignUp or LoadOffenders and checks both its return
 * value and what reached Server.
 */
package com.miritec.android.communication.http.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.family.UserMessage;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.server.Server;
import com.miritec.android.ui.map.PublicOfficeOverlayHelper;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.InfoUpdateParser;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

	Application app;
	Server.Member mom, kid;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Server.start();
		DBProvider.getInstance(app);
		// The nanoTime suffix gives each test a new email, since a second account for the same
		// email is refused, as the sign-up test shows.
		mom = Server.addAccount("mom" + System.nanoTime() + "@example.com", "secret1", "Ann", "Lee");
		kid = Server.addMember(mom.account, "Bob", "Lee");
		// Sign-in must answer what == 2, and later tests depend on being signed in as kid with a
		// stored OAuth token.
		assertEquals(2, RequestsManagerTest.signin(mom.account.familyPin, kid.pin).what);
	}

	@After
	public void tearDown() {
		// Server.failing holds endpoint paths the tests make fail, so clearing it keeps one test's
		// failures out of the next.
		Server.failing.clear();
		DBProvider.close();
		Model.resetInstance();
		// Recreating the helper drops the Geocoder whose answers the address test set.
		GeocoderHelper.createInstance(app);
	}

	@Test
	public void aFamilyUpdateKeepsTheLocationAndBringsTheFamily() throws Exception {
		// The place lies exactly at the point the device reports, so its street is expected to
		// come back as kid's address.
		Server.addPlace("Town hall", "", 37.0, -122.0).street = "1 Main St";
		mom.lat = 37.01;
		mom.lon = -122.0;
		mom.address1 = "2 Oak Ave";
		Model.setCurrentUserLocation(37.0, -122.0, 20);

		update(true);

		assertEquals(37.0, kid.lat, 0);
		assertEquals("1 Main St", kid.address1);
		FamilyMember ann = Model.getFamilyMember(mom.id);
		// GeoPoint holds microdegrees, so 37.01 × 1e6 = 37010000 and -122.0 × 1e6 = -122000000.
		assertEquals(new GeoPoint(37010000, -122000000), ann.getPoint());
		assertEquals("2 Oak Ave", ann.getAddress1());
	}

	/** A family update read by a controller that answers required as given. */
	void update(final boolean required) {
		// InfoUpdate.update sends the request and processResult reads the reply.
		// processFamiliesJSON then stores the families and asks the controller whether members
		// need updating.
		InfoUpdateParser.processFamiliesJSON(InfoUpdate.processResult(InfoUpdate.update(app), app), app,
				new InfoUpdate.InfoUpdateController() {
					public boolean isMemberUpdateRequired() {
						return required;
					}
				});
	}

	@Test
	public void aFamilyUpdateStoppedMidwayKeepsTheMembersItDidNotReach() {
		Server.addMember(mom.account, "Cy", "Lee");
		update(true);
		assertEquals(3, Model.getFamilyMembersList().size());

		// With required false the member update is skipped, yet the three members read by the
		// first update must remain, with kid still current.
		update(false);
		assertEquals(3, Model.getFamilyMembersList().size());
		assertEquals(kid.id, Model.getCurrentUser().uid);
	}

	@Test
	public void theFamilyUpdateSendsEveryLineOfTheDevicesAddress() throws Exception {
		// The helper's private Geocoder is reached by reflection so that its Robolectric shadow
		// can be given the address to return.
		Field f = GeocoderHelper.class.getDeclaredField("_geocoder");
		f.setAccessible(true);
		GeocoderHelper helper = GeocoderHelper.createInstance(app);
		Address a = new Address(Locale.US);
		a.setAddressLine(0, "9 Elm St");
		shadowOf((Geocoder) f.get(helper)).setFromLocation(Arrays.asList(a));
		Model.setCurrentUserLocation(37.0, -122.0, 20);

		update(true);
		assertEquals("9 Elm St", kid.address1);

		a.setAddressLine(1, "Springfield");
		a.setAddressLine(2, "IL 62701");
		a.setAddressLine(3, "USA");
		GeoPoint gp = Model.getCurrentUser().getPoint();
		assertEquals("Springfield IL 62701 USA", helper.getAddressWithGeocoderApi(gp).address2);
		assertEquals("9 Elm St Springfield IL 62701 USA ", helper.getAddressGeocoderApi(gp));
	}

	@Test
	public void aMessageAfterOneWithoutADateIsKeptWithItsTextAndTime() throws Exception {
		// The first message has a JSON null date, and the dated message read after it must still
		// keep its own text and time.
		JSONObject undated = new JSONObject().put("id", "1").put("channel", 0).put("message", "Hi").put("user_id", mom.id)
				.put("created", JSONObject.NULL);
		InfoUpdateParser.processMessages(new JSONArray().put(new JSONObject().put("Message", undated)));

		// The time is fixed as 12:30 in Los Angeles, while the expected text is formatted in the
		// default zone, as the stored date must be.
		SimpleDateFormat la = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		la.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		Server.Note noon = new Server.Note();
		noon.id = 2;
		noon.from = mom;
		noon.text = "It's noon";
		noon.time = la.parse("2011-03-02 12:30").getTime();
		Server.messages.add(noon);
		InfoUpdateParser.processMessages(InfoUpdate.update(app).getJSONArray("Messages"));

		UserMessage[] saved = DBProvider.availableMessages();
		assertEquals(2, saved.length);
		assertEquals("It's noon", saved[0].message);
		assertEquals(new SimpleDateFormat("hh:mm a 'on' MMMMM dd, yyyy").format(noon.time), saved[0].date);
	}

	@Test
	public void aRequestSignedWithTheWrongSecretIsRefused() {
		// The token is kept but its secret is replaced, so Server no longer accepts the signature
		// and update returns null.
		DBProvider.saveActiveUserOAuth(new OAuth.OAuthToken(DBProvider.getActiveUserOAuth().getToken(), "forged"));
		assertNull(InfoUpdate.update(app));
	}

	@Test
	public void aQuietCheckInOnlyUpdatesTheMemberAndHelpAlsoTellsTheFamily() {
		int before = Server.messages.size();
		// Code 1 with the quiet flag true sets status "S" and posts nothing. Code 2 with false
		// sets "H" and adds "Bob needs help" from kid.
		assertEquals(1, SendStatus.send(1, true));
		assertEquals("S", kid.status);
		assertEquals(before, Server.messages.size());

		assertEquals(1, SendStatus.send(2, false));
		assertEquals("H", kid.status);
		Server.Note note = Server.messages.get(before);
		assertEquals(kid, note.from);
		assertEquals("Bob needs help", note.text);
	}

	@Test
	public void offendersNearThePointComeWithoutOffencesUntilTheirDetailsLoad() {
		// Joe Roe is 0.001 degrees from the centre, within the 0.5-degree spans passed below. Far
		// Away is a full degree off.
		Server.addOffender("Joe Roe", 10.001, 20.0).offence = "Burglary";
		Server.addOffender("Far Away", 11.0, 20.0);

		List<Offender> near = LoadOffenders.getOffenderListForCenter(10f, 20f, 0.5f, 0.5f);

		assertEquals(1, near.size());
		assertEquals("Joe Roe", near.get(0).getPersonInfo().fullName);
		// The list comes with an empty offence, and only getOffenderInfo with the offender's id
		// fetches "Burglary".
		assertEquals("", near.get(0).getPersonInfo().offence);
		assertEquals("Burglary", LoadOffenders.getOffenderInfo(near.get(0)._uid).offence);
	}

	@Test
	public void historyHasOneRecordAPlaceAndOnlyForTheFamily() throws Exception {
		Model.setCurrentUserLocation(40.0, -75.0, 10);
		// Two updates from two points give two records. The second, at 40.1, is records[1], at
		// 40100000 microdegrees.
		InfoUpdate.update(app);
		Model.setCurrentUserLocation(40.1, -75.0, 10);
		InfoUpdate.update(app);

		HistoryRecord[] records = new LocalHistoryRequest(kid.id).execute();
		assertEquals(2, records.length);
		assertEquals(new GeoPoint(40100000, -75000000), records[1].getPoint());

		try {
			// A member of another account is not in the family, so the request throws with
			// Server's message.
			new LocalHistoryRequest(Server.addAccount("x" + System.nanoTime(), "p", "X", "Y").id).execute();
			fail();
		} catch (RequestException e) {
			assertEquals("No such member", e.getMessage());
		}
	}

	@Test
	public void aNewAccountsFirstMemberNamesTheOwnerAndAnEmailIsTakenOnce() {
		String email = "new" + System.nanoTime() + "@example.com";
		assertTrue(SignUp.sendCreate(email, "secret1", "code", "src"));
		String owner = Model.getCurrentUser().uid;

		// The first member added to the new account answers with the owner's uid and is stored
		// with the given first name.
		assertEquals(owner, SignUp.sendAddMember("Gus", "Hall", null));
		assertEquals("Gus", Server.account(email).members.get(0).first);
		assertFalse(SignUp.sendCreate(email, "secret1", "code", "src"));
		assertEquals("This e-mail address is already registered", SignUp.statusMessage);
	}

	@Test
	public void aForgottenPasswordIsReplacedAndMailed() {
		assertTrue(ForgotPassword.send(mom.account.email));
		// Server records each mail as "address: text", and the password in the text must equal the
		// one now stored for the account.
		assertEquals(mom.account.email + ": Your new password is " + mom.account.password, Server.mails.get(Server.mails.size() - 1));
		assertFalse(ForgotPassword.send("nobody@example.com"));
	}

	@Test
	public void aFailedRequestIsNotAnsweredWithTheLastSuccessfulReply() {
		assertEquals(kid.id, SignIn.sendCheckLogin(mom.account.familyPin, kid.pin).uid);
		// Each endpoint is made to fail after a success, checking that the call returns null or
		// false rather than the earlier reply.
		Server.failing.add("/api/mobile/checkLogin");
		assertNull(SignIn.sendCheckLogin(mom.account.familyPin, "0"));

		assertEquals(kid.id, SignIn.send(mom.account.familyPin, kid.pin).uid);
		Server.failing.add("/api/mobile/authorizeWithPin");
		assertNull(SignIn.send(mom.account.familyPin, kid.pin));

		assertTrue(ForgotPassword.send(mom.account.email));
		Server.failing.add("/api/mobile/forgotPassword");
		assertFalse(ForgotPassword.send(mom.account.email));
	}

	@Test
	public void localSearchFindsThePlacesOfTheKindInView() {
		Server.addPlace("County Sheriff", "sheriff", 41.0, -80.0).phone = "555-0100";
		Server.addPlace("Mercy Hospital", "hospital", 41.001, -80.0);
		MapView map = new MapView(app, "key");
		// The map needs a size, zoom and centre before its visible area exists. The hospital is
		// only 0.001 degrees away, so the query's kind, not the area, is what leaves it out.
		map.layout(0, 0, 480, 800);
		map.getController().setZoom(15);
		map.getController().setCenter(new GeoPoint(41000000, -80000000));

		List<PublicOffice> found = PublicOfficeOverlayHelper.makeLocalSearch("police OR sheriff", map);

		assertEquals(1, found.size());
		assertEquals("County Sheriff", found.get(0).title);
		assertEquals("555-0100", found.get(0).phone);
	}
}
