/*
 * Checks the one-time code on the second screen of phone verification. FuncVerification checks the
 * typed code's length and connectivity, then starts OneTimeCode, which sends the code, the phone
 * saved under UserPhone in default preferences and the saccoID to the ValidateCode SOAP method.
 * onCreate must run first, since it fills the service address and saccoID that the task reads. A
 * reply of true saves the code as VCode and opens LoginUserActivity; any other reply or a failure
 * shows a dialog and leaves this screen open for another try.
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
import android.view.View;
import android.widget.EditText;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.base.LoginUserActivity;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Confirm extends AppCompatActivity {

    String SURE_METHOD_VALIDATE = "ValidateCode";
    String SURE_SOAP_ACTION = "http://tempuri.org/ValidateCode";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Static and set from GlobalSettings in onCreate, so it holds the address read by the most
     * recently created instance.
     */
    private static String SURE_SOAP_ADDR;
    EditText codeET;
    String codeSTR,PhoneSTR="",SaccoidSTR="";
    private boolean conn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void FuncVerification(View v) {
        codeET = (EditText) findViewById(R.id.verify);
        codeSTR = codeET.getText().toString();

        // Codes shorter than five characters are refused; there is no upper limit or digit check,
        // so longer text is sent as typed.
        if (codeSTR == null || codeSTR.isEmpty()) {
            codeET.setError(getString(R.string.error_empty));
        } else if (codeSTR.length() < 5) {
            codeET.setError("Invalid Code");
        } else {
            // The phone comes from preferences, where the membership check stored it in +254 form,
            // not from PhoneSTR.
            String phone = PreferenceManager.getDefaultSharedPreferences(this).getString("UserPhone", "");
            InternetConnStatus cd = new InternetConnStatus(this);
            conn = cd.Connecting();
            if (conn) {
                new OneTimeCode().execute(codeSTR, phone, SaccoidSTR);
            } else {
                Alert("Internet Connection", "No internet connection!");
            }

        }

    }

    /**
     * The dialog is not cancelable, so it closes only through its Close button; exceptions while
     * building or showing it are printed and ignored.
     */
    public void Alert(String title, String message) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {e.printStackTrace();
        }
    }


    /**
     * Runs the ValidateCode call off the UI thread, with the progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    private class OneTimeCode extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlg = new ProgressDialog(Confirm.this);

        protected void onPreExecute() {
            this.dlg.setMessage(" Please Wait...");
            dlg.show();
        }

        protected String doInBackground(final String... args) {

            String response = "";
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_VALIDATE);
                request.addProperty("code", args[0].toString());
                request.addProperty("phone", args[1].toString());
                request.addProperty("saccoID", args[2].toString());

                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet is the ksoap2 setting for .NET-style web services.
                sse.dotNet = true;
                sse.setOutputSoapObject(request);

                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);

                ht.call(SURE_SOAP_ACTION, sse);

                // A SoapFault leaves response as the empty string, which onPostExecute treats as a
                // failed validation; only a thrown exception gives null and the connection alert.
                if (!(sse.bodyIn instanceof SoapFault)) {
                    SoapObject soapResponse = (SoapObject) sse.bodyIn;
                    // The answer is taken from the last property of the reply body, e.g. index 0
                    // when the count is 1.
                    response = soapResponse.getProperty((soapResponse.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {
                response = null;
            }
            return response;
        }

        protected void onPostExecute(final String result) {

            if (this.dlg.isShowing()) {
                this.dlg.dismiss();
            }
            if (result == null) {
                Alert("CONNECTION PROBLEM", "Internal Server Error");
            } else if (result.equalsIgnoreCase("true")) {
                try {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Confirm.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // codeSTR is the field set when the button was pressed; commit writes
                    // synchronously before the login screen starts.
                    editor.putString("VCode", codeSTR);
                    editor.commit();
                    Intent register = new Intent(getApplicationContext(), LoginUserActivity.class);
                    startActivity(register);
                    // finish removes this screen, so Back from the login screen does not return to
                    // code entry.
                    finish();
                } catch (Exception e) {

                }
            } else {
                Alert("VALIDATION FAILED", "Could not validate Code");
            }
        }
    }
}
