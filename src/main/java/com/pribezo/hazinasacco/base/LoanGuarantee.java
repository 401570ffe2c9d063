/*
 * Shows the loans a member has guaranteed: a SOAP call sends the phone value from CheckEncryption
 * and the sacco id, and each ":::"-separated row in the response is split into three columns and
 * shown in a list through LoansAdapter. The flow runs onCreate, then the background task, then
 * onPostExecute, which calls SplitValues, which calls Display. The error and empty cases go
 * through Alert, whose Close button returns to LoansActivity. Rows gather in miniStmtStr, which is
 * shared by these steps.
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

public class LoanGuarantee extends AppCompatActivity {

    //---------WSS------
    private static String SURE_SOAP_ADDR;
    private static final String SURE_METHOD_LOANS_GUARANTEED = "LoansGuaranteed";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION_LOANS_GUARANTEED = SURE_WSDL_NAMESPACE + SURE_METHOD_LOANS_GUARANTEED;
    String[] accSArray, array;
    private boolean internetStatus = false;
    String PhoneSTR = "", SaccoidSTR = "";
    Calendar calander;
    SimpleDateFormat simpledateformat;
    private LoansAdapter adapter;
    private ListView lstloangurantor,lstloangurantee,lstmyoans;
    /**
     * miniStmtStr holds the raw rows; the other three lists are parallel columns rebuilt from it,
     * index for index.
     */
    private List<String> miniStmtStr, miniStmtAmounts, miniStmtDs, miniStmtDt;
    private String[][] miniStmtArr;
    TextView lGUaamount,lGUname,lGUano;
    CardView minstmtCdv;
    int clickcount = 0, rotationAngle = 0;
    String rslt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);setContentView(R.layout.activity_loan_guarantor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Loan Guaranteed");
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
        miniStmtStr = new ArrayList<String>();
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        //------DATA ENCRYPTION-----
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String VCode = prefs.getString("VCode", "");
        String PassStr = GlobalSettings.getPhone() + ":" + VCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        // The value from generatePassword replaces the plain phone and is what the request sends
        // as "phone".
        PhoneSTR = CheckEncryption.generatePassword(PassStr, GlobalSettings.getPhone());

        //---------------------

        lGUname = (TextView) findViewById(R.id.txtlguaName);
        lGUano = (TextView) findViewById(R.id.txtLguano);
        lGUaamount = (TextView) findViewById(R.id.txtlguaamount);
        // With no connection, no request is made and no message is shown; the screen keeps its
        // layout text.
        internetStatus = new InternetConnStatus(this).Connecting();
        if (internetStatus) {
            try {
                new getLoansGuaranteed().execute(PhoneSTR, SaccoidSTR);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }
    /**
     * Appends a 14-digit yyyyMMddHHmmss timestamp of the current time to the sacco id.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat= new SimpleDateFormat("yyyyMMddHHmmss");
        String s = simpledateformat.format(calander.getTime());
        return SaccoidSTR + s;
    }

    /**
     * Rebuilds the three column lists from every row in miniStmtStr; that list is not cleared
     * here, so rows from an earlier response would be split again.
     */
    public void SplitValues() {
        miniStmtDt = new ArrayList<String>();
        miniStmtDs = new ArrayList<String>();
        miniStmtAmounts = new ArrayList<String>();

        if (miniStmtStr.size() < 1) {
            // This Alert's Close button leaves for LoansActivity, so an empty result does not stay
            // on this screen.
            Alert("No Data Found");
        } else {
            miniStmtArr = new String[miniStmtStr.size()][3];
            for (int d = 0; d < miniStmtStr.size(); d++) {
                // Each row needs at least three ":::" fields; a shorter one throws
                // ArrayIndexOutOfBoundsException, which the caller turns into the fetch-failure
                // alert.
                miniStmtArr[d] = miniStmtStr.get(d).split(":::");
                miniStmtDt.add(miniStmtArr[d][0]);
                miniStmtDs.add(miniStmtArr[d][1]);
                miniStmtAmounts.add(miniStmtArr[d][2]);
            }
            Display();
        }
    }

    public void Display() {
        // The headers are set only when there are rows, so an empty list keeps the layout's header
        // text.
        if(!miniStmtStr.isEmpty()){
            lGUano.setText("LN NO");
            lGUname.setText("Name");
            lGUaamount.setText("AMOUNT");
        }
        lstloangurantor=(ListView) findViewById(R.id.lstLoanqurantor);

        final ArrayList<MiniStatementMD> list = new ArrayList<MiniStatementMD>();

        for (int g = 0; g < miniStmtStr.size(); g++) {
            list.add(new MiniStatementMD(miniStmtDt.get(g), miniStmtDs.get(g), miniStmtAmounts.get(g)));
        }
        // Each MiniStatementMD takes column 0, 1 and 2 of one row, under the headers "LN NO",
        // "Name" and "AMOUNT".
        adapter = new LoansAdapter(this, list);

        lstloangurantor.setAdapter(adapter);
    }

    //----ALERT USER OF ACTIVITY STATUS----
    public void Alert(String message) {

        try {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), LoansActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //-----------------MINI STATEMENT-----------------
    private class getLoansGuaranteed extends AsyncTask<String, Void, SoapObject> {

        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute, whatever path the
         * response takes.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoanGuarantee.this);
        private String error;


        @Override
        protected void onPreExecute() {

            dialog.setMessage("Loading,Please wait...");
            dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOANS_GUARANTEED);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);
                Log.d("MINsaccoID",params[1]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_LOANS_GUARANTEED, envelope);
                return (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                // Kept so that onPostExecute can show the exception's message instead of the
                // generic text.
                error = e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            if (result == null) {
                // After this alert, the calls on the null result below throw, and the outer catch
                // sends control on to the dialog dismissal.
                Alert(error != null ? error : "Sorry,an error occured while connecting to the server.");
            }
            try {
                Log.d("ANSWER", result.toString());
                // The server marks a low balance with the single value "INSUFFICIENT" as the first
                // property.
                if (result.getPropertyCount() > 0 && result.getProperty(0).toString().equals("INSUFFICIENT")) {
                    Alert("You have insufficient balance to use this service.");
                } else {
                    try {
                        if (result.getPropertyCount() > 0) {
                            // "anyType{}" is ksoap2's string form of an empty element; in that
                            // case nothing is listed and no alert is shown.
                            if (!result.getProperty(0).toString().equals("anyType{}")) {
                                for (int y = 0; y < result.getPropertyCount(); y++) {
                                    miniStmtStr.add(result.getProperty(y).toString());
                                    rslt=result.getProperty(y).toString();
                                }
                                try {
                                    SplitValues();
                                } catch (Exception ex) {
                                    Alert("Failed to fetch guarantor information ,please try again later !");
                                }
                            }
                        } else {
                            // A response with no properties at all is reported as a connection
                            // failure.
                            Alert("Could not connect to the server");
                        }
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception class_cast) {
            }

            // The outer catch ensures this is reached even when handling the response throws, so
            // the progress dialog does not stay on screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


}
