/*
 * Shows the member's current loans: onCreate builds an encoded credential from stored settings
 * and, when online, starts a background task that calls the CurrentLoans SOAP operation. The
 * result comes back on the main thread, where status words become an alert and any other rows are
 * stored in balLST. SplitACC then cuts each row on ":::" into parallel description and amount
 * lists, and ShowB turns those into list rows. Each alert's Close button leaves for LoansActivity.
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

public class MyLoansActivity extends AppCompatActivity {

    TextView descrTV, balanTV, amountTV;
    private AccBalanceAdp adapter;
    /**
     * balLST holds raw service rows; accDescrSTR and BalanceLST hold fields 1 and 2 of the row at
     * the same index.
     */
    private List<String> accDescrSTR, accNoSTR, balLST, BalanceLST;
    CardView balCDV;
    private ListView accLV;
    private String[][] balArray;
    private boolean conn = false;
    //SOAP
    private static String SURE_SOAP_ADDR;
    /**
     * The SOAP action is the namespace followed by the method name.
     */
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/CurrentLoans";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_LOANS = "CurrentLoans";
    private String phoneSTR = null, saccoIDSTR = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_loans);

        balLST = new ArrayList<>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("My loans");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {onBackPressed();}
            });
        }

        balCDV = (CardView) findViewById(R.id.card_view_bals);

        // This plain phone value is replaced below by the encoded credential before the request is
        // sent.
        phoneSTR = GlobalSettings.getPhone();
        saccoIDSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to an empty string when no VCode has been stored.
        String key = preferences.getString("VCode","");

        // The "phone" sent to the service is an encoded credential string
        phoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone()+":"+key+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID(), GlobalSettings.getPhone());

        descrTV = (TextView) findViewById(R.id.accNameTV);
        balanTV = (TextView) findViewById(R.id.accNameLabelTV);
        amountTV = (TextView) findViewById(R.id.amountTV);

        InternetConnStatus cn = new InternetConnStatus(this);

        // Without a connection only the alert appears; no request is made and the balance card
        // stays hidden.
        if (!cn.Connecting()) {

            Alert("NO CONNECTION", "No internet connection");

        } else {
            conn = true;

            try {
                // Argument order matters: doInBackground reads the phone from arg0[0] and the
                // sacco ID from arg0[1].
                new getLoans().execute(phoneSTR, saccoIDSTR);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        // These lists are created after the task starts but still in time, because onPostExecute
        // runs on the main thread and cannot run before onCreate returns.
        accDescrSTR = new ArrayList<>();
        accNoSTR = new ArrayList<>();
        BalanceLST = new ArrayList<>();

    }

    public void SplitACC() {
        try {

            // A first row without the ":::" separator counts as no data. An empty list or a row
            // with fewer than three fields throws, and the catch says that no data was loaded.
            if (!balLST.get(0).contains(":::")) {
                Alert("No Data Found", "Could not load data");
            } else {
                // Each inner array is replaced by the split result, so a row with more than three
                // fields still works and the extra fields are ignored.
                balArray = new String[balLST.size()][3];

                for (int x = 0; x < balLST.size(); x++) {
                    balArray[x] = balLST.get(x).split(":::");

                    // Field 0 is skipped; for a row "L01:::School Loan:::15000" this adds "School
                    // Loan" and then "15000".
                    accDescrSTR.add(balArray[x][1]);

                    BalanceLST.add(balArray[x][2]);

                }

                // Rows are shown only after every row has been parsed; one bad row jumps to the
                // catch and nothing is listed.
                ShowB();


            }

        } catch (Exception e) {
            Alert("No Data Found", "Could not load data");
        }
    }


    public void ShowB() {

        // The card stays hidden when there are no rows.
        if (!balLST.isEmpty()) {
            balCDV.setVisibility(View.VISIBLE);
        }

        accLV = (ListView) findViewById(R.id.ballist);

        ArrayList<AccBalancesMD> accList = new ArrayList<>();


        // The row count comes from balLST, so the two parsed lists must have one entry per raw
        // row.
        for (int a = 0; a < balLST.size(); a++) {
            // The amount is shown as given, with a prefix, e.g. "KES 15000".
            AccBalancesMD accounts = new AccBalancesMD(accDescrSTR.get(a), "Balance:", "KES " + BalanceLST.get(a));

            accList.add(accounts);
        }

        adapter = new AccBalanceAdp(MyLoansActivity.this, accList);
        accLV.setAdapter(adapter);


    }

    private class getLoans extends AsyncTask<String, Void, SoapObject> {
        /**
         * The dialog is bound to this activity and is dismissed in onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(MyLoansActivity.this);

        protected void onPreExecute() {
            dialog.setMessage("Getting loans...");
            dialog.show();

        }


        /**
         * Runs off the main thread; any network, parse or cast failure returns null instead of
         * throwing.
         */
        protected SoapObject doInBackground(String... arg0) {
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANS);

                request.addProperty("phone", arg0[0].toString());
                request.addProperty("saccoID", arg0[1].toString());
                // The dotNet flag changes how the request is serialized.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // The dotNet flag changes how the request is serialized.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);

                androidHttpTransport.call(SURE_SOAP_ACTION, envelope);

                return (SoapObject) envelope.getResponse();

            } catch (Exception ex) {
                return null;
            }

        }

        protected void onPostExecute(SoapObject result) {

            // A null result means the call failed. A response with zero properties falls through
            // with no alert and no list.
            if (result == null) {
                Alert("FAILED", " An error occured while processing request, kindly retry later.");
            } else if (result.getPropertyCount() > 0) {
                // Only the first property is checked for a status word; otherwise every property
                // is treated as a data row.
                if (result.getProperty(0).toString().equalsIgnoreCase("REFEXISTS")) {
                    Alert("FAILED", "connect to the server.");
                } else if (result.getProperty(0).toString().equalsIgnoreCase("INSUFFICIENT")) {
                    Alert("FAILED", "You have insufficient funds to request for this service.");
                } else {
                    for (int i = 0; i < result.getPropertyCount(); i += 1) {
                        balLST.add(result.getProperty(i).toString());
                        Log.d("Result", result.getProperty(i).toString());
                    }
                    SplitACC();
                }
            }
            // Runs on every path, so the progress dialog closes even when an alert is shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    /**
     * Builds a non-cancelable dialog whose only button is Close.
     */
    public void Alert(String title, String msg) {
        try {
            AlertDialog alertbox = new AlertDialog.Builder(this).create();
            alertbox.setCancelable(false);

            alertbox.setTitle(title);

            alertbox.setMessage(msg);
            alertbox.setButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                    final Intent intent = new Intent(MyLoansActivity.this.getApplicationContext(), LoansActivity.class);
                    // CLEAR_TOP finishes any activities above an existing LoansActivity in the
                    // back stack, including this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            });
            alertbox.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
