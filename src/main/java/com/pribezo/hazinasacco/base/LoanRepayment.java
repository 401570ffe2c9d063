/*
 * Lets a member repay a loan from one of their accounts through a SOAP web service. On creation it
 * reads the global settings and builds the credential that is sent as the phone parameter. If a
 * connection is found, it starts two background tasks: one fills the loan spinner with current
 * loans, the other fills the source spinner with member accounts. Spinner selections store the
 * chosen numbers and names in fields. The button checks these, asks for confirmation and sends the
 * repayment on a third task, whose reply string picks the alert shown; dismissing any alert closes
 * the activity.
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

/**
 * Serves as the click listener for the transfer button; the spinner and dialog listeners are
 * anonymous classes that write into the selection fields below.
 */
public class LoanRepayment extends AppCompatActivity implements View.OnClickListener{

    // base url wsdl
    private static  String SURE_SOAP_ADDR;
    // Default namespace
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    // service methods
    private static final String SURE_METHOD_LOANNO = "CurrentLoans";
    /**
     * Each SOAP action below is the namespace followed directly by its method name, as the service
     * expects.
     */
    private static final String SURE_METHOD_TRANSFER = "LoanRepayment";
    private static final String SURE_METHOD_ACCTS = "MemberAccounts";


    // soap actions
    private static final String SURE_SOAP_ACTION_TRANSFER = SURE_WSDL_NAMESPACE + SURE_METHOD_TRANSFER;
    private static final String SURE_SOAP_ACTION_LOANNO = SURE_WSDL_NAMESPACE + SURE_METHOD_LOANNO;
    private static final String SURE_SOAP_ACTION_ACCTS = SURE_WSDL_NAMESPACE + SURE_METHOD_ACCTS;
    /**
     * Starts as the plain phone from GlobalSettings but is replaced in onCreate by the generated
     * credential, which is what all three requests send as "phone".
     */
    String PhoneSTR ="";
    String SaccoidSTR ="";
    /**
     * Loan number taken from the loan spinner's selection; an empty value blocks the transfer in
     * onClick.
     */
    String SelectedACCNoTOSTR ="";
    /**
     * Source account number from the account spinner; it stays empty until the account list loads
     * and an item is selected.
     */
    String SelectedACCNoFromSTR ="";
    String SelectedNameFromSTR ="";
    String SelectedACCNoToSTR ="";
    String SelectedACCNameToSTR ="";
    String LoanNumberTo;

    private Spinner AccFromSPN,AccToSPN;

    private EditText AmountET;
    private Button TransferBT;
    private TextView AccountFromTV;

    /**
     * Captured once in onCreate; the confirm handler reuses it without checking the connection
     * again.
     */
    private boolean conn;
    String ACCNOFromSTR;

    /**
     * Set by setRQParams just before sending, and read again by TransferrASync to build the result
     * message.
     */
    double AmountSTR=0.0;

    private String AccountNameFrom;
    List<String> AcctsFrom,ListAccts,AcctNoList,FROMAcctsList ;
    List<String> FROMNamesList,AccNamesList,AccNameListFrom;
    List<String> AcctsList,ACCToArrList,ACCFromArrList ;
    private String[][] AccountsArr ;
    private String[][] AccountArrFrom ;

