/*
 * Android screen for adding a place to a circle, or editing one, by panning a map under a fixed
 * centre marker, typing a name and picking a radius with a slider. The static start methods put
 * the circle id and either the existing place, a default name and type, or a dropped pin into
 * intent extras, and onCreate reads them to seed the name, coordinates and radius. The map and the
 * slider only become active once the map is ready and fine location permission is granted. After
 * that, each camera move updates the coordinates, the size of the radius circle and the
 * reverse-geocoded address. Saving sends an update or create call through the platform interface,
 * patches the cached circle and sets result 777. The screen then closes through
 * invalidateGlobalData, either after a 4000 ms delay or when the places-updated action from
 * getGlobalActionListenerList arrives.
 */
package com.miritec.android.places;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;


import com.fsp.android.h.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.core.models.gson.GeocodeResponse;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.GoogleApiHelper;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.data.CircleDataStore;
import com.miritec.android.location.LocationHelper;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.LocationPermissions;
import com.miritec.android.shared.utils.LogHelper;
import com.miritec.android.shared.utils.Metrics;
import com.miritec.android.shared.utils.PermissionRequester;
import com.miritec.android.shared.utils.ViewUtils;
import com.miritec.utils360.error_handling.Assertions;
import com.miritec.utils360.models.UnitOfMeasure;
import com.miritec.utils360.units.UnitUtils;

