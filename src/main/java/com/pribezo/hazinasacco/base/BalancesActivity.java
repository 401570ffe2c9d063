/*
 * Fetches the member's account balances from a SOAP service and shows them as a list of cards.
 * onCreate reads the phone, sacco ID and service URL from GlobalSettings, builds an encoded
 * credential from them, checks connectivity and starts the getBals task. When the task returns on
 * the UI thread, each response property is stored in balLST. SplitACC then splits each entry on
 * ":::" into a description and an amount, and ShowB turns those into AccBalancesMD rows for the
 * adapter. Every error path goes through Alert, whose Close button ends the activity.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.custobjects.AccBalancesMD;
import com.pribezo.hazinasacco.madapter.AccBalanceAdp;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BalancesActivity extends AppCompatActivity {
    TextView balanTV, descrTV, amountTV;
    CardView balCDV;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * Not final: onCreate fills it from GlobalSettings before the task reads it, and it is shared
     * by all instances.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final String SURE_METHOD_BALANCE = "Balance";
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/Balance";

    private boolean conn = false;
    private String phoneSTR = null;
    private String saccoIDSTR = null;

    /**
     * accDescrSTR and BalanceLST are filled in step with balLST, so index k in each refers to the
     * same account.
     */
    private List<String> balLST, accDescrSTR, accNoSTR, BalanceLST;
    private ListView accLV;
    private AccBalanceAdp adapter;
    private String[][] balArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balances);
        balLST = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Balances");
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

        //Get items
        this.balCDV = (CardView) findViewById(R.id.card_view_bals);

        phoneSTR = GlobalSettings.getPhone();
        saccoIDSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        String pcode = PreferenceManager.getDefaultSharedPreferences(BalancesActivity.this).getString("VCode", "");
        String processString = GlobalSettings.getPhone() + ":"
                + pcode + ":" + GlobalSettings.getPIN() + ":"
                + GlobalSettings.getSaccoID();
        // phoneSTR is replaced by the value generated from phone, stored VCode, PIN and sacco ID,
        // and that value is what gets sent as the "phone" SOAP property.
        phoneSTR = CheckEncryption.generatePassword(processString,
                GlobalSettings.getPhone());
        descrTV = (TextView) findViewById(R.id.accNameTV);
        balanTV = (TextView) findViewById(R.id.accNameLabelTV);
        amountTV = (TextView) findViewById(R.id.amountTV);

        // The task only starts when a connection is reported; otherwise the alert closes the
        // screen.
        conn = new InternetConnStatus(BalancesActivity.this).Connecting();

        if (conn) {
            try {
                new getBals().execute(phoneSTR, saccoIDSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }

        // These lists are created after the task is started. They still exist before they are
        // used, because onPostExecute runs on the UI thread only after onCreate has returned.
        accDescrSTR = new ArrayList<>();
        accNoSTR = new ArrayList<>();
        BalanceLST = new ArrayList<>();
    }

    //Seperate the delivered data
    public void SplitACC() {
        try {
            // A first entry without the ":::" separator is treated as "no data".
            if (!balLST.get(0).contains(":::")) {
                Alert("No Data Found", "Could not load data");
            } else {
                // Each row is then replaced by the split result, so a row's length is the number
                // of ":::" parts. Only parts 0 and 1 are read.
                balArray = new String[balLST.size()][2];
                for (int k = 0; k < balLST.size(); k++) {
                    // Example: "Savings:::1500.00" gives description "Savings" and balance
                    // "1500.00".
                    balArray[k] = (balLST.get(k)).split(":::");
                    accDescrSTR.add(balArray[k][0]);
                    BalanceLST.add(balArray[k][1]);
                }
            }

            // Runs after the "no data" alert too. An index error from the still-empty lists is
            // swallowed by the catch below.
            ShowB();
        } catch (Exception err) {
        }
    }

    public void ShowB() {

        // The card holding the list stays hidden unless at least one entry arrived.
        if (!balLST.isEmpty()) {
            balCDV.setVisibility(View.VISIBLE);
        }
        accLV = (ListView) findViewById(R.id.ballist);
        ArrayList<AccBalancesMD> bal = new ArrayList<>();
        for (int k = 0; k < balLST.size(); k++) {
            // Example: balance "1500.00" is displayed as "KES. 1500.00" beside the label
            // "Balance:".
            bal.add(new AccBalancesMD(accDescrSTR.get(k), "Balance:", "KES. " + BalanceLST.get(k)));
        }

        adapter = new AccBalanceAdp(BalancesActivity.this, bal);

        accLV.setAdapter(adapter);
    }

    //Balance enquire task
    private class getBals extends AsyncTask<String, Void, SoapObject> {

        /**
         * Each task instance owns its own dialog, so the onPostExecute of that same task must
         * dismiss it.
         */
        private final ProgressDialog dialog = new ProgressDialog(BalancesActivity.this);

        @Override
        protected void onPreExecute() {
            //Show the progress disk
            this.dialog.setMessage("Getting Balances...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            try {
                SoapObject Request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_BALANCE);

                Request.addProperty("phone", params[0].toString());

                Request.addProperty("saccoID", params[1].toString());

                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Tells ksoap2 to format the envelope the way a .NET web service expects.
                sse.dotNet = true;
                sse.setOutputSoapObject(Request);

                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);
                transport.call(SURE_SOAP_ACTION, sse);
                // A response body that is not a SoapObject throws here, and that is also reported
                // as null.
                return (SoapObject) sse.getResponse();
            } catch (Exception e) {
                // null signals any failure (network, fault or cast) to onPostExecute, which shows
                // the generic error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            if (result == null) {
                Alert("FAILED", " An error occured while processing request, kindly retry later.");
            } else {
                if (result.getPropertyCount() > 0) {
                    // Only the first property is checked for status words. For REFEXISTS nothing
                    // is added and no alert is shown, so the screen stays empty.
                    if (result.getProperty(0).toString().equalsIgnoreCase("REFEXISTS")) {
                        // Nothing is shown for an existing reference
                    } else if (result.getProperty(0).toString().equalsIgnoreCase("INSUFFICIENT")) {
                        Alert("FAILED", "You have insufficient funds to request for this service.");
                    } else {

                        // Every property, including the first, is treated as a
                        // "description:::amount" balance entry.
                        for (int n = 0; n < result.getPropertyCount(); n++) {
                            balLST.add(result.getProperty(n).toString());
                            Log.d("Result", result.getProperty(n).toString());
                        }

                        SplitACC();
                    }
                } else {
                    Alert("FAILED", "Could not connect to the server.");
                }
            }
            // Reached on every branch, so the progress dialog closes whether the request succeeded
            // or failed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    public void Alert(String title, String message) {
        try {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            // Non-cancelable, so the user can only leave through Close. Close also finishes the
            // activity, which means every alert ends this screen.
            alert.setCancelable(false);
            alert.setTitle(title);
            alert.setMessage(message);
            alert.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //Go back
                    BalancesActivity.this.finish();
                }
            });
            alert.show();
        } catch (Exception ex) {
            // A failure to build or show the dialog is only logged, leaving the activity open.
            ex.printStackTrace();
        }
    }
}
