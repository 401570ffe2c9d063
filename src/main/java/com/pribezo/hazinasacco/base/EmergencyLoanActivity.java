/*
 * Lets a member ask for an emergency loan. A tap on the request button checks the amount field,
 * asks for confirmation, checks connectivity, then runs a background SOAP call to the
 * AdvanceEligibility operation. onCreate reads the phone number, SACCO id and service address from
 * GlobalSettings into fields that the background task reads later, so a request only works after
 * onCreate has run. The last property of the server's response decides the outcome, which is shown
 * in a modal alert on the UI thread.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EmergencyLoanActivity extends AppCompatActivity implements View.OnClickListener {
    // Global OnClick Listener Variables
    private Button requestBT;

    // OTHER VARIABLES
    private String requestedAmountSTR;
    private EditText requestedAmtET;
    private boolean internetStatusBLN = false;

    // Member Variables
    private String SaccoidSTR= null;
    private String PhoneSTR= null;

    // Global SOAP Variables
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * This is static and assigned in onCreate from GlobalSettings. It holds the value the latest
     * instance of this screen read, and it stays null until the first onCreate.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_METHOD_ADV_LOAN = "AdvanceEligibility";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/AdvanceEligibility";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_loan);

        // TOOLBAR SETUP
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Emergency Loan");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enable the Up button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Get Phone and SaccoID
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();

        // Get Soap Address
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        // UI Setup
        // EditText Setup
        requestedAmtET= (EditText) findViewById(R.id.emergeLnAmountET);
        // Button Setup
        requestBT = (Button) findViewById(R.id.emergeRequestBT);
        requestBT.setOnClickListener(this);
    }

    // Set Request Parameters.
    public ArrayList<String> setRQParams(){
        // The amount is read when the user confirms. The returned list holds the phone at index 0
        // and the amount at index 1.
        requestedAmountSTR = requestedAmtET.getText().toString();

        ArrayList<String> args = new ArrayList<String>();
        args.add(PhoneSTR);
        args.add(requestedAmountSTR);

        return args;
    }

    @Override
    public void onClick(View v) {
        // Only a non-empty amount moves on to the confirmation dialog. An empty field gets an
        // inline error instead.
        if(!requestedAmtET.getText().toString().equals("") && requestedAmtET.getText().toString()!=null) {
            // Both dialog buttons share this listener. Only BUTTON_POSITIVE does any work, so
            // Cancel simply lets the dialog close.
            DialogInterface.OnClickListener RQAmtClick=new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    // Positive button clicked
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        // Send the request in the background
                        InternetConnStatus ics= new InternetConnStatus(EmergencyLoanActivity.this);
                        // Connectivity is checked when Confirm is pressed, not when the request
                        // button is first tapped.
                        internetStatusBLN = ics.Connecting();
                        if (internetStatusBLN){
                            try{
                                new SendRequest().execute(setRQParams());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            Alert("NO INTERNET CONNECTION", "Please check internet connection and try again");
                        }

                    }
                }
            };
            new AlertDialog.Builder(EmergencyLoanActivity.this).setMessage("Please confirm Request of KSH " + requestedAmtET.getText().toString()).setPositiveButton("Confirm",RQAmtClick).setNegativeButton("Cancel",RQAmtClick).show();
        }
        else {
            requestedAmtET.setError(getString(R.string.error_empty));
        }
    }

    // Alert Dialog
    public void Alert(String title, String message) {
        try {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            // The alert cannot be cancelled, so Back or a touch outside does not close it. Only
            // the OK button dismisses it.
            alert.setCancelable(false);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Send Advance Loan request to the Server via SOAP
    private class SendRequest extends AsyncTask<ArrayList<String>, Void, String> {
        /**
         * The progress dialog belongs to the activity that started the task. onPreExecute shows it
         * and onPostExecute dismisses it, and both run on the UI thread.
         */
        private final ProgressDialog dialog = new ProgressDialog(EmergencyLoanActivity.this);

        protected void onPreExecute() {

            //---show a progress bar
            this.dialog.setMessage("Sending Request...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(ArrayList<String>... params) {
            // result stays null on a SOAP fault or on any exception, and onPostExecute reports
            // null as a failure.
            String result = null;
            try {
                // Setup the Request Params
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ADV_LOAN);
                // The phone comes from the first element of the list built by setRQParams. The
                // SACCO id comes straight from the activity field.
                request.addProperty("phone", params[0].get(0));
                request.addProperty("saccoID", SaccoidSTR);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // This turns on ksoap2's .NET compatibility mode for the SOAP 1.1 envelope.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                transport.call(SURE_SOAP_ACTION, envelope);

                // Get the Soap Response
                if (envelope.bodyIn instanceof SoapFault) {
                    // Nothing is returned on a fault
                } else {
                    // Get the data returned by the server
                    SoapObject response = (SoapObject) envelope.bodyIn;
                    // Only the last property of the response body is used, and it is trimmed. For
                    // example, a reply of " True " becomes "True", which the check below turns
                    // into SUCCESS. Any other text passes through unchanged.
                    result = (String.valueOf(response.getProperty(response.getPropertyCount()-1))).trim();

                    // Extract the Response in the next lines
                    if (result.equalsIgnoreCase("true")) {
                        // Process the success response
                        result = "SUCCESS";

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            try {
                // Dismiss the Progress Bar
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
                // Only SUCCESS, in any letter case, counts as success. Null, "false" or any other
                // server text goes to the FAILED alert. The SENT alert shows the word SUCCESS as
                // its message, and only in that case is the amount field cleared.
                if (result != null && result.toLowerCase().trim().equalsIgnoreCase("SUCCESS")){
                    Alert("SENT", result);
                    // Clear the Request Amount Field
                    requestedAmtET.getText().clear();
                }else {
                    Alert("FAILED", "Request not successful, please try again later");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
