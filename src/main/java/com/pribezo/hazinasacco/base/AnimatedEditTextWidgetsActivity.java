/*
 * Checks a PIN typed into either of two PinEntryEditText fields against the PIN read from
 * GlobalSettings, and on a match returns RESULT_OK to the caller with a "keyName" extra of
 * "Success". Both fields attach the same listener logic and share one failure counter, so wrong
 * entries in either field count toward the same limit. Each mismatch marks the field as in error,
 * shows a toast, clears the field after a second and updates the tries-left label. On the third
 * failure the activity opens LoginUserActivity and finishes.
 */
package com.pribezo.hazinasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.pinlogin.PinEntryEditText;
import com.pribezo.hazinasacco.shared.GlobalSettings;

public class AnimatedEditTextWidgetsActivity extends AppCompatActivity {

    private String PIN="";
    /**
     * Failed attempts so far, shared by both listeners; it is never reset while the activity
     * lives.
     */
    private int times=0;
    private int timesdecremen=3;
    private TextView mytext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Read once, before the listeners are attached; if it is null, String.equals returns false
        // and every entry counts as a mismatch.
        PIN= GlobalSettings.getPIN();
        if (toolbar != null) {
            toolbar.setTitle("Enter PIN");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        mytext=(TextView) findViewById(R.id.txtStatus);
        // Starting label for the three attempts that the times checks below allow.
        mytext.setText("3 Times Left");
        final PinEntryEditText pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        if (pinEntry != null) {
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    // Compares the whole entered text with the stored PIN.
                    if (str.toString().equals(PIN)) {

                        Intent intent = new Intent();
                        intent.putExtra("keyName","Success");
                        // The result has to be set before finish() for the calling activity to
                        // receive it.
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        pinEntry.setError(true);
                        Toast.makeText(AnimatedEditTextWidgetsActivity.this, "PIN does not match", Toast.LENGTH_SHORT).show();
                        // The text is cleared only after 1000 ms, so the wrong entry stays on
                        // screen with its error state for a second; the Runnable runs on the UI
                        // thread.
                        pinEntry.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pinEntry.setText(null);

                            }
                        }, 1000);
                        // First miss gives times 1 and "2 Times Left", second gives 2 and "1 Times
                        // Left", third gives 3 and leaves the screen.
                        times++;
                        if(times==1){
                            mytext.setText("2 Times Left");

                        }else  if(times==2){

                            mytext.setText("1 Times Left");

                        }else if(times>=3){

                            mytext.setText("");
                            // No result is set on this path, so a caller waiting for a result gets
                            // RESULT_CANCELED; finish() keeps Back from returning to this screen.
                            Intent ur = new Intent(getApplicationContext(), LoginUserActivity.class);
                            startActivity(ur);
                            finish();
                        }
                    }
                }
            });
        }

        final PinEntryEditText pinEntry2 = (PinEntryEditText) findViewById(R.id.txt_pin_entry2);
        if (pinEntry2 != null) {

            // This is the only setting that differs from the first field; the listener below
            // repeats the same logic.
            pinEntry2.setAnimateText(true);
            pinEntry2.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    if (str.toString().equals(PIN)) {

                        Intent intent = new Intent();
                        intent.putExtra("keyName","Success");
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        pinEntry2.setError(true);
                        Toast.makeText(AnimatedEditTextWidgetsActivity.this, "PIN does not match", Toast.LENGTH_SHORT).show();

                        pinEntry2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pinEntry2.setText(null);

                            }
                        }, 1000);
                        // Same shared counter as the first field, so misses in both fields add up.
                        times++;
                        if(times==1){
                            mytext.setText("2 Times Left");

                        }else  if(times==2){

                            mytext.setText("1 Times Left");

                        }else if(times>=3){

                            mytext.setText("");
                            Intent ur = new Intent(getApplicationContext(), LoginUserActivity.class);
                            startActivity(ur);
                            finish();
                        }

                    }

                }
            });
        }
    }
}
