/*
 * Starts phone verification for a SACCO member through a chain of three SOAP calls to one service.
 * Vfy accepts only a ten-character number starting with 0. VerifySacco then stores that number in
 * +254 form and calls VerifySaccoMembership; on true it draws a five-digit code, stores it as
 * uniQID and runs UpdateVERCode against UpdateVerificationCode. On true, SendShortCode sends a
 * message carrying the code through SendNotification, marks RK as Sent and opens Confirm. Each
 * task reads the address and saccoID that onCreate loads from GlobalSettings, and passes values to
 * the next through preferences.
 */
package com.pribezo.hazinasacco.authentication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.security.SecureRandom;

public class SaccoVerify extends AppCompatActivity {
    /**
     * Static and assigned in onCreate; the tasks read it when they run, so they must not start
     * before onCreate has run.
     */
    private static String SURE_SOAP_ADDR ;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static String SURE_METHOD_VERIFY = "VerifySaccoMembership";
    private static String SURE_METHOD_NOTIFICATION = "SendNotification";
    private static String SURE_METHOD_UPDATE_CD = "UpdateVerificationCode";
    /**
     * Each action is the namespace followed by its method name, matching the request objects built
     * in the tasks.
     */
    private static String SURE_SOAP_ACTION_VERIFY = SURE_WSDL_NAMESPACE+SURE_METHOD_VERIFY;
    private static String SURE_SOAP_ACTION_NOTIFICATION = SURE_WSDL_NAMESPACE+SURE_METHOD_NOTIFICATION;
    private static String SURE_SOAP_ACTION_UPDATE_CD = SURE_WSDL_NAMESPACE+SURE_METHOD_UPDATE_CD;

