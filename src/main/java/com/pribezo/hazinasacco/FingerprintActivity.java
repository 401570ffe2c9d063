/*
 * Lets a member who has already logged in with the PIN reach the main menu with a fingerprint.
 * onCreate first checks the sensor and then enrolment, and shows a message in the status text when
 * either is missing. Otherwise it starts fingerprint authentication as soon as the screen opens. A
 * match reads the phone and PIN held in saved preferences, copies them into GlobalSettings for the
 * session and replaces this screen with MainActivity. A miss or an error only updates the status
 * text.
 */
package com.pribezo.hazinasacco;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pribezo.hazinasacco.base.MainActivity;
import com.pribezo.hazinasacco.shared.GlobalSettings;

/**
 * Logs the registered member in with an enrolled fingerprint instead of the PIN.
 */
public class FingerprintActivity extends AppCompatActivity {
    private TextView statusTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        statusTV = (TextView) findViewById(R.id.fingerprint_status);

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // A null manager is handled like missing hardware, so the screen shows a message instead
        // of failing on the calls below.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            statusTV.setText("This phone has no fingerprint sensor");
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            statusTV.setText("No fingerprint is enrolled on this phone");
        } else {
            // The call passes no crypto object, a cancellation signal that is not kept, no flags
            // and a null handler, so the callbacks run on the main looper.
            fingerprintManager.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FingerprintActivity.this);
                    String pin = pref.getString("UserPIN", "");
                    // Without a stored PIN there is no session to restore, so the screen stays
                    // open and no other screen starts.
                    if (pin.isEmpty()) {
                        statusTV.setText("Log in with your PIN first");
                        return;
                    }
                    GlobalSettings.setPhone(pref.getString("UserPhone", ""));
                    GlobalSettings.setPIN(pin);
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    // finish removes this screen from the back stack, so Back from the menu does
                    // not return to the fingerprint prompt.
                    finish();
                }

                @Override
                public void onAuthenticationFailed() {
                    // The screen stays open after a miss, so a later match can still log in.
                    statusTV.setText("Fingerprint not recognised, try again");
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // The system's own error text is shown unchanged.
                    statusTV.setText(errString);
                }
            }, null);
        }
    }
}