    Calendar calander;
    SimpleDateFormat simpledateformat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_repayment);


        // Set a toolbar which will replace the action bar.
        Toolbar toolbarStandard = (Toolbar) findViewById(R.id.toolbar);
        if (toolbarStandard != null) {
            toolbarStandard.setTitle("Loan Repayment");
            setSupportActionBar(toolbarStandard);
            // This displays an 'up' icon (left facing arrow) in your ActionBar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // This brings the icon to the action bar instead of the status bar
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            toolbarStandard.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Close the activity
                    onBackPressed();
                }
            });
        }
        AcctsFrom=new ArrayList<>();
        AcctsList=new ArrayList<>();
        ListAccts=new ArrayList<>();
        AcctNoList=new ArrayList<>();
        AccNamesList=new ArrayList<>();
        AccNameListFrom=new ArrayList<>();

        // PhoneSTR is assigned here and then overwritten by the credential built three lines
        // below.
        PhoneSTR= GlobalSettings.getPhone();
        SaccoidSTR= GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR= GlobalSettings.getGLURL();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String vc=prefs.getString("VCode", "");
        // Joins phone, the stored "VCode" preference (empty string if absent), PIN and sacco id
        // with colons, and passes that together with the phone to
        // CheckEncryption.generatePassword.
        PhoneSTR= CheckEncryption.generatePassword(GlobalSettings.getPhone()+ ":"+vc+":"+ GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID(),GlobalSettings.getPhone());

        AccToSPN=(Spinner)findViewById(R.id.LoanNoET);
        AccFromSPN=(Spinner)findViewById(R.id.AccFromLoan);

        AmountET=(EditText)findViewById(R.id.AmtET);

        TransferBT=(Button)findViewById(R.id.transferBT);
        TransferBT.setOnClickListener(this);

        //check for Internet connection
        InternetConnStatus inConn = new InternetConnStatus(this);
        conn = inConn.Connecting();

        // Both tasks start together and nothing orders their completion, so either spinner may be
        // filled first. Without a connection the alert's OK button finishes the activity.
        if(conn){
            try {
                new getLoans().execute(PhoneSTR,SaccoidSTR);
                //Get Accounts of the Member from WSS
                new getMemberaccount().execute(PhoneSTR,SaccoidSTR);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }else{
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Builds a reference as the sacco id followed by a 14-digit timestamp down to the second. Two
     * calls within the same second give the same value.
     */
    public String generateRefno(){
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        final String currentdateandtime = simpledateformat.format(calander.getTime());

        return SaccoidSTR + currentdateandtime;
    }


    /**
     * Each entry from the accounts service is "number:::name". The entry "A1:::Savings" becomes
     * row {"A1","Savings"} and the display text "A1: Savings". A row replaces its preallocated
     * two-slot array, so an entry without ":::" yields a single element, and indexing [1] throws
     * into the caller's catch.
     */
    private void SplitItemsAccounts(){
        AccountArrFrom=new String[AcctsFrom.size()][2];

        for(int j=0;j<AcctsFrom.size();j++){

            AccountArrFrom[j]=AcctsFrom.get(j).split(":::");
            // ::: separated data: acctNumber and acctName
            AccNameListFrom.add(AccountArrFrom[j][0]+": "+AccountArrFrom[j][1]);
        }
        //get the Accounts...for the SPinner
        setAccFromDataMemberAccount(AccNameListFrom);
    }

    /**
     * Must run on the main thread before the task starts, because it reads the EditText. Parameter
     * order is phone, source account, loan number, amount, and TransferrASync reads them by these
     * indexes. Input like "abc" makes parseDouble throw, and the confirm handler turns that into
     * "Enter a valid amount". Input "500" is sent as "500.0".
     */
    public ArrayList<String> setRQParams(){
        ArrayList<String> params = new ArrayList<String>();

        AmountSTR = Double.parseDouble(AmountET.getText().toString());
        LoanNumberTo = SelectedACCNoTOSTR.trim();

        params.add(PhoneSTR);
        params.add(SelectedACCNoFromSTR);
        params.add(LoanNumberTo);
        params.add(String.valueOf(AmountSTR));

        return params;
    }

    //SHOW ALERT
    public void Alert(String TITLE, String MESSAGE){
        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(TITLE);
            alertDialog.setMessage(MESSAGE);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {

                    dialog.dismiss();
                    finish();

                    return;

                } });
            alertDialog.show(); }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }


    /**
     * Checks run in a fixed order (source account, then amount, then loan), so only the first
     * missing item is reported. Only the empty amount is checked here; whether it parses is
     * checked later, in setRQParams inside the confirm handler.
     */
    @Override
    public void onClick(View v) {
        if(SelectedACCNoFromSTR ==null || SelectedACCNoFromSTR.equals("")){
            Toast.makeText(this,"Account from cannot be empty",Toast.LENGTH_LONG ).show();
        }else {
            if ((AmountET.getText().toString()) == null || (AmountET.getText().toString()).equals("")) {
                AmountET.setError(getString(R.string.error_empty));

            } else {
                if(SelectedACCNoTOSTR==null || SelectedACCNoTOSTR.equals("")){
                Toast.makeText(this,"You have not selected loan",Toast.LENGTH_LONG ).show();
                }else{


                    try {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                        dialog.setMessage("Please Confirm Request");
                        dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if(conn){
                                        // setRQParams runs here, so a parse failure is caught
                                        // below before any task starts.
                                        new TransferrASync().execute(setRQParams());
                                    }else{
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }

                                }catch(Exception ex){
                                    AmountET.setError("Enter a valid amount");
                                }

                            }

                        });

                        // Cancel does nothing beyond the dialog closing itself, which leaves the
                        // form as it was.
                        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });

                        dialog.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Works like SplitItemsAccounts but for loans ("loanNumber:::loanName"). AcctsList is never
     * cleared, so each call re-splits everything appended so far and adds it to AccNamesList
     * again.
     */
    private void SplitItems(){
        AccountsArr=new String[AcctsList.size()][2];

        for(int j=0;j<AcctsList.size();j++){

            AccountsArr[j]=AcctsList.get(j).split(":::");
            // ::: separated data: loanNumber and loanName
            AccNamesList.add(AccountsArr[j][0]+": "+AccountsArr[j][1]);
        }
        //get the Accounts...for the SPinner
        setAccFromData(AccNamesList);
    }

    /**
     * Attaches the account list and a listener that splits the shown text on ":". "A1: Savings"
     * gives the number "A1" and the name " Savings" with its leading space. The number keeps no
     * spaces, and the name only appears in messages.
     */
    public void setAccFromDataMemberAccount(List<String> accFromARR){

        // Set FROM Spinner Adapter
        ArrayAdapter<String>AccountDataAdapterSetup=new ArrayAdapter<String>(this,R.layout.spinner_items,accFromARR);
        AccountDataAdapterSetup.setDropDownViewResource(R.layout.spinner_item);
        AccFromSPN.setAdapter(AccountDataAdapterSetup);
        //on selection
        AccFromSPN.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        String getitem = AccFromSPN.getSelectedItem().toString();
                        String[] splitaccs = getitem.split(":");
                        SelectedACCNoFromSTR =splitaccs[0];
                        SelectedNameFromSTR=splitaccs[1];

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                });
    }

    /**
     * Same as setAccFromDataMemberAccount but for the loan spinner. onClick checks
     * SelectedACCNoTOSTR, and setRQParams trims it before sending.
     */
    public void setAccFromData(List<String> accFromARR){

        // Set loan Spinner Adapter
        ArrayAdapter<String>AccountDataAdapterSetup=new ArrayAdapter<String>(this,R.layout.spinner_items,accFromARR);
        AccountDataAdapterSetup.setDropDownViewResource(R.layout.spinner_item);
        AccToSPN.setAdapter(AccountDataAdapterSetup);
        //on selection
        AccToSPN.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        String getitem = AccToSPN.getSelectedItem().toString();
                        String[] splitaccs = getitem.split(":");
                        SelectedACCNoTOSTR =splitaccs[0];
                        SelectedACCNameToSTR=splitaccs[1];

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                });
    }


    /**
     * Fetches the member's current loans. Any transport or parsing error yields null, which
     * onPostExecute meets in its catch block.
     */
    private class getLoans extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog progress = new ProgressDialog(LoanRepayment.this);

        @Override
        protected void onPreExecute() {

        }
        @Override
        protected SoapObject doInBackground(String... strings) {


            try {

                //Create request
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,  SURE_METHOD_LOANNO);

                //Set input parameters
                request.addProperty("phone", strings[0]);
                request.addProperty("saccoID", strings[1]);
                //Create envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag makes ksoap2 serialise the request in the form .NET SOAP
                // services expect.
                envelope.dotNet = true;
                //Set output SOAP object
                envelope.setOutputSoapObject(request);

                //Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                try {
                    //Invole web service
                    androidHttpTransport.call(SURE_SOAP_ACTION_LOANNO, envelope);
                    //Get result
                    return (SoapObject) envelope.getResponse();
                } catch (Exception e) {
                    return null;
                }

            }catch(Exception err){
                return null;
            }

        }

        /**
         * Runs on the main thread, so it can touch the spinner through SplitItems.
         */
        protected void onPostExecute(SoapObject result) {

            try {

                // skip when the service reports INSUFFICIENT or returns no loans
                if (result.getPropertyCount() > 0 && !result.getProperty(0).toString().equals("INSUFFICIENT")
                        && !result.getProperty(0).toString().equals("anyType{}")) {

                    for (int j = 0; j < result.getPropertyCount(); j++) {

                        AcctsList.add(result.getProperty(j).toString());


                    }

                    SplitItems();

                }

            }catch (Exception e){
                // A null result or bad entry lands here. Exceptions with no message are only
                // logged; others show a toast without their text.
                if(e.getMessage()==null){

                    e.printStackTrace();

                }else{
                    Toast.makeText(LoanRepayment.this, "Unable to get Accounts....: ", Toast.LENGTH_LONG).show();
                }

            }
        } //*** end of onPostExecute
    }//***end of getLoans

    /**
     * Sends the repayment and returns the service's status string, or null on a fault or
     * exception. In the exception case the message is kept in error for the alert.
     */
    private class TransferrASync extends AsyncTask<ArrayList<String>, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(LoanRepayment.this);
        private String error;


        protected void onPreExecute() {
            dialog.setMessage("Sending request...");
            dialog.show();
        }

        protected String doInBackground(ArrayList<String>... params) {


            try {

                //Create request
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);

                //Set input parameters
                request.addProperty("phone", params[0].get(0));
                // The sacco id comes from the field rather than the parameter list, which carries
                // only four values.
                request.addProperty("saccoID", SaccoidSTR);
                request.addProperty("accFROM", params[0].get(1));
                request.addProperty("loanNo", params[0].get(2));
                request.addProperty("amount", params[0].get(3));

                Log.d("saccoID", SaccoidSTR);
                Log.d("accFROM", params[0].get(1));
                Log.d("accTO", params[0].get(2));
                Log.d("amount", params[0].get(3));
                //Create envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                //Set output SOAP object
                envelope.setOutputSoapObject(request);

                //Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);

                //Invole web service
                androidHttpTransport.call(SURE_SOAP_ACTION_TRANSFER, envelope);
                //Get result
                if (!(envelope.bodyIn instanceof SoapFault)) {

                    SoapObject result = (SoapObject) envelope.bodyIn;

                    // The status is the last property of the response body, trimmed, so any
                    // earlier properties are ignored.
                    return String.valueOf(result.getProperty(result.getPropertyCount() - 1)).trim();
                }

            }catch(Exception err){

                error = err.getMessage();

            }

            // A SoapFault body skips the return above and reaches here with error still null, so
            // the alert falls back to "Could not connect to the server".
            return null;
        }

        /**
         * Compares the reply case-insensitively. "TRUE" means accepted, "ACC2INEXISTENT" an
         * unknown loan, and "INSUFFICIENT" a lack of funds. Any other non-null reply is reported
         * as a zero outstanding balance.
         */
        protected void onPostExecute(String result) {

            // if something went wrong, result will be null, so need to check
            if (dialog.isShowing()) {
                dialog.dismiss();

            }
            try {
                if (result != null) {
                    if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                        String sms = "Dear Customer, request to Repay Loan Amount KSH " + AmountSTR + " from " + SelectedNameFromSTR + " to " + SelectedACCNameToSTR + " has been received and is being processed.You will receive an SMS Confirmation shortly. Thank you for using CloudPESA.";
                        Alert("SENT", sms);

                        // The amount is cleared only for the three recognised replies, although
                        // the alert's OK finishes the activity in every case anyway.
                        AmountET.getText().clear();
                    }else if (result.toLowerCase().trim().equalsIgnoreCase("ACC2INEXISTENT")) {
                        String sms = "Dear Customer, request to Repay Loan Amount KSH " + AmountSTR + " from " + SelectedNameFromSTR + " to " + SelectedACCNameToSTR + " has failed because Loan number does not exist. Thank you for using CloudPESA.";
                        Alert("SENT", sms);

                        AmountET.getText().clear();
                    } else if (result.toLowerCase().trim().equalsIgnoreCase("INSUFFICIENT")) {
                        String sms = "Dear Customer, request to Repay Loan Amount KSH " + AmountSTR + " from " + SelectedNameFromSTR + " to " + SelectedACCNameToSTR + " has failed because You have insufficient funds in your savings Account to use this service. Thank you for using CloudPESA.";
                        Alert("SENT", sms);

                        AmountET.getText().clear();
                    }else{
                        Alert("Failed", "Your request has failed because outstanding balance is 0");
                    }

                } else {
                    Alert("Failed", error != null ? error : "Could not connect to the server");
                }

            } catch (Exception ex) {
                //display error
                Alert("Failed", ex.getMessage());
                Log.d("Error.....",ex.getMessage());
                ex.printStackTrace();
            }


        }
    }

    //Get Account Data From WSS
    private class getMemberaccount extends AsyncTask< String, Void,SoapObject> {
        private final ProgressDialog progress = new ProgressDialog(LoanRepayment.this);

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected SoapObject doInBackground(String... strings) {

            try{

                //Create request
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,  SURE_METHOD_ACCTS);

                //Set input parameters
                request.addProperty("phone", strings[0]);
                request.addProperty("saccoID", strings[1]);

                //Create envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                //Set output SOAP object
                envelope.setOutputSoapObject(request);

                //Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);

                try{
                    //Invole web service
                    androidHttpTransport.call(SURE_SOAP_ACTION_ACCTS, envelope);
                    //Get result
                    return  (SoapObject) envelope.getResponse();

                }catch (Exception e){

                    e.printStackTrace();
                    return null;
                }
            }catch (Exception ex){
                //display error
                return null;
            }


        }

        /**
         * A null result throws on getPropertyCount and is handled in the catch like getLoans, but
         * this toast also includes the exception message.
         */
        protected void onPostExecute(SoapObject result) {
            try{
                // With zero properties nothing is added, and the source spinner keeps no adapter,
                // so onClick reports "Account from cannot be empty".
                if(result.getPropertyCount() > 0){

                    for(int i=0;i< result.getPropertyCount();i++){
                        AcctsFrom.add(result.getProperty(i).toString()) ;
                    }
                    //Split The Items...
                    SplitItemsAccounts();
                }


            }catch(Exception err){


                if(err.getMessage()==null){

                    err.printStackTrace();

                }else{
                    Toast.makeText(LoanRepayment.this, "Unable to get Accounts....: "+err.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

        }
    }


}
