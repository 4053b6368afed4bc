/*
 * An activity the caller starts for a result. The user types an address and presses done, and the
 * trimmed text comes back in the result intent, where getAddress reads it.
 */
package com.miritec.android.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fsp.android.h.R;

/**
 * Lets the user type an address and hands it back to the screen that asked.
 */
public class AddressPicker extends Activity {

    /**
     * The done handler writes the address under this key, and getAddress reads it back with the
     * same key.
     */
    private static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AddressPicker.class), requestCode);
    }

    public static String getAddress(Intent data) {
        // Null when the picker returned no intent, as when the user leaves with back, because only
        // done sets a result.
        return data == null ? null : data.getStringExtra(EXTRA_ADDRESS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_picker);
        final EditText addressEdit = (EditText) findViewById(R.id.address_edit);
        findViewById(R.id.address_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so an address of only spaces comes back as an empty string, not null.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, addressEdit.getText().toString().trim()));
                finish();
            }
        });
    }
}
