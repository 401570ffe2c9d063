/*
 * Shows the member's loan guarantor list fetched from the LoanGuarantors SOAP operation. onCreate
 * reads identity data from GlobalSettings, derives the phone value to send, and starts the
 * getGuarantors task when a connection is available. The task's onPostExecute collects each
 * returned property as a text row, SplitValues splits each row into three fields, and Display puts
 * them in a ListView through LoansAdapter. Server problems and empty results go to Alert, which
 * sends the user back to MainActivity.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.custobjects.MiniStatementMD;
import com.pribezo.hazinasacco.madapter.LoansAdapter;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ContentLoansActivity extends AppCompatActivity {
    CardView minstmtCdv;

    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/LoanGuarantors";
    private static final String SURE_METHOD_GUARANTORS = "LoanGuarantors";
    /**
     * Static and set in onCreate from GlobalSettings; the background task reads it, so it must be
     * set before the task starts.
     */
    private static String SURE_SOAP_ADDR;

    private boolean internetStatus = false;
    String PhoneSTR = "";
    String SaccoidSTR = "";

    /**
     * miniStmtStr holds the raw ":::"-separated rows from the server; the other three lists are
     * rebuilt by SplitValues, one entry per row, at matching indexes.
     */
    private List<String> miniStmtStr, miniStmtAmounts, miniStmtDt, miniStmtDs;
    Calendar calander;
    SimpleDateFormat simpledateformat;

    private String[][] miniStmtArr;
    private ListView miniStmtListv;
    private LoansAdapter adapter;
    TextView lGUname,lGUano,lGUaamount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentloans);
        getWindow().setTitle("My loans");

        miniStmtStr = new ArrayList<String>();
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        //Retrieve Profile Attributes
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String verCode = pref.getString("VCode", "");
        // Replaces the raw phone with the generatePassword result of the colon-joined phone,
        // verification code, PIN and sacco ID; this derived value is sent as "phone".
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone() + ":" + verCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(), GlobalSettings.getPhone());
        lGUname= (TextView) findViewById(R.id.txtlguaName);
        lGUano= (TextView) findViewById(R.id.txtLguano);
        lGUaamount= (TextView) findViewById(R.id.txtlguaamount);


        // When there is no connection, no request is made and no message is shown; the list and
        // headers keep their layout defaults.
        internetStatus = new InternetConnStatus(ContentLoansActivity.this).Connecting();
        if (internetStatus) {
            try {
                new getGuarantors().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns the sacco ID followed by a 14-digit yyyyMMddHHmmss timestamp of the current time, so
     * two calls within the same second give the same value.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpledateformat.format(calander.getTime());
        return SaccoidSTR + date;
    }

    /**
     * Each row must have at least three ":::" fields; for example "A:::B:::C" adds "A", "B" and
     * "C" to the three lists. A row with fewer fields throws, and the caller's catch stops the
     * display.
     */
    public void SplitValues() {
        miniStmtDt = new ArrayList<String>();
        miniStmtDs = new ArrayList<String>();
        miniStmtAmounts = new ArrayList<String>();

        miniStmtArr = new String[miniStmtStr.size()][3];
        for (int i = 0; i < miniStmtStr.size(); i++) {
            miniStmtArr[i] = miniStmtStr.get(i).split(":::");
            miniStmtDt.add(miniStmtArr[i][0]);
            miniStmtDs.add(miniStmtArr[i][1]);
            miniStmtAmounts.add(miniStmtArr[i][2]);
        }
        Display();
    }

    /**
     * Sets the column headers only when rows exist, then builds one MiniStatementMD per row from
     * the three lists, which must already be filled by SplitValues.
     */
    public void Display() {
        if(!miniStmtStr.isEmpty()){
            lGUano.setText("LN NO");
            lGUname.setText("Name");
            lGUaamount.setText("AMOUNT");
        }
        miniStmtListv = (ListView) findViewById(R.id.lstLoanqurantor);

        ArrayList<MiniStatementMD> list = new ArrayList<MiniStatementMD>();
        for (int n = 0; n < miniStmtStr.size(); n++) {
            list.add(new MiniStatementMD(miniStmtDt.get(n), miniStmtDs.get(n), miniStmtAmounts.get(n)));
        }
        adapter = new LoansAdapter(this, list);
        miniStmtListv.setAdapter(adapter);
    }

    /**
     * The Close button dismisses the dialog and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
     * which clears the activities above an existing MainActivity.
     */
    public void Alert(String message) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(message);
            alertDialog.setButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches guarantors for the phone value and sacco ID passed as params [0] and [1], showing a
     * progress dialog while the call runs.
     */
    private class getGuarantors extends AsyncTask<String, Void, SoapObject> {

        private final ProgressDialog dialog = new ProgressDialog(ContentLoansActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Loading,Please wait...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            SoapObject soapobject;
            try {
                SoapObject soapobj = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_GUARANTORS);
                soapobj.addProperty("phone", params[0].toString());
                soapobj.addProperty("saccoID", params[1].toString());

                Log.d("MINsaccoID", params[1].toString());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(soapobj);

                new HttpTransportSE(SURE_SOAP_ADDR).call(SURE_SOAP_ACTION, envelope);
                // getResponse returns the body's result element; any transport, parsing or cast
                // failure is turned into null.
                soapobject = (SoapObject) envelope.getResponse();
            } catch (Exception exception) {
                soapobject = null;
            }
            return soapobject;
        }

        @Override
        protected void onPostExecute(SoapObject soapobject) {
            if (soapobject == null) {
                Alert("Sorry,an error occured while connecting to the server.");
            }
            try {
                Log.d("ANSWER", soapobject.toString());
                // An "INSUFFICIENT" first property means a balance alert, "anyType{}" means no
                // data, any other non-empty result fills the list, and zero properties gives a
                // connection alert.
                if (soapobject.getPropertyCount() > 0 && soapobject.getProperty(0).toString().equals("INSUFFICIENT")) {
                    Alert("You have insufficient balance to use this service.");
                } else if (soapobject.getPropertyCount() > 0) {
                    // ksoap2 prints an empty complex element as "anyType{}", so a first property
                    // printing that way is treated as no records.
                    if (!soapobject.getProperty(0).toString().equals("anyType{}")) {

                        for (int n = 0; n < soapobject.getPropertyCount(); n++) {
                            // Rows are appended to the list created in onCreate, which is never
                            // cleared, so each result adds to what is already there.
                            miniStmtStr.add(soapobject.getProperty(n).toString());
                        }
                        SplitValues();
                    } else {
                        Alert("No transactions Found.");
                    }
                } else {
                    Alert("Could not connect to the server");
                }
            } catch (Exception e) {
            }

            // Runs after every branch, including the caught exceptions, so the progress dialog
            // does not stay on screen.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }

}
