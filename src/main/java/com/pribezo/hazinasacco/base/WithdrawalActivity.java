/*
 * Lets a member withdraw cash from one of their accounts through two SOAP calls. On creation it
 * builds an encrypted credential from session settings. If a connection was found, a background
 * task then fetches the account list from the WSSAccount operation and fills the spinner. Choosing
 * a spinner entry stores its account number and name in fields that the click handler checks.
 * setRequestParameters packs those fields and the amount into a list that a second background task
 * reads by index to call WithdrawCash. The last property of each response decides the outcome, and
 * every dialog raised through Alert closes the screen when dismissed.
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
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.AmountFormat;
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

public class WithdrawalActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener{

    Calendar calander;
    SimpleDateFormat simpledateformat;

    //WEB SERVICE PARAMS
    private static String SURE_SOAP_ADDR = "";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    private static final String SURE_METHOD_ACCTS = "WSSAccount";
    private static final String SURE_SOAP_ACTION = SURE_WSDL_NAMESPACE + SURE_METHOD_ACCTS;

    private static final String SURE_METHOD_TRANSFER = "WithdrawCash";
    private static final String SURE_SOAP_ACTION_TRANSFER = SURE_WSDL_NAMESPACE + SURE_METHOD_TRANSFER;

    //DECLARE VARIABLES
    private EditText AmountToET;
    private Spinner AccFromSPN;
    private boolean conn = false;
    /**
     * Static buffer that carries the raw account response from getAccounts.onPostExecute to
     * SplitItems, which reads it instead of taking a parameter; being static, it is shared by
     * every instance of this activity.
     */
    private static String result = "";
    String PhoneSTR = "", SaccoidSTR = "";
    String SelectedACCNoFromSTR = "", SelectedNameFromSTR = "", SelectedACCNoToSTR = "", SelectedACCNameToSTR = "";
    private String[][] AccountsArr;
    Button BTNwithdrawal;
    /**
     * AccNamesList backs the account spinner with entries of the form "first: second", built by
     * SplitItems.
     */
    List<String> AcctsList, AcctNoList, AccNamesList;
    /**
     * Set when the request list is built and reused in the success message, so it shows the parsed
     * double, e.g. 100.0 for an input of "100".
     */
    double AmountSTR = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Withdraw cash");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //SESSION DETAILS
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        //obtain glurL value
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        //RETRIEVE VCODE
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String VCodeSTR = prefs.getString("VCode", "");

        //BUILD ENCRYPTED SESSION CREDENTIAL SENT AS PHONE
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone()+":"+VCodeSTR+":"+GlobalSettings.getPIN()+":"+ GlobalSettings.getSaccoID(), GlobalSettings.getPhone());

        AcctsList = new ArrayList<String>();
        AcctNoList = new ArrayList<String>();
        AccNamesList = new ArrayList<String>();

        //CONTROLS
        AccFromSPN = (Spinner) findViewById(R.id.myAccTransactWithdrawMyPhoneSelAccSpinner);
        AmountToET = (EditText) findViewById(R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt);
        BTNwithdrawal = (Button) findViewById(R.id.myAccTransactWithdrawToMyPhoneBtn);
        BTNwithdrawal.setOnClickListener(this);

        // Connectivity is checked only once, here; the confirmation handler later reuses this
        // stored flag without checking again.
        InternetConnStatus check = new InternetConnStatus(this);
        conn = check.Connecting();
        if (conn) {
        //fill the spinner with data from server
            try {
                getAccounts myit = new getAccounts();
                myit.execute(PhoneSTR, SaccoidSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Concatenates the sacco ID with a 14-digit yyyyMMddHHmmss stamp of the current time, so two
     * calls within the same second return the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpledateformat.format(calander.getTime());

        return SaccoidSTR + date;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    //set data to dropdown
    public void setAccFromData(List<String> passedAccsNames) {
        // Replaces the spinner's adapter on each call and attaches a selection listener that fills
        // the fields read by onClick and setRequestParameters.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.spinner_items, passedAccsNames);
        listAdapter.setDropDownViewResource(R.layout.spinner_item);

        AccFromSPN.setAdapter(listAdapter);
        //set select value event
        AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String AccSelectedNo = AccFromSPN.getSelectedItem().toString();

                // Entries from SplitItems always contain ": ", so "A1: Savings" gives "A1" as the
                // account number and " Savings", with its leading space, as the name; transFunds
                // trims the name before sending.
                String[] Arr = AccSelectedNo.split(":");

                SelectedACCNoFromSTR = Arr[0];
                SelectedNameFromSTR = Arr[1];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void SplitItems() {
        // Builds a single entry from the first two ":::"-separated parts, e.g. "A1:::Savings"
        // becomes "A1: Savings". Any further parts are ignored. A response without ":::" makes
        // str[1] throw, and the fetch task's onPostExecute catches that.
        String[] str = result.split(":::");

        AccNamesList.add(str[0] + ": " + str[1]);
        setAccFromData(AccNamesList);
    }

    public ArrayList<String> setRequestParameters() {
        // onClick has already passed this text through AmountFormat.isAmount, so the parse is
        // expected to succeed. The order of adds below is the index contract that transFunds
        // reads: 0 phone, 1 saccoID, 2 accFROM, 3 accTO, 4 amount, 5 accNAME.
        AmountSTR = Double.parseDouble(AmountToET.getText().toString());
        ArrayList<String> nameValuePairs = new ArrayList<String>();

        nameValuePairs.add(PhoneSTR);
        nameValuePairs.add(SaccoidSTR);
        nameValuePairs.add(SelectedACCNoFromSTR);
        // The accTO slot is filled with the same credential as the phone slot.
        nameValuePairs.add(PhoneSTR);
        // String.valueOf on the double sends "100.0" for an input of "100".
        nameValuePairs.add(String.valueOf(AmountSTR));
        nameValuePairs.add(SelectedNameFromSTR);

        return nameValuePairs;
    }

    //my alert
    public void Alert(String title, String msg) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            // The OK button both dismisses the dialog and finishes the activity, so success,
            // failure and no-connection messages all end this screen.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    finish();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //webservice call
    //GET ACCOUNTS INFO
    private class getAccounts extends AsyncTask<String, Void, String> {
        private final ProgressDialog dlgg = new ProgressDialog(WithdrawalActivity.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs off the UI thread. Any exception, whether from the network call or the cast
            // below, becomes null, and onPostExecute turns null into the load-failure toast.
            String Phone = params[0];
            String SaccoId = (params[1]);

            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);

                //SESSION VALIDATION PARAMETERS
                request.addProperty("phone", Phone.toString());
                request.addProperty("saccoID", SaccoId.toString());

                //SHOW REQUEST DETAILS IN DEBUG
                Log.d("saccoID", SaccoId.toString());

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet mode makes ksoap2 encode the request in the style expected by .NET SOAP
                // services.
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                //Call the function
                transport.call(SURE_SOAP_ACTION, soapEnvelope);

                Object response = soapEnvelope.bodyIn;

                if (response instanceof SoapFault) {
                    //service fault: no usable result
                    return null;
                } else {
                    SoapObject result = (SoapObject) response;
                    //get cound totals
                    final int count = result.getPropertyCount() - 1;
                    return String.valueOf(result.getProperty(count)).trim();
                }
            } catch (Exception ex) {
                return null;
            }
        }

        //after executing the code in the thread
        @Override
        protected void onPostExecute(String response) {

            // Errors thrown by SplitItems land in the catch below: exceptions with no message are
            // only printed, while others show a toast.
            try {
                if (response == null) {
                    Toast.makeText(WithdrawalActivity.this, "Failed to load accounts please retry again....: ", Toast.LENGTH_LONG).show();
                } else {
                    result = response;

                    //split
                    SplitItems();
                }

            } catch (Exception e) {
                //catch these exeptions
                if (e.getMessage() == null) {
                    e.printStackTrace();

                } else {
                    Toast.makeText(WithdrawalActivity.this, "Unable to get Accounts....: ", Toast.LENGTH_LONG).show();
                }

            }
        }

    }//end thread


    //buttonclick
    @Override
    public void onClick(View v) {
        // Checks run in order: a stored account number, then a non-empty amount field, then a
        // numeric amount of at least 50. Only after all three pass does a confirmation dialog
        // appear, and the request starts only on "Yes".
        String AmountRecSTR = AmountToET.getText().toString().trim();
        String AccFromNo = SelectedACCNoFromSTR;

        // The account number stays empty until the spinner listener has stored a selection, for
        // example when the account load failed, and then only the toast is shown.
        if(AccFromNo != null && !AccFromNo.equals("")) {
        if (AmountToET.getText().toString() != null && !AmountToET.getText().toString().equals("")) {
            // Exactly 50 passes; anything below 50, or text that is not a number, is rejected.
            if (!AmountFormat.isAmount(AmountRecSTR) || Double.parseDouble(AmountRecSTR) < 50) {
                AmountToET.setError("Amount should be greater than 50");
            } else {
                //confirm
                try {
                    AlertDialog.Builder altDialog = new AlertDialog.Builder(WithdrawalActivity.this);
                    altDialog.setMessage(("Do you want to withdraw " + AmountRecSTR + " from " + SelectedNameFromSTR));
                    altDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // This is the flag captured in onCreate, so losing the connection
                                // afterwards is noticed only when the call itself fails.
                                if (conn) {
                                    transFunds balTrans = new transFunds();
                                    // The request list is built here, on the UI thread, from the
                                    // field values at the moment the user confirms rather than
                                    // when the button was pressed.
                                    balTrans.execute(setRequestParameters());

                                } else {
                                    Alert("INTERNET CONNECTION", "No Internet Connection");
                                }
                            } catch (Exception e) {
                                // Exceptions thrown while building the list or starting the task
                                // are shown with their message, and dismissing that alert closes
                                // the screen.
                                Alert("CONNECTION FAILED", e.getMessage());
                            }
                        }
                    });
                    altDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    altDialog.create().show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            AmountToET.setError(getString(R.string.error_empty));
        }
        }else {
            Toast.makeText(this, "Please select Account From", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * The task's parameter type is a list, so execute passes one ArrayList and doInBackground
     * reads params[0] at the fixed indexes set by setRequestParameters.
     */
    private class transFunds extends AsyncTask<ArrayList<String>, Void, String> {
        private final ProgressDialog dlgg = new ProgressDialog(WithdrawalActivity.this);

        //on start showing some action with your progress bar
        @Override
        protected void onPreExecute() {
            // The progress dialog appears before the network call and is dismissed at the start of
            // onPostExecute, whatever the outcome.
            dlgg.setMessage("Sending request...");
            dlgg.show();
        }

        @Override
        protected String doInBackground(ArrayList<String>... params) {

            try {
                // Same envelope, transport and last-property handling as the account fetch, but
                // any fault or exception here makes onPostExecute report that the server could not
                // be reached.
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);

                //SESSION VALIDATION PARAMETERS
                request.addProperty("phone", (params[0].get(0)));
                request.addProperty("saccoID", (params[0].get(1)).toString().trim());

                //SOURCE ACCOUNT DETAILS
                request.addProperty("accFROM", (params[0].get(2)).toString().trim());

                //TARGET ACCOUNT DETAILS
                request.addProperty("accTO", (params[0].get(3).toString().trim()));

                //AMOUNT
                request.addProperty("amount", params[0].get(4).toString().trim());

                //ACCOUNT NAME
                request.addProperty("accNAME", params[0].get(5).toString().trim());

                //SHOW REQUEST DETAILS IN DEBUG
                Log.d("saccoID", (params[0].get(1)).toString().trim());
                Log.d("accFROM", (params[0].get(2)).toString().trim());
                Log.d("amount", (params[0].get(4)).trim());
                Log.d("accNAME", (params[0].get(5)).trim());

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                //Call the WithdrawCash function.
                transport.call(SURE_SOAP_ACTION_TRANSFER, soapEnvelope);

                Object response = soapEnvelope.bodyIn;

                if (response instanceof SoapFault) {
                    //service fault: no usable result
                    return null;
                } else {
                    SoapObject result = (SoapObject) response;
                    //get cound totals
                    final int count = result.getPropertyCount() - 1;
                    // The returned status text, e.g. "TRUE" or "insufficient", is trimmed here and
                    // compared below.
                    return String.valueOf(result.getProperty(count)).trim();
                }
            } catch (Exception ex) {
                return null;
            }
        }

        //after executing the code in the thread
        @Override
        protected void onPostExecute(String response) {

            try {
                // Dismissing first means no result alert is shown on top of the spinner.
                if (dlgg.isShowing())
                    dlgg.dismiss();

                // A null result (fault or exception in doInBackground) is a failure. Matching is
                // case-insensitive, and unknown codes fall through to the generic failure alert.
                if (response == null) {
                    Alert("Failed. ", "Could not connect to the server");
                } else if (response.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                    // Built from AmountSTR and the selected account number held by the activity,
                    // not from the server's reply.
                    String Msg = "Dear Customer, your request to withdraw KES " + AmountSTR + " from Acc: " + SelectedACCNoFromSTR + " has been received and is being processed. You will receive an SMS confirmation shortly..Thank you for using CloudPESA.";
                    Alert("Completed", Msg);
                } else {

                    //CHECK INFO
                    if (response.toLowerCase().trim().equalsIgnoreCase("insufficient")) {

                        Alert("Failed. ", "You have insufficient funds.");
                    } else {

                        //CHECK INFO
                        if (response.toLowerCase().trim().equalsIgnoreCase("pending")) {

                            Alert("Failed. ", "You have pending transaction.");
                        } else {

                            if (response.toLowerCase().trim().equalsIgnoreCase("failed")) {

                                // The server's "failed" code is reported to the user as the server
                                // not being found, which differs from the null case above.
                                Alert("Failed. ", "Server Could not be found.");
                            } else {

                                if (response.toLowerCase().trim().equalsIgnoreCase("limit")) {

                                    // "limit" is the only branch with its own dialog title, and it
                                    // closes the screen like every other alert.
                                    Alert("Limit Exceeded. ", "Amount has exceeded limit of withdrawal.");
                                } else {

                                    Alert("Failed. ", "an error occured processing your request.");
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                //catch these exeptions
                e.printStackTrace();
            }

        }

    }//end thread

}