    private EditText phoneET;
    private String phoneSTR;
    private boolean conn = false;
    String PhoneSTR="",SaccoidSTR="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigation clicks fall back to the default back handling.
                    onBackPressed();
                }
            });
        }
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
    }

    public void Vfy(View v) {
        phoneET = (EditText) findViewById(R.id.ETphoneNo);
        phoneSTR = phoneET.getText().toString();
        // Checks run in order: empty, a +254 prefix, fewer than ten characters, then not starting
        // with 0 or longer than ten. Only an exact ten-character entry beginning with 0 passes,
        // such as 0711222333, while 071122233 fails as too short. Non-digit characters are not
        // rejected here.
        if (TextUtils.isEmpty(phoneSTR)) {
            phoneET.setError(getString(R.string.error_empty));
            phoneET.requestFocus();
        } else if (phoneSTR.startsWith("+254")) {
            phoneET.setError("Please enter phone No correctly");
            phoneET.requestFocus();
        } else if (phoneSTR.length() < 10) {
            phoneET.setError("Phone No entered too short");
            phoneET.requestFocus();
        } else if (!phoneSTR.startsWith("0") || phoneSTR.length() > 10) {
            phoneET.setError("Please enter phone No correctly");
            phoneET.requestFocus();
        } else {
            InternetConnStatus cd = new InternetConnStatus(this);
            conn = cd.Connecting();
            if (conn) {
                // The number goes to the task as typed; the task converts it to international
                // form.
                new VerifySacco().execute(phoneSTR, SaccoidSTR);
            } else {
                Alert("Connection Problem", "Kindly Ensure you have internet connection!");
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    public void Alert(String title, String message) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("Close",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * First call of the chain; its result decides whether a code is generated and registered.
     */
    private class VerifySacco extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(SaccoVerify.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Processing request...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String soapResponse = "";
            try {
                SoapObject soapRequest = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_VERIFY);
                // Drops the leading 0 and prefixes +254, so 0711222333 becomes +254711222333;
                // substring(1,10) depends on Vfy having allowed exactly ten characters.
                soapRequest.addProperty("phone", "+254"+params[0].toString().substring(1,10));
                soapRequest.addProperty("saccoID", params[1].toString());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved before the network call, so UserPhone is updated even when the membership
                // check fails; the later tasks and Confirm read the number from here.
                editor.putString("UserPhone", "+254" + params[0].toString().substring(1,10));
                editor.commit();

                SoapSerializationEnvelope soapSerializeEnv = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapSerializeEnv.dotNet = true;
                soapSerializeEnv.setOutputSoapObject(soapRequest);

                HttpTransportSE httpRequest = new HttpTransportSE(SURE_SOAP_ADDR);
                httpRequest.call(SURE_SOAP_ACTION_VERIFY, soapSerializeEnv);
                // A fault leaves the empty string, which falls to the verification-failed alert;
                // an exception gives null and the connection alert instead.
                if (!(soapSerializeEnv.bodyIn instanceof SoapFault)) {
                    SoapObject result = (SoapObject) soapSerializeEnv.bodyIn;
                    soapResponse = result.getProperty((result.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {
                soapResponse = null;
            }
            return soapResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (result == null) {
                    Alert("Connection problem", "Could not connect to the server");
                } else if (result.equalsIgnoreCase("true")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                    String phone = sharedPreferences.getString("UserPhone", "");
                    SecureRandom secureRandom = new SecureRandom();
                    // nextDouble is in [0,1), so this yields 12345 to 102344; a draw of 0.99 gives
                    // 89100+12345=101445, which has six digits and is redrawn.
                    int random = (int) (secureRandom.nextDouble() * 90000) + 12345;
                    if (String.valueOf(random).length() > 5) {
                        // The redraw spans 10000 to 99999, so the stored code always has five
                        // digits, e.g. 0.5 gives 45000+10000=55000.
                        random = (int) (secureRandom.nextDouble() *90000) + 10000;
                    }
                    SharedPreferences.Editor ED = sharedPreferences.edit();
                    // Stored so UpdateVERCode's result handler can rebuild the message text;
                    // commit finishes before the next task starts.
                    ED.putString("uniQID", String.valueOf(random));
                    ED.commit();
                    try {
                        // The phone read back here is the +254 form saved in doInBackground.
                        new UpdateVERCode().execute(phone, String.valueOf(random));
                    } catch (Exception e) {
                        Alert("ERROR VERIFYING",e.toString());
                    }
                } else {
                    Alert("VERIFICATION FAILED", "Its seems like we can't verify your phone number,please ensure you are registered for our CloudPESA services.");
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends the phone, saccoID and generated code to UpdateVerificationCode; only a true reply
     * lets the message go out.
     */
    private class UpdateVERCode extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlg = new ProgressDialog(SaccoVerify.this);

        @Override
        protected void onPreExecute() {
            this.dlg.setMessage("Processing request...");
            dlg.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";

            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,
                        SURE_METHOD_UPDATE_CD);
                request.addProperty("phone", params[0]);
                // saccoID comes from the activity field rather than from the task arguments.
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("code", params[1]);

                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                sse.dotNet = true;
                sse.setOutputSoapObject(request);

                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);
                ht.call(SURE_SOAP_ACTION_UPDATE_CD, sse);

                if (!(sse.bodyIn instanceof SoapFault)) {
                    SoapObject sfc = (SoapObject) sse.bodyIn;
                    // As in the other calls, the answer is the last property of the reply body.
                    response = sfc.getProperty(
                            (sfc.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {

            }
            // An exception or fault leaves the empty string, which onPostExecute reports as
            // sending failed.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
            String phone = sharedPreferences.getString("UserPhone", "");
            String QID = sharedPreferences.getString("uniQID", "");
            // Builds the text from the code saved in uniQID, e.g. 55000 gives a message ending in
            // 55000.
            String message = "Your one time Verification Code for CloudPESA is " + QID;
            if (result.equalsIgnoreCase("true")) {
                // Phone, message and saccoID are passed in the order SendShortCode reads them by
                // position.
                new SendShortCode().execute(phone,message,SaccoidSTR);
            } else {
                Alert("SENDING FAILED", "Code not sent. Please retry later");
            }
        }
    }

    /**
     * Last call of the chain: asks SendNotification to deliver the message to the phone.
     */
    private class SendShortCode extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlg = new ProgressDialog(SaccoVerify.this);

        @Override
        protected void onPreExecute() {
            this.dlg.setMessage("Processing request...");
            dlg.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String responseString = "";
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_NOTIFICATION);
                request.addProperty("phone", strings[0]);
                request.addProperty("message", strings[1]);
                request.addProperty("saccoID", strings[2]);

                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                sse.dotNet = true;
                sse.setOutputSoapObject(request);

                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);
                ht.call(SURE_SOAP_ACTION_NOTIFICATION, sse);

                if (!(sse.bodyIn instanceof SoapFault)) {
                    SoapObject sfc = (SoapObject) sse.bodyIn;
                    responseString = sfc.getProperty(
                            (sfc.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {
// An exception leaves the empty string, so it reaches the sending-failed branch rather than the
// null check.
e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
            if (result == null) {
                Alert("CONNECTION PROBLEM ", "Could not connect to server");
            } else if (result.equalsIgnoreCase("true")) {
                try {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaccoVerify.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // RK is set to Sent and committed before Confirm starts.
                    editor.putString("RK", "Sent");
                    editor.commit();
                    Intent verify = new Intent(getApplicationContext(), Confirm.class);
                    // finish drops this screen, so Back from Confirm does not return to phone
                    // entry.
                    startActivity(verify);finish();
                } catch (Exception e) {
                    Alert("ERROR OCCURED",e.toString());
                }
            } else {
                Alert("SENDING FAILED", "Code not sent. Please retry later");
            }
        }
    }

}
