/*
 * Lets a signed-in member replace their four-digit PIN through a SOAP call to the ChangePassword
 * operation. onCreate reads the phone, sacco ID, stored PIN and service address from
 * GlobalSettings and builds the phone value sent to the server. The button handler checks
 * connectivity, then validates the entries in a fixed order, asks for confirmation and starts the
 * changePin task. onPostExecute stores the new PIN locally only when the server answers "true".
 * Every result is reported through Alert, whose Ok button closes the screen.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ChangePassword extends AppCompatActivity {
    /**
     * Read from the fields on each click; newPIN is read again by onPostExecute, so it must still
     * hold the submitted PIN when the task finishes.
     */
    String currentPIN,newPIN,confirmPIN;
    private EditText etCurrent,etConfirm,etNew;
    private Button btnChange;
    private boolean conn = false;
    /**
     * Static and set in onCreate from GlobalSettings; the background task reads it, so onCreate
     * must run before any request is sent.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/ChangePassword";
    private static final String SURE_METHOD_CHANGE_PIN = "ChangePassword";
    /**
     * phoneSTR ends up holding the derived value from onCreate, not the raw phone; PinSTR is the
     * stored PIN that the "current PIN" entry must match.
     */
    private String phoneSTR=null,saccoIDSTR=null,PinSTR=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setTitle("Change PIN");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        phoneSTR = GlobalSettings.getPhone();
        saccoIDSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        //Retrieve Profile Attributes
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "VCode" preference yields an empty string, so the joined text then has two
        // adjacent colons.
        String verCode = pref.getString("VCode", "");
        // Joins phone, verification code, stored PIN and sacco ID with colons and passes that with
        // the phone to generatePassword; the result replaces the raw phone assigned above and is
        // what the request sends as "phone".
        phoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone() + ":" + verCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(),GlobalSettings.getPhone());
        PinSTR=GlobalSettings.getPIN();
        etCurrent = (EditText) findViewById(R.id.etcurrentpassword);
        etNew = (EditText) findViewById(R.id.etnewPIN);
        etConfirm = (EditText) findViewById(R.id.etConfirmPIN);
        btnChange = (Button) findViewById(R.id.btnChangePin);

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again on every click and before any validation, so when
                // offline only the "No internet connection!" alert appears.
                conn = new InternetConnStatus(ChangePassword.this).Connecting();
                currentPIN = etCurrent.getText().toString();
                confirmPIN = etConfirm.getText().toString();
                newPIN = etNew.getText().toString();

                if (conn) {
                    try {
                        // Checks run in this order: current PIN length, current PIN match, new and
                        // confirm lengths, then new equals confirm; the first failure shows its
                        // alert and stops. Only length is tested, so any four characters pass the
                        // length steps.
                        if(currentPIN.length()==4){
                            if(PinSTR.equals(currentPIN)){
                                if(newPIN.length()==4 && confirmPIN.length()==4){
                                    // Example: stored "1234", current "1234", new "5678", confirm
                                    // "5678" passes every check and opens the Yes/No dialog;
                                    // confirm "5679" shows the mismatch alert instead.
                                    if (newPIN.equals(confirmPIN)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ChangePassword.this);
                                        builder.setMessage("Are you sure to change pin?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The request starts only on Yes; choosing No just
                                            // closes the dialog and leaves the screen open.
                                            new changePin().execute(phoneSTR, newPIN);
                                        } catch (Exception exception) {
                                            Alert("CONNECTION FAILED", exception.getMessage());
                                        }
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                    } else {
                                        Alert("Oops...", "Confirm PIN does not Match with new PIN!");
                                    }
                                } else {
                                    Alert("Oops...", "PIN must be 4 digits!");
                                }
                            }else {
                                Alert("Oops...", "Wrong Current PIN!");
                            }
                        } else {
                            Alert("Oops...", "PIN must be 4 digits!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Alert("Oops...", "No internet connection!");
                }

            }
        });


    }

    /**
     * Sends the change request to ChangePassword. Params: [0] the value
     * built in onCreate, [1] the new PIN.
     */
    private class changePin extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlgg = new ProgressDialog(ChangePassword.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            try {
                    // Builds the ChangePassword request with three properties: the derived phone
                    // value, the new PIN and the sacco ID read in onCreate.
                    SoapObject Request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_CHANGE_PIN);
                    Request.addProperty("phone", params[0].toString());
                    Request.addProperty("newPin", params[1].toString());
                    Request.addProperty("saccoID", saccoIDSTR);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // The dotNet flag makes ksoap2 serialize the request in the style ASP.NET
                    // services expect.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(Request);
                    HttpTransportSE HttpConnector = new HttpTransportSE(SURE_SOAP_ADDR);
                    HttpConnector.call(SURE_SOAP_ACTION, envelope);
                    // A SoapFault body leaves responseString null, which onPostExecute reports as
                    // a processing error.
                    if (!(envelope.bodyIn instanceof SoapFault)) {
                        SoapObject sObj = (SoapObject) envelope.bodyIn;
                        // Takes the last property of the response body and trims it; for example a
                        // body whose last property is "true " gives "true".
                        responseString = String.valueOf(sObj.getProperty(sObj.getPropertyCount() - 1)).trim();
                    }

            } catch (Exception e) {
            }


            return responseString;
        }

        @Override
        protected void onPostExecute(String str) {
            try{

                // Null means the call threw or faulted; "true" in any letter case means success;
                // any other text means the server refused the change.
                if (str == null) {
                    Alert("Failed", "An error occured while processing request, kindly retry later.!");
                } else if (str.equalsIgnoreCase("true")) {
                    // Updates both the in-memory PIN and the "UserPIN" preference; commit writes
                    // the preference synchronously before the success alert appears.
                    GlobalSettings.setPIN(newPIN);
                    PreferenceManager.getDefaultSharedPreferences(ChangePassword.this).edit().putString("UserPIN", newPIN).commit();
                    Alert("Success", "You have successfuly changed your Pin!");

                } else {
                    Alert("Failed", "Your PIN was not changed, kindly retry later.!");
                }
            }catch (Exception exception){
                if(exception.getMessage()==null){
                    exception.printStackTrace();
                }
            }

        }

    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it; its Ok button calls finish,
     * so every outcome reported here ends the activity.
     */
    public void Alert(String title, String message) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            alertDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