import java.util.ArrayList;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlaceEditActivity extends NewBaseFragmentActivity implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

    /**
     * Posts finishRunnable with a 4000 ms delay after a successful save; onStop and
     * invalidateGlobalData remove it so the delayed finish cannot fire after the screen has
     * already been handled.
     */
    private Handler handler;
    /**
     * Looked up in CircleDataStore from the circle id extra; onCreate closes the screen when it is
     * null, and saveCallback edits its cached places list in place.
     */
    private Circle circle;
    /**
     * Non-null means edit mode and null means add mode; this one choice drives the title, which
     * server call savePlace makes, whether the slider is shown and which dialog text is used.
     */
    private PlaceInfo editedPlaceInfo;
    private GoogleMap map;
    /**
     * True from the Save tap until the save fails or the screen is dismissed; while set,
     * onBackPressed does nothing.
     */
    private boolean saving;
    /**
     * Set only after a successful create, so that invalidateGlobalData knows to show the saved
     * toast and open the details screen; it is cleared there so that handling cannot run twice.
     */
    private boolean saved;
    /**
     * Built from the create response and handed to PlaceDetailsActivity, or returned in the result
     * intent.
     */
    private PlaceInfo savedPlaceInfo;
    /**
     * The update or create call in flight; onStop cancels it.
     */
    private Call<Place> pendingCall;
    private View progressOverlay;

    private EditText nameEdit;
    private TextView addressView;
    private TextView radiusText;
    private ImageView markerView;
    private View radiusView;
    /**
     * Read by onPrepareOptionsMenu to grey out Save while a request is running.
     */
    private boolean saveEnabled = true;
    private boolean onboarding;

    /**
     * Set only when the default-name extra is present; a null value in the extra becomes an empty
     * string.
     */
    private String defaultName;
    private Place.Type defaultType;
    /**
     * Pin location passed by startAddAtPin; when set, it seeds the coordinates and the first
     * address lookup in add mode.
     */
    private LatLng droppedPin;

    private SeekBar radiusSlider;
    /**
     * The slider's zero point: slider progress equals radiusMeters minus minRadius, and
     * sliderRange is the slider maximum before truncation to int.
     */
    private float minRadius;
    private float sliderRange;

    private String placeName;
    /**
     * Current place coordinates; (0,0) is used as the value for "no position yet", which setUpMap
     * replaces with the last known location and reverseGeocode refuses to look up.
     */
    private LatLng placeLatLng;
    private float radiusMeters;
    /**
     * Zoom level last applied to the marker; onCameraChange compares it with the camera zoom so
     * the marker is only resized when the zoom actually changes.
     */
    private float zoom;
    /**
     * Smallest on-screen diameter the radius circle may shrink to before the slider listener zooms
     * in.
     */
    private int markerMinPixels;
    private int screenWidthPixels;
    private String placeAddress;

    /**
     * Checked and cleared by cancelReverseGeocode, which cancels it only if it has not yet
     * executed.
     */
    private Call<GeocodeResponse> reverseGeocodeCall;
    /**
     * One-shot flag: setUpMap sets it before moving the camera so that the resulting camera change
     * keeps the stored address instead of replacing it with a lookup; reverseGeocode clears it on
     * every call.
     */
    private boolean skipReverseGeocode;
    /**
     * permissionRequested makes onResume ask for the permission only once; on later resumes it
     * shows the explanatory dialog instead, which permissionDialogShown limits to a single
     * showing.
     */
    private boolean permissionRequested;
    private boolean permissionDialogShown;
    /**
     * On success, shows the formatted address and stores it in placeAddress, which the update call
     * sends. A null address shows the unknown-address text and leaves placeAddress as it was. Both
     * paths re-enable the view that reverseGeocode disabled.
     */
    private GoogleApiHelper.GeocodeCallback reverseGeocodeCallback = new GoogleApiHelper.GeocodeCallback() {
        @Override
        public void onResponse(Address address) {
            if (address != null) {
                String addressString = GeocodeResponse.getAddressString(address);
                addressView.setText(addressString);
                placeAddress = addressString;
            } else {
                LogHelper.log("PlaceEditActivity", "Unable to marshall response from GeocodeResponse object");
                addressView.setText(R.string.unknown_address);
            }
            addressView.setEnabled(true);
        }

        @Override
        public void onError(String error) {
            LogHelper.log("PlaceEditActivity", "Reverse geocoding failed, error: " + error);
            // An empty error text is replaced with the generic lookup-failure string so the toast
            // is never blank.
            error = TextUtils.isEmpty(error) ? getString(R.string.unable_to_lookup_address) : error;
            ViewUtils.makeToast(PlaceEditActivity.this, error, Toast.LENGTH_LONG).show();
            addressView.setText(R.string.unknown_address);
            addressView.setEnabled(true);
        }
    };

    /**
     * Used for addresses typed in the picker: a result moves placeLatLng and animates the camera
     * to zoom 18 there, and the camera change listener then takes the new centre as the place
     * position.
     */
    private GoogleApiHelper.GeocodeCallback forwardGeocodeCallback = new GoogleApiHelper.GeocodeCallback() {
        @Override
        public void onResponse(Address address) {
            if (address != null) {
                placeLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(placeLatLng, 18.0F));
                }
            } else {
                LogHelper.log("PlaceEditActivity", "Unable to marshall response from GeocodeResponse object");
                ViewUtils.makeToast(PlaceEditActivity.this, getResources().getString(R.string.unable_to_lookup_address), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String error) {
            ViewUtils.makeToast(PlaceEditActivity.this, getResources().getString(R.string.unable_to_lookup_address), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A single stored instance, so that handler.removeCallbacks can find the exact Runnable that
     * was posted.
     */
    Runnable finishRunnable = () -> finishAfterDelay();

    /**
     * Launches edit mode for the request code; a null circle id or activity throws, and an empty
     * circle id is reported through Assertions and the launch is skipped.
     */
    public static void startEdit(@NonNull Activity activity, int requestCode, PlaceInfo placeInfo, @NonNull String circleId,
            boolean onboarding) {
        if (circleId == null) {
            throw new NullPointerException("circleId");
        }
        if (activity == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        Assertions.assertFalse(TextUtils.isEmpty(circleId));
        if (TextUtils.isEmpty(circleId)) {
            return;
        }

        Intent intent = new Intent(activity, PlaceEditActivity.class);
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_PLACE_INFO", placeInfo);
        intent.putExtra("EXTRA_IS_ONBOARDING", onboarding);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launches add mode. A null type leaves the type extra out, so onCreate keeps defaultType null
     * and savePlace falls back on the type guessed from the name.
     */
    public static void startAddPlace(Activity activity, int requestCode, String defaultName, Place.Type type, String circleId,
            boolean onboarding) {
        if (activity == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        Assertions.assertFalse(TextUtils.isEmpty(circleId));
        if (TextUtils.isEmpty(circleId)) {
            return;
        }

        Intent intent = new Intent(activity, PlaceEditActivity.class);
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_DEFAULT_PLACE_NAME", defaultName);
        if (type != null) {
            intent.putExtra("EXTRA_DEFAULT_PLACE_TYPE", type.id);
        }
        intent.putExtra("EXTRA_IS_ONBOARDING", onboarding);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Add mode seeded with a map pin; no onboarding extra is set, so onCreate reads false for it.
     */
    public static void startAddAtPin(Activity activity, int requestCode, String defaultName, Place.Type type, String circleId,
            LatLng latLng) {
        if (activity == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        Assertions.assertFalse(TextUtils.isEmpty(circleId));
        if (TextUtils.isEmpty(circleId)) {
            return;
        }

        Intent intent = new Intent(activity, PlaceEditActivity.class);
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_DEFAULT_PLACE_NAME", defaultName);
        if (type != null) {
            intent.putExtra("EXTRA_DEFAULT_PLACE_TYPE", type.id);
        }
        intent.putExtra("EXTRA_DROPPED_PIN_LOCATION", latLng);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the address picker started from the address view. The text is geocoded
        // only if the view is enabled (no reverse lookup is running), the text is non-empty and it
        // is not the loading placeholder. An empty result cancels any reverse lookup instead.
        // Request 888 is the details screen opened after a create, and its return closes this
        // screen too.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            String address = AddressPicker.getAddress(data);
            addressView.setText(address);
            if (addressView.isEnabled() && !TextUtils.isEmpty(address) && !address.equals(getString(R.string.loading_address))) {
                geocodeAddress(address);
            } else if (TextUtils.isEmpty(address)) {
                cancelReverseGeocode();
            }
        } else if (requestCode == 888) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        saving = false;
        saved = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String circleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
            editedPlaceInfo = extras.getParcelable("EXTRA_PLACE_INFO");
            circle = CircleDataStore.getInstance(this).getCircle(circleId);
            onboarding = extras.getBoolean("EXTRA_IS_ONBOARDING", false);
            droppedPin = extras.getParcelable("EXTRA_DROPPED_PIN_LOCATION");

            // containsKey separates "no default name" (null, so the name field is left untouched)
            // from an extra explicitly set to null (an empty string is shown).
            if (extras.containsKey("EXTRA_DEFAULT_PLACE_NAME")) {
                defaultName = extras.getString("EXTRA_DEFAULT_PLACE_NAME");
                if (defaultName == null) {
                    defaultName = "";
                }
            }

            if (extras.containsKey("EXTRA_DEFAULT_PLACE_TYPE")) {
                // An id that Place.Type.fromId does not recognise falls back to OTHER.
                defaultType = Place.Type.fromId(extras.getInt("EXTRA_DEFAULT_PLACE_TYPE"));
                if (defaultType == null) {
                    defaultType = Place.Type.OTHER;
                }
            }
        }

        // Without a circle there is nothing to save into, so the screen toasts an error and
        // finishes before any view setup that would use it.
        if (circle == null) {
            ViewUtils.makeToast(this, R.string.error_loading_place, Toast.LENGTH_LONG).show();
            finish();
            Assertions.fail();
            return;
        }

        // Set analytics params and title.
        if (onboarding) {
            Metrics.logEvent("place-createnew", "mode", "fue");
            setTitle(R.string.add_your_home);
        } else if (editedPlaceInfo == null) {
            Metrics.logEvent("place-createnew", "mode", "map");
            setTitle(R.string.add_place);
        } else {
            setTitle(R.string.edit_place);
        }

        // Initialize Google maps, fragment manager
        MapFragment mapPlaceFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_place);
        // onMapReady arrives later, possibly before or after the permission result; both paths
        // lead into setUpMap.
        mapPlaceFragment.getMapAsync(this);

        // A full-screen overlay added over the layout and kept hidden until a save request is
        // sent.
        progressOverlay = getLayoutInflater().inflate(R.layout.progress_overlay, null, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(progressOverlay, params);
        progressOverlay.setVisibility(View.GONE);

        // Initialize UI
        nameEdit = (EditText) findViewById(R.id.place_name_edit);
        if (editedPlaceInfo == null) {
            nameEdit.setText(defaultName);
        }

        addressView = findViewById(R.id.place_address_pick);

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressPicker.start(PlaceEditActivity.this, 100);
            }
        });
        radiusView = findViewById(R.id.place_radius);
        markerView = findViewById(R.id.place_marker);
        radiusText = findViewById(R.id.selected_radius_text);

        // Edit mode. When the place has no stored address, it is looked up from the stored
        // coordinates; otherwise the stored text is shown directly.
        if (editedPlaceInfo != null) {
            // Set place name
            nameEdit.setText(editedPlaceInfo.getName());

            // If address is specified use it initially
            String address = editedPlaceInfo.getAddress();
            if (TextUtils.isEmpty(address)) {
                reverseGeocode(editedPlaceInfo.getLatitude(), editedPlaceInfo.getLongitude());
            } else {
                addressView.setText(address);
            }

            placeName = editedPlaceInfo.getName();
            placeLatLng = new LatLng(editedPlaceInfo.getLatitude(), editedPlaceInfo.getLongitude());
            // placeAddress is filled from the stored address when it is non-null, even if empty;
            // setUpMap uses TextUtils.isEmpty, so an empty value still lets the first camera move
            // reverse-geocode.
            if (editedPlaceInfo.getAddress() != null) {
                placeAddress = address;
            }
            radiusMeters = editedPlaceInfo.getRadius();
        } else if (droppedPin != null) {
            // A dropped pin starts with the 304.8 m default radius, and its address is requested
            // right away, before the map is ready.
            radiusMeters = 304.8F;
            reverseGeocode(droppedPin.latitude, droppedPin.longitude);
            placeLatLng = new LatLng(droppedPin.latitude, droppedPin.longitude);
        } else {
            if (onboarding) {
                nameEdit.setText(R.string.add_home_home_name);
            }

            radiusMeters = 304.8F;
            // With no pin and no existing place, (0,0) marks the position as unknown until
            // setUpMap finds a last known location.
            placeLatLng = new LatLng(0, 0);
        }

        // The radius slider is shown when adding, or when editing a geofence place; other edited
        // places hide it and keep their radius.
        if (editedPlaceInfo == null || editedPlaceInfo.isGeofence()) {
            radiusSlider = findViewById(R.id.place_radius_slider);

            if (radiusMeters >= 0) {
                radiusText.setText(UnitUtils.formatDistance(this, radiusMeters));
            }

            // minRadius is the smaller of the current radius and 76.2 m, so an existing smaller
            // radius stays reachable. Example: a 304.8 m radius gives min 76.2, range 3142.48, max
            // 3142 and progress (int)228.6 = 228; a 50 m radius gives min 50, max 3168 and
            // progress 0.
            minRadius = (radiusMeters < 76.2F ? radiusMeters : 76.2F);
            sliderRange = 3218.68F - minRadius;

            radiusSlider.setMax((int) sliderRange);
            radiusSlider.setProgress((int) (radiusMeters - minRadius));

            if (UnitOfMeasure.METRIC == UnitUtils.getUnitOfMeasure(this)) {
                ((TextView) findViewById(R.id.place_radius_min_text)).setText(getString(R.string.distance_x_meter, (int) minRadius));
                ((TextView) findViewById(R.id.place_radius_max_text)).setText(getString(R.string.distance_x_km,
                        3.21868F));
            } else {
                // Rounded up so that the imperial minimum label is never below the real minimum.
                int rMin = (int) Math.ceil(UnitUtils.metersToFeet(minRadius));
                ((TextView) findViewById(R.id.place_radius_min_text)).setText(getString(R.string.distance_x_ft, rMin));
                ((TextView) findViewById(R.id.place_radius_max_text)).setText(getString(R.string.distance_x_mile,
                        2));
            }

            // The slider stays disabled, with no listener, until onMapReady, because its listener
            // animates the map camera.
            radiusSlider.setEnabled(false);
        } else {
            // Hide the slider for places that are not geofences
            findViewById(R.id.radius_slider_container).setVisibility(View.GONE);
        }

        // Find out screen size
        int minPixels = ViewUtils.dpToPx(getResources(), 40);
        int strokePixels = ViewUtils.dpToPx(getResources(), 4);
        markerMinPixels = minPixels + strokePixels * 2;

        // The screen width in pixels is the largest radius circle the slider listener allows
        // before it zooms out.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidthPixels = outMetrics.widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume without permission requests it with code 200. Later resumes without
        // permission show the settings dialog, but only once per activity instance.
        if (!LocationPermissions.hasLocationPermission(this)) {
            if (!permissionRequested) {
                permissionRequested = true;
                ArrayList<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                PermissionRequester.preparePermissions(getApplicationContext(), permissionList);
                requestPermissions(permissionList.toArray(new String[0]), 200);
            } else if (!permissionDialogShown) {
                showLocationPermissionDialog(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 200) {
            return;
        }

        // A denial or an empty result (an interrupted request) shows the dialog. A grant that
        // arrives after the map is ready re-runs onMapReady, which had skipped setup for lack of
        // permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showLocationPermissionDialog(this);
        } else if (grantResults.length > 0 && map != null) {
            // The map came first and onMapReady left the map and the slider for the permission.
            onMapReady(map);
        }
    }

    /**
     * Not cancelable, and both buttons finish the screen; the positive button first opens this
     * app's system settings page so the user can grant location.
     */
    private void showLocationPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        int message =
                (editedPlaceInfo == null ? R.string.location_permission_off_to_add_place : R.string.location_permission_off_to_edit_place);
        builder.setTitle(R.string.location_permission_off_dialog_title).setMessage(message)
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
                finish();
            }
        }).setCancelable(false);
        builder.create().show();
        permissionDialogShown = true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored even without permission so that a later grant in
        // onRequestPermissionsResult can re-run setup; setUpMap turns on the my-location layer,
        // which is why it is guarded by the permission check.
        map = googleMap;
        if (LocationPermissions.hasLocationPermission(this)) {
            setUpMap();
            if (radiusSlider != null) {
                radiusSlider.setOnSeekBarChangeListener(radiusChangeListener);
                radiusSlider.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Save is disabled while a save is in progress
        menu.findItem(R.id.action_save).setEnabled(saveEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sets saving before the request so that back presses are ignored, and disables Save
        // through the menu refresh so a second tap cannot send a duplicate request.
        if (id == R.id.action_save) {
            saving = true;
            saveEnabled = false;
            invalidateOptionsMenu();
            savePlace();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While a save is running, back is swallowed entirely; the onboarding exit metric is logged
     * only when the screen really closes.
     */
    @Override
    public void onBackPressed() {
        if (!saving) {
            super.onBackPressed();

            if (onboarding) {
                Metrics.logEvent("fue-addplace-tool-action", "action", "exit");
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.place_edit_layout;
    }

    /**
     * Validates the trimmed name, then sends either an update or a create call, both answered by
     * saveCallback. An empty name restores the save flags and the menu so the user can try again.
     */
    private void savePlace() {
        placeName = nameEdit.getText().toString().trim();

        if (TextUtils.isEmpty(placeName)) {
            ViewUtils.makeToast(this, R.string.name_your_place, Toast.LENGTH_LONG).show();
            saving = false;
            saveEnabled = true;
            invalidateOptionsMenu();
            return;
        }

        // If this is edit request and nothing was changed we shouldn't make any server requests.
        if (editedPlaceInfo != null) {
            // In edit mode, unchanged coordinates (as judged by
            // LocationHelper.hasLocationChanged), name and radius close the screen without a
            // server call.
            if (!LocationHelper.hasLocationChanged(editedPlaceInfo.getLatitude(), editedPlaceInfo.getLongitude(), placeLatLng.latitude,
                    placeLatLng.longitude) && placeName.equals(editedPlaceInfo.getName()) && radiusMeters == editedPlaceInfo.getRadius()) {
                // Nothing changed: finish without any server interaction.
                finish();
            } else {
                progressOverlay.setVisibility(View.VISIBLE);
                pendingCall = Life360Platform.getInterface(this)
                        .updatePlace(circle.getId(), editedPlaceInfo.getId(), placeName, placeLatLng.latitude, placeLatLng.longitude,
                                radiusMeters, placeAddress);
                pendingCall.enqueue(saveCallback);
            }
        } else {
            progressOverlay.setVisibility(View.VISIBLE);

            // The type is guessed from the name; when the guess is OTHER, a default type passed in
            // by the caller takes its place.
            Place.Type placeType = Place.getType(getResources(), placeName);
            if (placeType == Place.Type.OTHER) {
                if (defaultType != null) {
                    placeType = defaultType;
                }
            }
            pendingCall =
                    Life360Platform.getInterface(this).createPlace(circle.getId(), placeName, placeLatLng.latitude, placeLatLng.longitude,
                            radiusMeters, placeType.id);
            pendingCall.enqueue(saveCallback);
        }
    }

    /**
     * Handles the save result on the response thread that Retrofit uses for enqueue. A successful
     * update returns a PlaceInfo with the new name, address, position and radius plus the original
     * metadata, swaps the place in the cached circle by id and schedules the delayed finish. A
     * successful create marks saved, adds the place, starts a places sync and builds
     * savedPlaceInfo from the server's copy. A failed response shows the server error or a generic
     * one and hides the overlay.
     */
    private Callback<Place> saveCallback = new Callback<Place>() {

        @Override
        public void onResponse(Call<Place> call, Response<Place> response) {
            if (response.isSuccessful()) {
                LogHelper.log("PlaceEditActivity", "Place data saved");

                Intent intent = new Intent();
                Place savedPlace = response.body();
                if (editedPlaceInfo != null) {
                    // Log for editing.
                    Metrics.logEvent("place-edit-save", "type",
                            editedPlaceInfo.isGeofence() ? "geofence" : "checkinplace");

                    intent.putExtra("EXTRA_PLACE_INFO",
                            new PlaceInfo(editedPlaceInfo.getId(), editedPlaceInfo.getSource(), editedPlaceInfo.getSourceId(),
                                    editedPlaceInfo.getOwnerId(), placeName, placeAddress, placeLatLng.latitude, placeLatLng.longitude,
                                    radiusMeters, editedPlaceInfo.getSelectionType(), editedPlaceInfo.getTypes(),
                                    editedPlaceInfo.getPriceLevel(), editedPlaceInfo.getWebsite()));
                    // Replace the place in the cached list of places in the circle
                    circle.getPlaces().removeIf(place -> editedPlaceInfo.getId().equals(place.getPid()));
                    circle.getPlaces().add(savedPlace);

                    // Notify that the circle was updated
                    UpdateService.updateCircle(PlaceEditActivity.this, circle);

                    // An edit leaves saved false, so invalidateGlobalData takes its saving branch
                    // and just finishes.
                    setResult(777, intent);
                    handler.postDelayed(finishRunnable, 4000L);
                } else {
                    saved = true;

                    // Log for new place.
                    Metrics.logEvent("place-add-save");

                    com.miritec.inappmessaging.InAppMessagingManager.onPlaceAdded(PlaceEditActivity.this);

                    if (onboarding) {
                        Metrics.logEvent("fue-addplace-tool-action", "action", "yes");
                    }

                    // Update the cached list of places in the circle
                    circle.getPlaces().add(savedPlace);

                    // Notify that the circle was updated and sync its places
                    UpdateService.updateCircle(PlaceEditActivity.this, circle);
                    PlacesSyncService.startSync(PlaceEditActivity.this, circle.getId(), true);

                    // The server's address is used only when the place reports it as specified,
                    // otherwise an empty string.
                    String savedAddress = savedPlace.isAddressSpecified() ? savedPlace.getAddress() : "";
                    savedPlaceInfo = new PlaceInfo(savedPlace.getPid(), "l", savedPlace.getPid(), savedPlace.getOwnerUserId(),
                            savedPlace.getName(), savedAddress, savedPlace.getLatitude(), savedPlace.getLongitude(), savedPlace.getRadius(),
                            "g", null, -1, null);
                    intent.putExtra("EXTRA_PLACE_INFO", savedPlaceInfo);

                    setResult(777, intent);
                    handler.postDelayed(finishRunnable, 4000L);
                }
            } else {
                String errorMessage = Life360Platform.getErrorMessage(PlaceEditActivity.this, response);

                LogHelper.log("PlaceEditActivity", "Error in response. Place data not saved! Error: " + errorMessage);
                errorMessage = TextUtils.isEmpty(errorMessage) ? getString(R.string.generic_processing_error) : errorMessage;

                saving = false;
                saved = false;
                progressOverlay.setVisibility(View.GONE);

                // Toast error message to user now.
                ViewUtils.makeToast(PlaceEditActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            // re-enable save button
            saveEnabled = true;
            invalidateOptionsMenu();
        }

        @Override
        public void onFailure(Call<Place> call, Throwable t) {

            LogHelper.log("PlaceEditActivity", "Updating place data failed, error: " + t.toString());
            ViewUtils.makeToast(PlaceEditActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            progressOverlay.setVisibility(View.GONE);
            saving = false;

            // re-enable save button
            saveEnabled = true;
            invalidateOptionsMenu();
        }
    };

    /**
     * Needs both a ready map and location permission. It prepares the map, replaces the (0,0)
     * marker of "no position yet" with the last known location if there is one, sizes the marker
     * for a zoom that fits the radius (capped at 18), shows any stored address and moves the
     * camera there.
     */
    private void setUpMap() {
        if (map == null) {
            LogHelper.log("PlaceEditActivity", "GoogleMap object not available, this function is possibly called before onMapRead callback.");
            return;
        }

        // Clean up and set up map
        map.clear();
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setMyLocationEnabled(true);
        map.setOnCameraChangeListener(PlaceEditActivity.this);

        if (placeLatLng.equals(new LatLng(0, 0))) {
            // Initialize location if we have something real
            MapLocation location = LocationHelper.getLastKnownLocation(this);
            if (location != null) {
                placeLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        float newMapZoom = MapZoomCalculator.calculateZoom((float) placeLatLng.latitude, radiusMeters, 18.0F);
        zoom = newMapZoom;
        updateMarkerSize();
        updateMarkerIcon();

        // The skip flag must be set before moveCamera, because the camera change that moveCamera
        // causes would otherwise reverse-geocode and overwrite the stored address.
        if (!TextUtils.isEmpty(placeAddress)) {
            skipReverseGeocode = true;
            addressView.setText(placeAddress);
        }

        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(placeLatLng, newMapZoom);
        map.moveCamera(camera);
    }

    /**
     * The map centre is the place position, so every camera change moves placeLatLng there. The
     * marker is resized and redrawn only when the zoom changed, and every move starts a reverse
     * lookup.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        LatLng coords = cameraPosition.target;
        placeLatLng = coords;

        if (cameraPosition.zoom != zoom) {
            zoom = cameraPosition.zoom;
            updateMarkerSize();
            updateMarkerIcon();
        }

        // Also update address only if camera is moved
        reverseGeocode(coords.latitude, coords.longitude);
    }

    private void reverseGeocode(double latitude, double longitude) {
        // No lookup while the skip flag is set or while the address view holds input focus for
        // typing; (0,0) is never looked up. The flag is cleared whether or not a lookup ran.
        if (!skipReverseGeocode && !addressView.isInputMethodTarget()) {

            if ((latitude == 0) && (longitude == 0)) {
                LogHelper.log("PlaceEditActivity", "Pass on reverse geocoding (0,0) location");
            } else {

                addressView.setEnabled(false);
                addressView.setText(R.string.loading_address);

                GoogleApiHelper.reverseGeocode(this, latitude, longitude, reverseGeocodeCallback);
            }
        }
        skipReverseGeocode = false;
    }

    /**
     * Converts the radius diameter from metres to dp for the current latitude and zoom, then to
     * pixels, and sizes the circle view to it. The pixel value is returned so the slider listener
     * can decide whether to zoom.
     */
    private int updateMarkerSize() {
        int pixels = ViewUtils.dpToPx(this, ViewUtils.metersToDp(radiusMeters * 2, placeLatLng.latitude, zoom));

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) radiusView.getLayoutParams();
        params.width = pixels;
        params.height = pixels;
        radiusView.setLayoutParams(params);
        return pixels;
    }

    /**
     * Also refreshes placeName from the name field, since the marker bitmap shows the name;
     * geofence styling applies in add mode and for edited geofences.
     */
    private void updateMarkerIcon() {
        placeName = nameEdit.getText().toString().trim();
        boolean isGeofence = editedPlaceInfo == null || editedPlaceInfo.isGeofence();

        Bitmap markerBitmap = PlaceMarkerRenderer.createMarkerBitmap(getResources(), placeName, isGeofence, false,
                40, 4);
        markerView.setImageBitmap(markerBitmap);
    }

    /**
     * Any reverse lookup is cancelled first so that its result cannot overwrite the text the user
     * picked.
     */
    private void geocodeAddress(String address) {
        cancelReverseGeocode();
        GoogleApiHelper.geocode(this, address, forwardGeocodeCallback);
    }

    private void cancelReverseGeocode() {
        if (reverseGeocodeCall != null && !reverseGeocodeCall.isExecuted()) {
            reverseGeocodeCall.cancel();
        }
        reverseGeocodeCall = null;
    }

    /**
     * Dismissal after a save, reached from the delayed runnable or the places-updated action. The
     * pending runnable is removed so the two paths cannot both act. After a create, it toasts and
     * either finishes (onboarding, or no saved info) or opens the details screen with request 888.
     * After an edit, it just finishes.
     */
    @Override
    protected void invalidateGlobalData(Intent data) {
        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
        }

        if (saved) {
            // once we initiate a dismissal, stop the progress spinner
            progressOverlay.setVisibility(View.GONE);

            ViewUtils.makeToast(this, R.string.place_saved, Toast.LENGTH_LONG).show();

            saved = false; // prevent handling the save twice
            if (onboarding || savedPlaceInfo == null) {
                finish();
            } else {
                PlaceDetailsActivity.start(this, 888, savedPlaceInfo, circle.getId());
            }
        } else if (saving) {
            saving = false;
            progressOverlay.setVisibility(View.GONE);
            finish();
        }
    }

    /**
     * Maps slider progress back to metres as minRadius plus progress; for example, min 76.2 and
     * progress 228 give 304.2 m. The listener then resizes the circle and nudges the zoom.
     */
    private SeekBar.OnSeekBarChangeListener radiusChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float value = progress == 0 ? minRadius : (minRadius + progress);

            radiusText.setText(UnitUtils.formatDistance(PlaceEditActivity.this, value));
            radiusMeters = value;

            // Update marker size and determine if we need to adjust zoom
            float markerPixels = updateMarkerSize();

            // A circle within 5 px of the minimum zooms in by 2 levels, and one wider than the
            // screen zooms out by 1. zoom is updated before the animation, so the resulting camera
            // change does not resize the marker again for that zoom.
            if (markerPixels + 5 <= markerMinPixels) {
                zoom = zoom + 2;
                CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(placeLatLng, zoom);
                map.animateCamera(camera);
            } else if (markerPixels > screenWidthPixels) {
                zoom = zoom - 1;
                CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(placeLatLng, zoom);
                map.animateCamera(camera);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    };

    /**
     * The action whose arrival leads to invalidateGlobalData.
     */
    @Override
    protected String[] getGlobalActionListenerList() {
        return new String[] { ".UpdateService.ACTION_PLACES_UPDATED" };
    }

    /**
     * Runs 4000 ms after a successful save, closing the screen even if no places-updated action
     * arrives.
     */
    private void finishAfterDelay() {
        invalidateGlobalData(null);
    }

    /**
     * Leaving the screen cancels an in-flight save call and the pending delayed finish.
     */
    @Override
    public void onStop() {
        if (pendingCall != null) {
            pendingCall.cancel();
        }

        if (handler != null) {
            handler.removeCallbacks(finishRunnable);
        }

        super.onStop();
    }

}
