/*
 * Sends a transfer request from the member's account to one of three BOSA targets through SOAP
 * calls to the service address in GlobalSettings. onCreate builds an encoded phone credential,
 * starts getWSSAccount to fetch the source account, and fills the target spinner, whose listener
 * maps each label to a server account name. A button tap in onClick checks that the source account
 * and amount are present, asks for confirmation and checks connectivity. It then starts
 * TransferrASync with the list from setRQParams. Results and errors appear through Alert, whose OK
 * button also closes the activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BackOfficeTransfer extends AppCompatActivity implements View.OnClickListener {

    private Button TransferBT;
    private EditText  AmountET;
    private TextView AccountFromTV;

    /**
     * PhoneSTR first holds the plain phone number, then onCreate replaces it with the
     * CheckEncryption output; both SOAP calls send the replaced value as "phone".
     */
    private String PhoneSTR="",SelectedNameFromSTR;
    private String  SaccoidSTR = "";
    /**
     * Set by setRQParams when a transfer starts and read again to build the success message.
     */
    double AmountSTR = 0;
    /**
     * selectedACCFromSTR is filled only by getWSSAccount, and onClick refuses to continue while it
     * is null or empty; selectedACCToSTR holds the server name mapped from the spinner label.
     */
    String selectedACCFromSTR,selectedACCToSTR;

    private InternetConnStatus conn;

    private Spinner AccToSPN;

    List<String> FROMAcctsList;
    List<String> FROMNamesList;

    /**
     * Display labels for the target spinner; the server names sent in the request differ for two
     * of them.
     */
    List<String> ACCToArrList;
    List<String> ACCFromArrList;


    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/BosaTransfer";
    private static final String SURE_METHOD_TRANSFER = "BosaTransfer";
    /**
     * Not final because it is read from GlobalSettings in onCreate; it must be set before either
     * task runs.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    //WSSAccount
    private static final String SURE_SOAP_ACTION_WSS_ACC = "http://tempuri.org/WSSAccount";
    private static final String SURE_METHOD_ACCTS_WSS_ACC = "WSSAccount";

    SimpleDateFormat simpledateformat;

    Calendar calander;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_office_transfer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("To BOSA Account");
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
        // Used only after the user confirms, to decide between sending and showing the
        // no-connection alert.
        conn = new InternetConnStatus(BackOfficeTransfer.this);


        ACCFromArrList = new ArrayList<>();

        ACCToArrList = new ArrayList<>();
        ACCToArrList.add("Current Shares");
        ACCToArrList.add("Shares Retained");
        ACCToArrList.add("Benevolent Fund");

        FROMAcctsList = new ArrayList<>();
        FROMNamesList = new ArrayList<>();
        AccountFromTV = (TextView) findViewById(R.id.accFromTV2);
        AccToSPN = (Spinner) findViewById(R.id.toAccSPN);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string when no "VCode" has been stored.
        String VCode = prefs.getString("VCode", "");

        // The first argument joins phone, VCode, PIN and sacco ID with colons, and the plain phone
        // is passed as the second argument; the result overwrites the plain phone stored above.
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone()+":"+VCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID(), GlobalSettings.getPhone());

        AmountET = (EditText) findViewById(R.id.AmtET);
        TransferBT = (Button) findViewById(R.id.transferBT);
        TransferBT.setOnClickListener(this);

        // The task reads the PhoneSTR field directly and takes only the sacco ID from its
        // arguments; it runs in the background while the spinner is set up.
        new getWSSAccount().execute(PhoneSTR,SaccoidSTR);


        setAccToSpinner();
    }

    /**
     * Builds the sacco ID followed by a 14-digit local timestamp running from year down to
     * seconds.
     */
    public String generateRefno(){
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpledateformat.format(calander.getTime());

        return SaccoidSTR+date;
    }


    /**
     * Binds the fixed labels to the spinner and stores the server account name whenever a label is
     * chosen.
     */
    public void setAccToSpinner() {
        ArrayAdapter dataAdapterd = new ArrayAdapter(getApplicationContext(), R.layout.spinner_items, ACCToArrList);
        dataAdapterd.setDropDownViewResource(R.layout.spinner_item);
        AccToSPN.setAdapter(dataAdapterd);
        AccToSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedACCToSTR = AccToSPN.getSelectedItem().toString();
                // "Current Shares" becomes "Deposit Contribution", "Shares Retained" becomes
                // "Shares Capital", and "Benevolent Fund" stays as it is.
                switch (selectedACCToSTR) {

                    case "Current Shares":
                        selectedACCToSTR ="Deposit Contribution";
                        break;
                    case "Shares Retained":
                        selectedACCToSTR ="Shares Capital";
                        break;
                    case "Benevolent Fund":
                        selectedACCToSTR = "Benevolent Fund";
                        break;
                    default:

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * TransferrASync reads this list by position: 0 phone credential, 1 source account, 2 target
     * account, 3 amount. An amount of "1500" is parsed to 1500.0 and sent as "1500.0"; text that
     * cannot be parsed throws NumberFormatException.
     */
    public ArrayList<String> setRQParams() {


        AmountSTR = Double.parseDouble(AmountET.getText().toString());

        ArrayList<String> ar = new ArrayList<String>();
        ar.add(PhoneSTR);
        ar.add(selectedACCFromSTR);
        ar.add(selectedACCToSTR);
        ar.add(String.valueOf(AmountSTR));

        return ar;
    }


    /**
     * The dialog cannot be cancelled, and its OK button also finishes the activity, so every
     * result, error or connectivity message shown here ends the screen.
     */
    public void Alert(final String title, final String message) {
        try {
            final AlertDialog alert = new AlertDialog.Builder(BackOfficeTransfer.this).create();
            alert.setCancelable(false);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {

        // The source account arrives only through the background fetch, so this blocks a tap made
        // before that fetch has succeeded.
        if (selectedACCFromSTR == null || (selectedACCFromSTR.equals(""))) {
            Toast.makeText(this, "Account from cannot be empty", Toast.LENGTH_LONG).show();

        } else {
            // An empty amount gets a field error and nothing is sent.
            if (AmountET.getText().toString() == null || AmountET.getText().toString().equals("")) {
                AmountET.setError(getString(R.string.error_empty));

            } else {

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BackOfficeTransfer.this);
                    builder.setMessage("Please Confirm Request");
                    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (conn.Connecting()) {
                                    // setRQParams runs here, before the task starts, so an
                                    // unparsable amount is caught below and marked on the field
                                    // instead of reaching the server.
                                    new TransferrASync().execute(setRQParams());
                                } else {
                                    Alert("INTERNET CONNECTION", "No Internet Connection");
                                }
                            } catch (Exception e) {
                                AmountET.setError("Enter a valid amount");
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {


                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


    }

    /**
     * doInBackground stores any exception message in error, and onPostExecute shows it when no
     * reply is available.
     */
    private class TransferrASync extends AsyncTask<ArrayList<String>, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(
                BackOfficeTransfer.this);
        private String error;
        protected void onPreExecute() {
            dialog.setMessage("Sending request...");
            dialog.show();


        }

        protected String doInBackground(ArrayList<String>... params) {
                String Feedback = null;
            try {
                SoapObject Request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);
                Request.addProperty("phone", params[0].get(0).toString());
                Request.addProperty("saccoID", SaccoidSTR);
                Request.addProperty("accFROM", params[0].get(1));
                Request.addProperty("accTO", params[0].get(2));
                Request.addProperty("amount", params[0].get(3));

                Log.d("saccoID",SaccoidSTR);
                Log.d("accFROM", params[0].get(1));
                Log.d("accTO", params[0].get(2));
                Log.d("amount", params[0].get(3));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE HTTPTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                HTTPTransport.call(SURE_SOAP_ACTION_TRANSFER, envelope);
                // A SOAP fault leaves Feedback null, which onPostExecute reports as a failure;
                // otherwise the last property of the reply, trimmed, is the outcome.
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject response = (SoapObject) envelope.bodyIn;
                    Feedback = String.valueOf(response.getProperty(response.getPropertyCount() - 1)).trim();

                }

            } catch (Exception e) {
                error = e.getMessage();
            }

            return Feedback;
        }

        protected void onPostExecute(String result) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Null means either an exception, shown with its message, or a fault, shown as a
            // connection failure.
            if (result == null) {
                Alert("FAILED",
                        error != null ? error : "Could not connect to the server");

            } else if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {

                // Reached only when the reply is "TRUE" in any letter case; the amount shown is
                // the parsed double, so 1500 appears as 1500.0.
                String mess="Dear Customer, request to transfer KSH "+AmountSTR+" from Account "+SelectedNameFromSTR+ " to "+selectedACCToSTR+ "Account has been received and is being processed.You will receive an SMS Confirmation shortly. Thank you for using CloudPESA.";

                Alert("SENT", mess);
                // Clears the amount, though pressing OK on the alert finishes the activity anyway.
                AmountET.getText().clear();
            } else {

                // Any reply other than "TRUE" ends up here.
                Alert("Failed", "Please check your internet connection.");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        }

        }


    //asynctask to get the WSS account to transfer from
    private class getWSSAccount extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlgg = new ProgressDialog(BackOfficeTransfer.this);

        @Override
        protected void onPreExecute() {


        }

        protected String doInBackground(String... params) {

            String FCResponse = null;

            try {


                SoapObject Request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS_WSS_ACC);

                // Sends the encoded PhoneSTR field, while the sacco ID comes from the second
                // execute argument.
                Request.addProperty("phone", PhoneSTR);
                Request.addProperty("saccoID", params[1].toString());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE HTTPTransport = new HttpTransportSE(SURE_SOAP_ADDR);

                HTTPTransport.call(SURE_SOAP_ACTION_WSS_ACC, envelope);
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject response = (SoapObject) envelope.bodyIn;
                    // As in the transfer call, only the last property of the reply is used.
                    FCResponse = response.getProperty(response.getPropertyCount() - 1).toString();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return FCResponse;

        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    // The reply is expected as "account:::name"; for example "A1:::Main" gives
                    // source account "A1" and the label "Main". A reply without ":::" makes st[1]
                    // throw, which shows the load-failure alert.
                    String[] st = result.split(":::");
                    SelectedNameFromSTR = st[1];
                    selectedACCFromSTR = st[0];
                    AccountFromTV.setText(SelectedNameFromSTR);
                } catch (Exception e) {
                    Alert("FAILED", "Could not load your account");
                }
            } else {
                // Null comes from a caught exception or a SOAP fault.
                Alert("FAILED", "Could not connect to the server");
            }
        }
    }
}
