/*
 * Lets a member move funds from their own account to another account number typed by hand, using
 * two SOAP calls to the server at GlobalSettings.getGLURL(). onCreate builds an encoded
 * credential, then starts getWSSAccount if a connection is reported; that task fills the source
 * account number and shows its name. onClick checks the inputs and asks for confirmation, then
 * runs transFunds with the list from setRequestParameters and shows one alert per server reply
 * code. The activity fields are shared state: the UI thread writes them and the tasks read them. A
 * transfer cannot pass the checks until the account lookup has filled SelectedACCNoFromSTR.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FrontOfficeTransferOTHER extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static and assigned only in onCreate; both tasks read it when they build their
     * HttpTransportSE.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Each SOAP action is the namespace followed by its method name, and the two must stay in
     * step.
     */
    private static final String SURE_METHOD_ACCTS_WSS_ACC = "WSSAccount";
    private static final String SURE_SOAP_ACTION_WSS_ACC = "http://tempuri.org/WSSAccount";
    private static final String SURE_METHOD_TRANSFER = "FosaTransfer";
    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/FosaTransfer";
    private TextView AccountFromTV;
    private EditText AccountToET;
    private EditText AmountET;
    private Button TransferBT;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    /**
     * PhoneSTR first holds the plain phone, and onCreate then replaces it with the encoded
     * credential that both services receive as "phone".
     */
    String PhoneSTR = "", SaccoidSTR = "";
    /**
     * Set once in onCreate and not checked again, so the confirm handler relies on the connection
     * state from when the screen opened.
     */
    private boolean conn = false;

    /**
     * Stays empty until the account lookup succeeds, and onClick treats empty as "no source
     * account yet".
     */
    String SelectedACCNoFromSTR = "";
    String SelectedNameFromSTR = "";
    String SelectedACCNoToSTR = "";
    /**
     * Written by setRequestParameters and read again by the success message in transFunds.
     */
    double AmountSTR = 0.0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_front_office_transfer_other);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Other Account");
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

        // This phone value is overwritten below, and only the sacco id from here is kept.
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();

        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string if no VCode has been stored, and that value still goes into the
        // credential.
        String VCodeStr = sharedPreferences.getString("VCode", "");

        // Joins phone, VCode, PIN and sacco id with colons and encodes them with the plain phone
        // as the second argument, so the request never sends the PIN as it stands.
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone() + ":" + VCodeStr + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(), GlobalSettings.getPhone());

        AmountET = (EditText) findViewById(R.id.fundsAmtET);
        TransferBT = (Button) findViewById(R.id.transferBT);
        AccountFromTV = (TextView) findViewById(R.id.accFromTV);
        AccountToET = (EditText) findViewById(R.id.accToET);

        // The listener is set before the lookup finishes, so an early tap stops at the
        // empty-source check in onClick.
        TransferBT.setOnClickListener(this);
        InternetConnStatus internetStatus = new InternetConnStatus(this);
        conn = internetStatus.Connecting();

        // Without a connection no lookup runs, and every transfer attempt then stops at "Please
        // select Account From".
        if (conn == true) {
            try {
                getWSSAccount Account = new getWSSAccount();
                Account.execute(PhoneSTR, SaccoidSTR);
            } catch (Exception c) {
                c.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }

    }

    /**
     * params[0] is the encoded phone and params[1] the sacco id; the result is the response's last
     * property as text, or null on any failure.
     */
    private class getWSSAccount extends AsyncTask<String, Void, String> {
        private final ProgressDialog progressDialog = new ProgressDialog(FrontOfficeTransferOTHER.this);

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String rp = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS_WSS_ACC);
                request.addProperty("phone", params[0].toString());
                request.addProperty("saccoID", params[1].toString());
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Tells ksoap2 to serialize the request the way .NET web services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_WSS_ACC, envelope);

                // A SoapFault leaves rp null, the same as a thrown exception, so onPostExecute
                // handles both as "Could not connect".
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject response = (SoapObject) envelope.bodyIn;
                    rp = response.getProperty(response.getPropertyCount() - 1).toString();
                }

            } catch (Exception e) {
            }

            return rp;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null covers network errors, exceptions and SOAP faults alike.
            if (result == null) {
                Alert("No Connection ", "Could not connect to server");
            } else {
                try {
                    String AccountFromSTR = "";
                    String NameFromSTR = "";

                    // Response format: "<account number>:::<account name>"
                    String[] parts;
                    // For example, "0012:::SAVINGS" gives the number "0012" and the name
                    // "SAVINGS". Without the separator, parts[1] throws, the catch swallows it,
                    // and the source account stays empty.
                    parts = result.split(":::");
                    AccountFromSTR = parts[0];
                    NameFromSTR = parts[1];

                    SelectedACCNoFromSTR = AccountFromSTR;
                    SelectedNameFromSTR = NameFromSTR;

                    // Only the name is shown; the number is kept in the field for the transfer
                    // request.
                    AccountFromTV.setText(SelectedNameFromSTR);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Returns the sacco id followed by a 14-digit 24-hour timestamp to the second, so two calls in
     * the same second return the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpledateformat.format(calander.getTime());

        return SaccoidSTR + date;
    }

    public ArrayList<String> setRequestParameters() {
        // A non-numeric amount such as "." or "  " throws NumberFormatException here, and the
        // confirm handler catches it and shows its message. "1500" becomes 1500.0 and is sent as
        // "1500.0".
        AmountSTR = Double.parseDouble(AmountET.getText().toString());
        ArrayList<String> parameters = new ArrayList<String>();
        // The order of the list matters: transFunds reads indexes 0, 2, 3 and 4 and takes the
        // sacco id from the field, not from index 1.
        parameters.add(PhoneSTR);
        parameters.add(SaccoidSTR);
        parameters.add(SelectedACCNoFromSTR);
        parameters.add(SelectedACCNoToSTR);
        parameters.add(String.valueOf(AmountSTR));
        return parameters;
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK to close it.
     */
    public void Alert(String title, String message) {
        try {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .create();
            dialog.setCancelable(false);
            // Setting Dialog Title
            dialog.setTitle(title);

            // Setting Dialog Message
            dialog.setMessage(message);

            // Setting OK Button
            dialog.setButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Showing Alert Message
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The destination is read and trimmed on each tap, so edits made after an earlier attempt
        // are used.
        SelectedACCNoToSTR = AccountToET.getText().toString().trim();
        // The checks run in order (source, destination, amount, same account), and only the first
        // one that fails is reported.
        if (SelectedACCNoFromSTR == null || SelectedACCNoFromSTR.equals("")) {
            Toast.makeText(FrontOfficeTransferOTHER.this, "Please select Account From", Toast.LENGTH_LONG).show();
        } else if (SelectedACCNoToSTR == null || SelectedACCNoToSTR.equals("")) {
            Toast.makeText(FrontOfficeTransferOTHER.this, "Please enter destination Account", Toast.LENGTH_LONG).show();
        } else {
            // The amount is not trimmed, so whitespace passes this check and fails only when it is
            // parsed.
            if (AmountET.getText().toString() == null || AmountET.getText().toString().equals("")) {
                AmountET.setError(getString(R.string.error_empty));
            } else {
                // An exact string comparison, so "0012" and "012" count as different accounts.
                if (SelectedACCNoFromSTR.equals(SelectedACCNoToSTR)) {
                    Toast.makeText(FrontOfficeTransferOTHER.this, "You cannot transfer funds to the same account, kindly select a different account, ", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FrontOfficeTransferOTHER.this);
                        alertDialogBuilder.setMessage("Please Confirm Request");
                        alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    if (conn == true) {
                                        transFunds transferFunds = new transFunds();
                                        // setRequestParameters runs on the UI thread when the user
                                        // confirms, so a parse failure ends here and no request is
                                        // sent.
                                        transferFunds.execute(setRequestParameters());
                                    } else {
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }
                                } catch (Exception e) {
                                    Alert("INTERNET CONNECTION", e.getMessage());
                                }
                            }
                        });
                        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the transfer, then maps the server's reply code to a user-facing alert.
     */
    private class transFunds extends AsyncTask<ArrayList<String>, Void, String> {
        private final ProgressDialog progressDialog = new ProgressDialog(FrontOfficeTransferOTHER.this);
        /**
         * Holds the exception message for onPostExecute. It stays null on a SoapFault, which then
         * gets the generic message.
         */
        private String error;

        /**
         * The progress dialog blocks the screen until onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            progressDialog.setMessage("Sending request...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(ArrayList<String>... strings) {

            String rp = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                request.addProperty("phone", strings[0].get(0));
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("accFROM", strings[0].get(2).toString().trim());
                request.addProperty("accTO", strings[0].get(3).toString().trim());
                request.addProperty("amount", strings[0].get(4).trim());

                Log.d("saccoID", SaccoidSTR);
                Log.d("accFROM", strings[0].get(2));
                Log.d("accTO", strings[0].get(3));
                Log.d("amount", strings[0].get(4));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_TRANSFER, envelope);

                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject response = (SoapObject) envelope.bodyIn;
                    // String.valueOf turns a null property into "null" instead of throwing, and
                    // that text then falls through to the generic failure.
                    rp = String.valueOf(response.getProperty(response.getPropertyCount() - 1)).trim();
                }
            } catch (Exception e) {
                error = e.getMessage();
            }

            return rp;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissed before any alert so the two dialogs do not stack.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (result == null) {
                    Alert("Failed", error != null ? error : "Could not connect to the server");
                } else {
                    // The comparison ignores case, so "True", "TRUE" and " true " all count as
                    // success.
                    if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                        // AmountSTR is a double, so an entry of 1500 appears as "1500.0" in this
                        // text.
                        String message = "Dear Customer, your request to transfer KES " + AmountSTR + " from Account " + SelectedACCNoFromSTR + " to " + SelectedACCNoToSTR + " has been received and is being processed. You will receive an SMS confirmation shortly..Thank you for using MoneyLink.";
                        Alert("SENT", message);
                    } else if (result.toLowerCase().trim().equalsIgnoreCase("INSUFFICIENT")) {
                        String message = "You have insufficient funds in your savings Account to use this service. Thank you for using MoneyLink.";
                        Alert("Failed", message);

                    } else if (result.toLowerCase().trim().equalsIgnoreCase("ACC2INEXISTENT")) {
                        String message = "Your request has failed because the recipent account does not exist. Thank you for using MoneyLink.";
                        Alert("Failed", message);
                    } else if (result.toLowerCase().trim().equalsIgnoreCase("ACCINEXISTENT")) {
                        String message = "Your request has failed because the recipent account does not exist";
                        Alert("Failed", message);
                    } else {
                        // Any other reply, including an empty string, shows "Failed" with a blank
                        // message.
                        Alert("Failed", "");
                    }
                }
            } catch (Exception e) {
                // Catches errors raised while building or showing these alerts.
                Alert("Error", e.getMessage());
                e.printStackTrace();
            }
        }
    }

}
