/*
 * Lets a member move money between two of their own accounts through two SOAP calls to the
 * endpoint held in GlobalSettings. onCreate builds the phone credential and, if a connection is
 * found, starts getAccounts; its reply is split into "number: name" labels that fill both
 * spinners, whose listeners store the chosen numbers and names in fields. A button click checks
 * those fields and asks for confirmation. Confirming builds the request list with
 * setRequestParameters and runs transFunds, which posts the transfer and shows the server's answer
 * in a dialog. The connection flag set once in onCreate is reused at confirm time.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
 * Implements the activity-level item and click listeners, but only onClick has a body; spinner
 * choices are handled by the listeners set in setAccFromData and setAccToData.
 */
public class FrontOfficeTransferBTNMyacc extends AppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/MemberAccounts";
    private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/FosaTransfer";
    /**
     * Not final because it is filled in onCreate from GlobalSettings; both background tasks post
     * to it, so it must be set before either task starts.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_METHOD_ACCTS = "MemberAccounts";
    private static final String SURE_METHOD_TRANSFER = "FosaTransfer";
    /**
     * AcctsList holds the raw server strings in reply order, and AccNamesList holds the matching
     * formatted labels that both spinners show.
     */
    List<String> AcctsList, AcctNoList, AccNamesList;
    String PhoneSTR="", SaccoidSTR="";
    private Spinner AccFromSPN, AccToSPN;
    private EditText AmountToET;
    /**
     * One row per account, each the ":::" split of the AcctsList entry at the same index.
     */
    private String[][] AccountsArr;
    private Button TransferBT;
    private boolean conn = false;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    /**
     * These stay empty until a spinner listener fires, and onClick treats an empty value as
     * "nothing selected".
     */
    String SelectedACCNoFromSTR="", SelectedNameFromSTR="", SelectedACCNoToSTR="", SelectedACCNameToSTR="";
    /**
     * Parsed at confirm time and read back by the result messages in transFunds.onPostExecute, so
     * those messages show the amount that was sent.
     */
    double AmountSTR=0.00;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_office_transfer_own);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Between my Accounts");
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

        PhoneSTR= GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        // Set here, before getAccounts is started below, because both tasks read this static
        // field.
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String Thiscode = prefs.getString("VCode", "");
        // The phone value sent to the server is whatever CheckEncryption.generatePassword returns
        // for phone, stored VCode, PIN and ID joined with ":", keyed by the phone. If no VCode is
        // stored, that part is an empty string.
        PhoneSTR= CheckEncryption.generatePassword(GlobalSettings.getPhone()+":"+Thiscode+":"+
                GlobalSettings.getPIN()+":"+ GlobalSettings.getSaccoID(), GlobalSettings.getPhone());

        // These lists must exist before getAccounts appends to them in onPostExecute.
        AcctsList = new ArrayList<String>();
        AcctNoList = new ArrayList<String>();
        AccNamesList = new ArrayList<String>();

        AccFromSPN = (Spinner) findViewById(R.id.accFromSPN);
        AccToSPN = (Spinner) findViewById(R.id.accToSPN);
        AmountToET = (EditText) findViewById(R.id.fundsAmtET);
        TransferBT = (Button) findViewById(R.id.transferBT);
        TransferBT.setOnClickListener(this);

        // Checked only once; the confirm handler reuses this value, so a connection lost or
        // regained later is not detected again.
        conn = new InternetConnStatus(FrontOfficeTransferBTNMyacc.this).Connecting();
        if(conn) {
            try {
                // The arguments are positional: doInBackground reads the phone credential at index
                // 0 and the ID at index 1.
                new getAccounts().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }
    }

    /**
     * Builds the ID followed by a yyyyMMddHHmmss timestamp, so two calls in the same second return
     * the same string.
     */
    public String generateRefno(){
        //Receipts datestamp
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String datein= simpledateformat.format(calander.getTime());
        return SaccoidSTR+datein;
    }

    /**
     * Both spinners get the same label list, so any account can be picked as source or
     * destination. The destination spinner is filled at the end by setAccToData.
     */
    public void setAccFromData(List<String> list){

        // this is the Adapter we created.
        ArrayAdapter<String> AccountFromAdapter = new ArrayAdapter<String>(FrontOfficeTransferBTNMyacc.this, R.layout.spinner_items, list);

        //layout to use when the list of choices appears
        AccountFromAdapter.setDropDownViewResource(R.layout.spinner_item);

        //let's set the adapter to our spinner
        AccFromSPN.setAdapter(AccountFromAdapter);

        AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //what has the user selected...
                String[] pp = AccFromSPN.getSelectedItem().toString().split(":");
                // Labels have the form "number: name", so splitting on ":" puts the number at
                // index 0 and the name, with its leading space, at index 1. A name that itself
                // contains ":" is cut at that point.
                SelectedACCNoFromSTR = pp[0];
                SelectedNameFromSTR = pp[1];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        setAccToData(list);

    }

    public void setAccToData(List<String> list){

        ArrayAdapter<String> AccountToAdapter = new ArrayAdapter<String>(FrontOfficeTransferBTNMyacc.this, R.layout.spinner_items, list);
        AccountToAdapter.setDropDownViewResource(R.layout.spinner_item);

        //let's set the adapter to our spinner
        AccToSPN.setAdapter(AccountToAdapter);

        AccToSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //what has the user selected...
                String[] pp = AccToSPN.getSelectedItem().toString().split(":");
                // This uses the same split as the source spinner. The destination name is kept
                // because the result messages show it rather than the number.
                SelectedACCNoToSTR = pp[0];
                SelectedACCNameToSTR = pp[1];

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void SplitItems(){
        // Sized from AcctsList before the loop; each row is then replaced by the split result, so
        // a row may hold more than two parts.
        AccountsArr= new String[AcctsList.size()][2];
        for(int u=0; u<AcctsList.size(); u++){
            // Each server entry must contain ":::" with at least two parts, or the AccNamesList line
            // throws on index 1. For example, "0123:::Savings" becomes the spinner label "0123: Savings".
            AccountsArr[u] = AcctsList.get(u).split(":::");
            AccNamesList.add(AccountsArr[u][0]+": "+AccountsArr[u][1] );
        }
        // AccNamesList is only appended to here and never cleared.
        setAccFromData(AccNamesList);
    }

    public ArrayList<String> setRequestParameters(){
        // A non-numeric amount throws here. The confirm handler catches it and asks for a valid
        // amount, so no request is sent. String.valueOf of the parsed double turns 1500
        // into "1500.0".
        AmountSTR = Double.parseDouble(AmountToET.getText().toString());

        ArrayList<String> Uploadlist = new ArrayList<String>();
        // 0. Phone number
        // 1. SACCO ID
        // 2. ACCOUNT FROM
        // 3. ACCOUNT TO
        // 4. AMOUNT
        Uploadlist.add(PhoneSTR);
        Uploadlist.add(SaccoidSTR);
        Uploadlist.add(SelectedACCNoFromSTR);
        Uploadlist.add(SelectedACCNoToSTR);
        Uploadlist.add(String.valueOf(AmountSTR));

        return Uploadlist;

    }

    /**
     * Shows a dialog that can't be cancelled, with a single OK button that closes it. Any
     * exception while building or showing it is only printed.
     */
    public void Alert(String title, String message){
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {
        // check for empty fields
        if((SelectedACCNoFromSTR != null && !SelectedACCNoFromSTR.equals(""))) {
            if ((SelectedACCNoToSTR != null && !SelectedACCNoToSTR.equals(""))) {
                if ((AmountToET.getText().toString() != null && !AmountToET.getText().toString().equals(""))) {

                    // Accounts are compared by number only, so picking the same entry in both
                    // spinners is stopped before any dialog opens.
                    if(SelectedACCNoFromSTR.equals(SelectedACCNoToSTR)){
                            Toast.makeText(FrontOfficeTransferBTNMyacc.this, "You cannot transfer funds to the same account, kindly select a different account, ", Toast.LENGTH_LONG).show();

                        } else {
                        //Alert
                        try {
                            AlertDialog.Builder a_builder = new AlertDialog.Builder(FrontOfficeTransferBTNMyacc.this);
                            a_builder.setMessage("Please Confirm Request");
                            a_builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (conn) {
                                            // setRequestParameters runs inside this try, so a
                                            // failed amount parse shows an error on the amount
                                            // field and transFunds never starts.
                                            new transFunds().execute(setRequestParameters());
                                        } else {
                                            Alert("INTERNET CONNECTION", "No Internet Connection");
                                        }
                                    } catch (Exception e) {
                                        AmountToET.setError("Enter a valid amount");
                                    }
                                }
                            });
                            a_builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            AlertDialog alert = a_builder.create();
                            alert.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AmountToET.setError(getString(R.string.error_empty));
                }

            } else {
                Toast.makeText(FrontOfficeTransferBTNMyacc.this, "Please enter destination Account", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(FrontOfficeTransferBTNMyacc.this, "Please select Account From", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the member's account list off the UI thread and hands it to SplitItems on the UI
     * thread.
     */
    private class getAccounts extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferBTNMyacc.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SoapObject doInBackground(String... arg0) {
            try {
                SoapObject requestSOAP = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);
                requestSOAP.addProperty("phone", arg0[0].toString());
                requestSOAP.addProperty("saccoID", arg0[1].toString());

                SoapSerializationEnvelope envelopSOAP = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag selects the serialization style that .NET SOAP services expect.
                envelopSOAP.dotNet = true;
                envelopSOAP.setOutputSoapObject(requestSOAP);

                HttpTransportSE transportSE = new HttpTransportSE(SURE_SOAP_ADDR);
                transportSE.call(SURE_SOAP_ACTION, envelopSOAP);
                // Any failure, including a reply that is not a SoapObject, is caught below and
                // returns null.
                return (SoapObject) envelopSOAP.getResponse();
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject result) {

            try {
                // Each property is one account string, for example "0123:::Savings". An empty
                // reply leaves both spinners empty. Any exception, including one from a null
                // result, is caught below: it is shown in a toast when it carries a message, and
                // only printed otherwise.
                if (result.getPropertyCount() > 0) {
                    for (int i = 0; i < result.getPropertyCount(); i++) {
                        AcctsList.add(result.getProperty(i).toString());
                    }
                    SplitItems();
                }
            } catch (Exception ex) {
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                } else {
                    Toast.makeText(FrontOfficeTransferBTNMyacc.this, "Unable to get Accounts....: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Posts the transfer and maps the server's status text to a result dialog, keeping a progress
     * dialog up while the call runs.
     */
    private class transFunds extends AsyncTask<ArrayList<String>, Void, String> {
        private final ProgressDialog dlgg = new ProgressDialog(FrontOfficeTransferBTNMyacc.this);
        /**
         * Set only on the failure paths of doInBackground and read in onPostExecute to explain a
         * null result.
         */
        private String error;

        @Override
        protected void onPreExecute() {
            dlgg.setMessage("Sending request...");
            dlgg.show();
        }

        @Override
        protected String doInBackground(ArrayList<String>... arg0) {
            String result_ = null;
            try {
                SoapObject requestSOAP = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_TRANSFER);

                // now add the parameters
                requestSOAP.addProperty("phone", arg0[0].get(0));
                // The ID is read from the field, not from index 1 of the list, though
                // setRequestParameters put the same SaccoidSTR value there.
                requestSOAP.addProperty("saccoID", SaccoidSTR);
                requestSOAP.addProperty("accFROM", arg0[0].get(2).toString().trim());
                requestSOAP.addProperty("accTO", arg0[0].get(3).toString().trim());
                requestSOAP.addProperty("amount", arg0[0].get(4).trim());

                SoapSerializationEnvelope envelopSOAP = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelopSOAP.dotNet = true;
                envelopSOAP.setOutputSoapObject(requestSOAP);

                HttpTransportSE transportSE = new HttpTransportSE(SURE_SOAP_ADDR);
                transportSE.call(SURE_SOAP_ACTION_TRANSFER, envelopSOAP);

                // On a SOAP fault, or any exception, result_ stays null, and onPostExecute shows
                // the "Failed" dialog with the fault or error text.
                if (!(envelopSOAP.bodyIn instanceof SoapFault)) {
                    SoapObject rspSoapOK = (SoapObject) envelopSOAP.bodyIn;
                    // The last property of the reply is taken as the status text that
                    // onPostExecute matches, such as "True" or "Insufficient".
                    result_ = String.valueOf(rspSoapOK.getProperty(rspSoapOK.getPropertyCount() - 1)).trim();// return result
                    return result_.trim();
                } else {
                    SoapFault err = (SoapFault) envelopSOAP.bodyIn;
                    error = err.faultstring;
                }
            } catch (Exception ex) {
                error = ex.getMessage();
            }
            return result_;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Dismissed on every outcome, before the result alert opens.
                if (dlgg.isShowing()) {
                    dlgg.dismiss();
                }

                // Matching ignores case and surrounding spaces, so "True", "TRUE" and " true " all
                // count as success. Any other non-null text gets the generic failure alert.
                if (result == null) {
                    // no response or a SOAP fault
                    Alert("Failed", error != null ? error : "Unable to reach the server,");
                } else if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                    // AmountSTR is a double, so an entered 1500 appears here as 1500.0. The
                    // destination is shown by name and the source by number.
                    String message = "Dear Customer, your request to transfer KES "+AmountSTR+" from Account "+SelectedACCNoFromSTR+
                            " to "+SelectedACCNameToSTR+" has been received and is being processed. You will receive an SMS confirmation shortly..Thank you for using CloudPESA.";

                    Alert("Completed", message);
                } else if (result.toLowerCase().trim().equalsIgnoreCase("INSUFFICIENT")) {
                    String message = "Dear Customer, your request to transfer KES "+AmountSTR+" from Account "+SelectedACCNoFromSTR+
                            " to "+SelectedACCNameToSTR+" has failed because you have insufficient funds. Thank you for using CloudPESA.";

                    Alert("Failed", message);
                } else {
                    Alert("Failed", "Unable to reach the server,");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
