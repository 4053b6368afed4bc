/*
 * Collects card and shipping details for a GPS device order, submits them off the UI thread and
 * passes the outcome back to the caller. onCreate ties the state spinner and a date picker to
 * their text fields. The continue button validates with checkFillData, shows ProgressAlert and
 * starts a LocationUpdater thread. That thread sends a CheckoutGpsInfo and, on success, binds the
 * service to ask for a family update. It then posts to handler, which closes the progress screen
 * and either shows the error or opens GpsCheckoutSuccessActivity, whose non-105 result is copied
 * up before this activity finishes.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.ui.addmember.BaseInviteMemberActivity;
import com.miritec.android.ui.alerts.DatePickerAlert;
import com.miritec.android.ui.alerts.ProgressAlert;

import java.util.HashMap;

public class GpsCheckoutActivity extends BaseInviteMemberActivity
{
    private static final String LOG_TAG = "GpsCheckoutActivity";

    /**
     * This is the request code for DatePickerAlert; the focus and click listeners pass the literal
     * 1, which must stay equal to it.
     */
    final int EXPIRE_DATE  = 1;
    /**
     * This request code starts ProgressAlert and is later given to finishActivity to close it from
     * handler.
     */
    final int PROGRESS = 0;
    /**
     * These are message what values for handler, not request codes, so their overlap with
     * EXPIRE_DATE and PROGRESS does not matter.
     */
    final int CHECKOUT_SUCCESS = 1;
    final int CHECKOUT_FAILURE = 0;

    /**
     * Both are filled only by onActivityResult from the date picker and read by LocationUpdater;
     * they stay empty until a date is chosen.
     */
    String exp_year = "";
    String exp_month = "";

    Spinner state_spinner = null;
    EditText state_edit = null;
    EditText date_edit = null;
    EditText qty_edit = null;
    EditText fname_edit = null;
    EditText lname_edit = null;
    EditText card_number_edit = null;
    EditText expire_edit = null;
    EditText zip_edit = null;
    EditText address1_edit = null;
    EditText address2_edit = null;
    EditText city_edit = null;
    EditText ship_zip_edit = null;


    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.gps_checkout_screen);
        setResult(105);

        // The map must be filled before the adapter is set, because the selection listener looks
        // names up in it.
        initStatesMap();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setResult(105);
                finish();
            }
        });

        state_spinner = (Spinner) findViewById(R.id.state_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.states, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        state_spinner.setAdapter(adapter);
        // Keys of states_map must match the entries of R.array.states exactly; a name missing from
        // the map looks up null.
        state_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
            {
                // The visible name is the key, so picking "New York" writes "NY" into the state
                // field, which is what is submitted.
                state_edit.setText(states_map.get(state_spinner.getSelectedItem().toString()));
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                state_edit.setText("");
            }
        });

        state_edit = (EditText) findViewById(R.id.state);
        state_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The click listener is added only once the field has focus. The first tap
                    // focuses it and opens the dropdown, and further taps while it is focused
                    // reopen it. Each regain of focus installs a fresh listener.
                    state_edit.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            state_spinner.performClick();
                        }
                    });

                    state_spinner.performClick();
                }
            }
        });

        date_edit = (EditText) findViewById(R.id.expire);
        date_edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // This follows the same pattern as the state field: gaining focus opens
                    // DatePickerAlert at once, and taps while focused open it again.
                    date_edit.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Intent intent = new Intent();
                            intent.setClass(GpsCheckoutActivity.this, DatePickerAlert.class);
                            startActivityForResult(intent, 1);
                        }
                    });

                    Intent intent = new Intent();
                    intent.setClass(GpsCheckoutActivity.this, DatePickerAlert.class);
                    startActivityForResult(intent, 1);
                }
            }
        });

        qty_edit = (EditText) findViewById(R.id.qty);
        fname_edit = (EditText) findViewById(R.id.fname);
        lname_edit = (EditText) findViewById(R.id.lname);
        card_number_edit = (EditText) findViewById(R.id.card_number);
        zip_edit = (EditText) findViewById(R.id.zip);
        address1_edit = (EditText) findViewById(R.id.address1);
        address2_edit = (EditText) findViewById(R.id.address2);
        city_edit = (EditText) findViewById(R.id.city);
        ship_zip_edit = (EditText) findViewById(R.id.ship_zip);

        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // checkFillData names the first empty required field; an empty string means
                // everything required is present.
                String errormsg = checkFillData();
                if (errormsg.length() == 0)
                {
                    Intent intent = new Intent();
                    intent.setClass(GpsCheckoutActivity.this, ProgressAlert.class);
                    // The progress screen is opened before the worker thread starts; the worker
                    // reports back only through handler.
                    startActivityForResult(intent, PROGRESS);
                    (new Thread(new LocationUpdater())).start();
                }
                else
                {
                    // For example, an empty last name gives "Please, fill the last name field".
                    Toast toast = Toast.makeText(GpsCheckoutActivity.this, String.format("Please, fill the %s field", errormsg), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
	}

    /**
     * Fields are checked in a fixed order and the first empty one wins, so only one gap is
     * reported per tap. address2 is never checked, so the suite line may be blank.
     */
    private String checkFillData()
    {
        String result = "";
        if (qty_edit.getText().length() == 0)
        {
            result = "quantity";
        }
        else if (fname_edit.getText().length() == 0)
        {
            result = "first name";
        }
        else if (lname_edit.getText().length() == 0)
        {
            result = "last name";
        }
        else if (card_number_edit.getText().length() == 0)
        {
            result = "card number";
        }
        else if (zip_edit.getText().length() == 0)
        {
            result = "card zip";
        }
        else if (address1_edit.getText().length() == 0)
        {
            result = "ship address";
        }
        else if (city_edit.getText().length() == 0)
        {
            result = "ship city";
        }
        else if (ship_zip_edit.getText().length() == 0)
        {
            result = "ship zip";
        }
        else if (date_edit.getText().length() == 0)
        {
            result = "card expire date";
        }
        else if (state_edit.getText().length() == 0)
        {
            result = "ship state";
        }

        return result;
    }
    
	@Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.onEvent("screen-checkout-gps");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EXPIRE_DATE)
        {
           // Only result code 1 carries exp_year and exp_month extras; any other result leaves the
           // expiry field and both strings unchanged.
           if (resultCode == 1)
           {
               exp_year = data.getStringExtra("exp_year");
               exp_month= getExpirationMonth(data);
               // For example, a month extra of "2" becomes "03", so the field shows "03/" followed
               // by the year extra.
               String result = String.format("%s/%s", exp_month, exp_year);
               date_edit.setText(result);
           }
        }
        else if (requestCode == 102 && resultCode != 105)
        {
            // Results from GpsCheckoutSuccessActivity other than 105 are passed up unchanged, and
            // GpsBuyActivity passes them on again.
            setResult(resultCode);
            finish();
        }
    }

	/**
	 * This is non-null only between binding in startInfoUpdating and unbindService, which clears
	 * it so a second unbind call does nothing.
	 */
	Life360ServiceConnection _serviceConnection = null;

    @Override
    protected void unbindService()
    {
        if (_serviceConnection != null)
        {
            unbindService(_serviceConnection.serviceConnection);
            _serviceConnection = null;
        }
    }

    /**
     * The month extra is taken as a number, increased by one and zero-padded to two digits: "0"
     * gives "01" and "11" gives "12". Integer.parseInt throws NumberFormatException if the extra
     * is missing or not numeric.
     */
    private String getExpirationMonth(Intent data)
    {
        String exp_month = data.getStringExtra("exp_month");
        int month = Integer.parseInt(exp_month) + 1;
        return month < 10 ? "0" + month : "" + month;
    }

    /**
     * This runs on the worker thread and also serves as the service listener. The thread field
     * links the callback in onInfoUpdated to the sleeping worker.
     */
    private class LocationUpdater implements Runnable, Life360ServiceConnection.Life360ServiceConnectionListener
    {
        private Thread thread;

        /**
         * Sends the checkout data and, on success, refreshes the family info through the Life360 service.
         */
        public void run()
        {
            CheckoutGpsInfo checkoutGpsInfo = new CheckoutGpsInfo();
            // The text is read from the views on the worker thread; the billing name is first and
            // last name joined by one space.
            checkoutGpsInfo.billing_name = fname_edit.getText().toString() + " " + lname_edit.getText().toString();
            checkoutGpsInfo.billing_zip = zip_edit.getText().toString();
            checkoutGpsInfo.card_exp_month = exp_month;
            checkoutGpsInfo.card_exp_year = exp_year;
            checkoutGpsInfo.card_number = card_number_edit.getText().toString();
            checkoutGpsInfo.city = city_edit.getText().toString();
            checkoutGpsInfo.qty = qty_edit.getText().toString();
            checkoutGpsInfo.state = state_edit.getText().toString();
            checkoutGpsInfo.street = address1_edit.getText().toString();
            checkoutGpsInfo.suite = address2_edit.getText().toString();
            checkoutGpsInfo.zip = ship_zip_edit.getText().toString();

            // sendGpsCheckout comes from the base class. An empty reply counts as success, and any
            // other text is shown to the user as the error.
            String response = sendGpsCheckout(checkoutGpsInfo);
            if (response.length() == 0)
            {
                // Success is posted only after startInfoUpdating returns, so the progress screen
                // can stay up for as long as the family update wait lasts.
                startInfoUpdating();
                handler.sendMessage(handler.obtainMessage(CHECKOUT_SUCCESS));
            }
            else
            {
                handler.sendMessage(handler.obtainMessage(CHECKOUT_FAILURE, response));
            }
        }

        /**
         * Does nothing unless isMemberExisting is true. Otherwise it binds, blocks this worker
         * until the update callback or a timeout, and then unbinds.
         */
        private void startInfoUpdating()
        {
            if (isMemberExisting())
            {
                // The thread must be recorded before binding so that onInfoUpdated can interrupt
                // this worker rather than some other thread.
                thread = Thread.currentThread();
                _serviceConnection = new Life360ServiceConnection(this);
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(Life360Service.getServiceFullName(GpsCheckoutActivity.this));

                bindService(serviceIntent, _serviceConnection.serviceConnection, Context.BIND_AUTO_CREATE);
                // Waits for the update; onInfoUpdated interrupts the sleep early
                try
                {
                    // Waits at most 10000 ms. An interrupt from onInfoUpdated ends the wait early,
                    // and only that path writes the log line.
                    Thread.sleep(10000);
                }
                catch (InterruptedException e)
                {
                    Log.d(LOG_TAG, "Updated family member locations");
                }
                // Unbinding happens after either a timeout or an update, so the connection never
                // outlives this call.
                unbindService();
            }
        }

        public void onServiceConnected() {
            try {
                // A RemoteException is only logged; the worker then waits out the full timeout,
                // since no update callback arrives.
                _serviceConnection.api.updateFamily();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Failed to update family via service", e);
            }
        }

        public void onServiceDisconnected() {}

        public void onInfoUpdated() {
            // Wakes the worker from Thread.sleep in startInfoUpdating so the success message is
            // posted without waiting the full 10 seconds.
            thread.interrupt();
        }

        public void onError(int code, String message) {}

        public void onLocationUpdated() {}

        public void onSignInResult(boolean result, boolean firstLogin, String errorMessage) {}
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so messages
     * posted by the worker are handled on the UI thread.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case CHECKOUT_FAILURE: {
                    // On failure the result becomes 106 but the activity stays open with the form
                    // still filled; the toast shows the reply text from sendGpsCheckout.
                    finishActivity(PROGRESS);
                    setResult(106);
                    Toast toast = Toast.makeText(GpsCheckoutActivity.this, String.valueOf(msg.obj), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                }
                case CHECKOUT_SUCCESS: {
                    // On success the order confirmation opens with request code 102; its result is
                    // handled in onActivityResult.
                    finishActivity(PROGRESS);
                    Intent intent = new Intent();
                    intent.setClass(GpsCheckoutActivity.this, GpsCheckoutSuccessActivity.class);
                    startActivityForResult(intent, 102);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * This maps full state names as shown in the spinner to two-letter codes; initStatesMap adds
     * 50 entries.
     */
    private HashMap<String, String>  states_map = new HashMap<String, String>();
    private void initStatesMap()
    {
        states_map.put("Alabama", "AL");
        states_map.put("Alaska", "AK");
        states_map.put("Arizona", "AZ");
        states_map.put("Arkansas", "AR");
        states_map.put("California", "CA");
        states_map.put("Colorado", "CO");
        states_map.put("Connecticut", "CT");
        states_map.put("Delaware", "DE");
        states_map.put("Florida", "FL");
        states_map.put("Georgia" , "GA");
        states_map.put("Hawaii", "HI");
        states_map.put("Idaho", "ID");
        states_map.put("Illinois", "IL");
        states_map.put("Indiana", "IN");
        states_map.put("Iowa", "IA");
        states_map.put("Kansas", "KS");
        states_map.put("Kentucky", "KY");
        states_map.put("Louisiana", "LA");
        states_map.put("Maine", "ME");
        states_map.put("Maryland", "MD");
        states_map.put("Massachusetts", "MA");
        states_map.put("Michigan", "MI");
        states_map.put("Minnesota", "MN");
        states_map.put("Mississippi", "MS");
        states_map.put("Missouri", "MO");
        states_map.put("Montana", "MT");
        states_map.put("Nebraska", "NE");
        states_map.put("Nevada", "NV");
        states_map.put("New Hampshire", "NH");
        states_map.put("New Jersey", "NJ");
        states_map.put("New Mexico", "NM");
        states_map.put("New York", "NY");
        states_map.put("North Carolina", "NC");
        states_map.put("North Dakota", "ND");
        states_map.put("Ohio", "OH");
        states_map.put("Oklahoma", "OK");
        states_map.put("Oregon", "OR");
        states_map.put("Pennsylvania", "PA");
        states_map.put("Rhode Island", "RI");
        states_map.put("South Carolina", "SC");
        states_map.put("South Dakota", "SD");
        states_map.put("Tennessee", "TN");
        states_map.put("Texas", "TX");
        states_map.put("Utah", "UT");
        states_map.put("Vermont", "VT");
        states_map.put("Virginia", "VA");
        states_map.put("Washington", "WA");
        states_map.put("West Virginia", "WV");
        states_map.put("Wisconsin", "WI");
        states_map.put("Wyoming", "WY");
    }

}
