/*
 * Drives the place edit screen and the check-in screen against the in-process server. Before each
 * test one account is signed in directly with SignIn.send and stored, and two places already exist
 * on the server. open builds PlaceEditActivity from the intent that startAddPlace or startEdit
 * issues from a bare host activity. Until runs the main looper with short sleeps while worker
 * threads and the server answer. The tests cover geocoding and saving a new place, editing one
 * through CirclePlaces and the cached circle data, enabling the radius slider after a late
 * permission grant, refusing an empty name, and posting a check-in.
 */
package com.miritec.android.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.communication.http.requests.SignIn;
import com.miritec.android.data.CircleDataStore;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.models.gson.Places;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.server.CirclePlaces;
import com.miritec.android.server.Server;
import com.miritec.android.ui.CheckInActivity;
import com.miritec.utils360.units.UnitUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	/**
	 * Equals the Library's street and city as set in signIn, joined by a comma. Both the address
	 * lookup and the check-in message are compared with it.
	 */
	static final String LIBRARY = "100 Larkin St, San Francisco";

	Application app = RuntimeEnvironment.getApplication();
	Server.Member member;
	String pin;

	/** Runs the main looper until done() holds, while the server and worker threads answer. */
	public abstract static class Until {
		public abstract boolean done();

		public void await() throws Exception {
			// At most 500 rounds of 20 ms of sleep, about 10 s plus the looper work. idle runs
			// callbacks that background threads posted to the main looper, and the sleep lets
			// those threads move on.
			for (int i = 0; i < 500 && !done(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// Checks once more after the loop, so a timeout fails here and not in later, less
			// clear asserts.
			assertTrue(done());
		}
	}

	@Before
	public void signIn() {
		Server.start();
		member = Server.addAccount("ann@example.com", "secret", "Ann", "Lee");
		pin = member.account.familyPin;
		Server.addPlace("Pool", "pool", 37.8, -122.3);
		Server.Place library = Server.addPlace("Library", "library", 37.7786, -122.4158);
		library.street = "100 Larkin St";
		library.city = "San Francisco";
		DBProvider.getInstance(app);
		// Signs in without RequestsManager, then stores the member with the token SignIn.send left
		// in OAuth and makes it the current member, so the screens find a signed-in session.
		FamilyMember fm = SignIn.send(pin, member.pin);
		DBProvider.saveUser(fm, OAuth.getAccessToken());
		Model.addFamilyMember(fm, true);
		// Granted by default; the slider test denies this permission again before opening its
		// screen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void signOut() {
		DBProvider.close();
		Model.resetInstance();
	}

	PlaceEditActivity open(PlaceInfo place) {
		// The bare host activity only serves to call the static start helpers; the intent it
		// started is then run as a real PlaceEditActivity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		if (place == null)
			PlaceEditActivity.startAddPlace(host, 1, "  ", null, pin, false);
		else
			PlaceEditActivity.startEdit(host, 1, place, pin, false);
		return Robolectric.buildActivity(PlaceEditActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	@Test
	public void newPlaceIsGeocodedAndSaved() throws Exception {
		final PlaceEditActivity edit = open(null);
		((EditText) edit.findViewById(R.id.place_name_edit)).setText("Library");
		final TextView address = edit.findViewById(R.id.place_address_pick);
		address.performClick();
		// Tapping the address opens AddressPicker for a result. That same intent both builds the
		// picker and routes the picker's result back to the edit screen.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		AddressPicker picker = Robolectric.buildActivity(AddressPicker.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.address_edit)).setText("100 larkin");
		picker.findViewById(R.id.address_done).performClick();
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		new Until() {
			public boolean done() {
				return address.getText().toString().equals(LIBRARY);
			}
		}.await();

		shadowOf(edit).clickMenuItem(R.id.action_save);
		new Until() {
			public boolean done() {
				// Waits until the screen has set 777 as its result code, which happens only after
				// the save has gone through.
				return shadowOf(edit).getResultCode() == 777;
			}
		}.await();
		PlaceInfo saved = shadowOf(edit).getResultIntent().getParcelableExtra("EXTRA_PLACE_INFO");
		// Takes the entry added last, on the assumption that the place just saved is the newest
		// one on the server.
		CirclePlaces.CirclePlace stored = CirclePlaces.circlePlaces.get(CirclePlaces.circlePlaces.size() - 1);
		assertEquals(stored.id, saved.getId());
		assertEquals("Library", stored.name);
		assertEquals(member.id, stored.ownerId);
		assertEquals(37.7786, stored.latitude, 1e-6);
		assertEquals(LIBRARY, saved.getAddress());
		// A one-element array because query takes selection arguments as String[], and a final
		// local can be read inside the anonymous Until.
		final String[] id = { saved.getId() };
		new Until() {
			public boolean done() {
				// The local provider row arrives asynchronously, so the row count for the new id
				// is polled until exactly one row exists.
				Cursor rows = app.getContentResolver().query(PlacesProvider.PLACES_URI, null, "place_id = ?", id, null);
				int count = rows.getCount();
				rows.close();
				return count == 1;
			}
		}.await();
	}

	@Test
	public void editSaves() throws Exception {
		CirclePlaces.CirclePlace place = new CirclePlaces.CirclePlace();
		place.id = "p" + pin;
		place.circleId = pin;
		place.name = "Gym";
		CirclePlaces.circlePlaces.add(place);
		// the place as an earlier sync stored it
		ContentValues row = new ContentValues();
		row.put("circle_id", pin);
		row.put("place_id", place.id);
		row.put("name", "Gym");
		app.getContentResolver().insert(PlacesProvider.PLACES_URI, row);
		// The PlaceInfo supplies the address, coordinates and radius that the asserts later find
		// copied onto the server place; the only change made on screen is the name.
		final PlaceEditActivity edit = open(new PlaceInfo(place.id, "l", place.id, member.id, "Gym", "1 Main St", 37.5, -122.2, 200,
				"g", null, -1, null));
		((EditText) edit.findViewById(R.id.place_name_edit)).setText("Pool");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		new Until() {
			public boolean done() {
				return edit.isFinishing();
			}
		}.await();
		assertEquals(777, shadowOf(edit).getResultCode());
		assertEquals("Pool", place.name);
		assertEquals("1 Main St", place.address);
		assertEquals(-122.2, place.longitude, 1e-6);
		assertEquals(200, place.radius, 1e-3);
		// One cached place, now named Pool, shows that the edit updated the existing entry rather
		// than adding a second one.
		Places cached = CircleDataStore.getInstance(app).getCircle(pin).getPlaces();
		assertEquals(1, cached.size());
		assertEquals("Pool", cached.get(0).getName());
	}

	@Test
	public void theRadiusSliderWorksOnceLocationIsGrantedAfterTheMapCame() {
		// Denied before the screen opens, so the map comes up without location. The grant and the
		// onRequestPermissionsResult call afterwards stand in for the system's answer.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PlaceEditActivity edit = open(null);
		// Idling first lets the map's setup finish before the grant arrives, which is the order
		// this test checks.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		edit.onRequestPermissionsResult(200, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		SeekBar slider = edit.findViewById(R.id.place_radius_slider);
		assertTrue(slider.isEnabled());
		slider.setProgress(0);
		// The expected label comes from UnitUtils.formatDistance itself, so the test holds
		// whatever distance units the formatter picks.
		assertEquals(UnitUtils.formatDistance(edit, 76.2F), ((TextView) edit.findViewById(R.id.selected_radius_text)).getText().toString());
	}

	@Test
	public void emptyNameIsRefused() {
		// The count taken before the save lets the last assert show that no place reached the
		// server.
		int count = CirclePlaces.circlePlaces.size();
		PlaceEditActivity edit = open(null);
		// open(null) leaves the name empty, so this save must be refused with a toast while the
		// screen stays open.
		shadowOf(edit).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(edit.getString(R.string.name_your_place), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals(count, CirclePlaces.circlePlaces.size());
	}

	@Test
	public void checkInReachesTheServer() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.7786);
		fix.setLongitude(-122.4158);
		fix.setTime(1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// setup starts the place picker for a result right away; that intent is captured before
		// the screen is recreated.
		ActivityController<CheckInActivity> screen = Robolectric.buildActivity(CheckInActivity.class, CheckInActivity.createIntent(app, pin)).setup();
		Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// turning the device while the picker is open opens no second picker
		CheckInActivity checkIn = screen.recreate().get();
		// The recreated screen must not start the picker again, since one is already waiting for a
		// result.
		assertNull(shadowOf(checkIn).getNextStartedActivityForResult());
		Activity picker = Robolectric.buildActivity(PlacePickerActivity.class, pick).setup().get();
		// The picker's result is handed to the recreated screen, not the first one, as after a
		// real device rotation.
		shadowOf(checkIn).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		new Until() {
			public boolean done() {
				// Waits until the newest server message comes from this member, so messages
				// already in the list do not end the wait.
				return !Server.messages.isEmpty() && Server.messages.get(Server.messages.size() - 1).from == member;
			}
		}.await();
		assertEquals("S", member.status);
		assertEquals(37.7786, member.lat, 1e-6);
		assertEquals("Ann checked in: OK at " + LIBRARY, Server.messages.get(Server.messages.size() - 1).text);
	}
}
