/*
 * Shows the member's mini statement. onCreate reads the session values, builds the same
 * colon-joined token as the home screen, and starts getMiniStatement with that token and the sacco
 * ID only when connected. The task shows a progress dialog and calls the Ministatement SOAP
 * operation. Its onPostExecute either raises an alert or stores each returned row in miniStmtStr
 * and calls SplitValues, which splits the rows into date, description and amount lists and calls
 * Display to fill the ListView through MiniStatementAdapter. Closing any alert also closes the
 * screen.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.custobjects.MiniStatementMD;
import com.pribezo.hazinasacco.madapter.MiniStatementAdapter;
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

public class MiniStatementActivity extends AppCompatActivity {
    //CONSTANTS start
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/Ministatement";
    private static final String SURE_METHOD_STATEMENT = "Ministatement";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    //CONSTANTS end
    private static String  SURE_SOAP_ADDR;

    private boolean internetStatus = false;

    String PhoneSTR="";
    String SaccoidSTR = "";
    CardView minstmtCdv;

    Calendar calander;
    SimpleDateFormat simpledateformat;
    /**
     * Raw rows as returned, each expected as date:::description:::amount; rows are appended here
     * and not cleared.
     */
    private List<String> miniStmtStr;
    private String[][] miniStmtArr;
    private List<String> miniStmtDt;
    private List<String> miniStmtDs;
    private List<String> miniStmtAmounts;

    TextView dateTV,descTV,amountTV;

    private ListView miniStmtListv;
    private MiniStatementAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_statement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle("Mini Statement");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MiniStatementActivity.this.onBackPressed();
                }
            });
        }

        minstmtCdv = (CardView) findViewById(R.id.card_view_statement);

        miniStmtStr = new ArrayList<>();

            PhoneSTR = GlobalSettings.getPhone();
            SaccoidSTR = GlobalSettings.getSaccoID();

        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String vCode = prefs.getString("VCode", "");
        // Phone, stored VCode, PIN and sacco ID are joined with colons and passed with the phone
        // to CheckEncryption.generatePassword; the result replaces PhoneSTR and is sent as the
        // phone property.
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone()+":"+vCode+":"+GlobalSettings.getPIN()+":"+GlobalSettings.getSaccoID(),GlobalSettings.getPhone());

        dateTV = (TextView) findViewById(R.id.dateTitle);
        descTV = (TextView) findViewById(R.id.DescTitle);
        amountTV = (TextView) findViewById(R.id.amountTitle);

        // Without a connection nothing is requested and no message is shown, so the screen stays
        // empty.
        internetStatus = new InternetConnStatus(MiniStatementActivity.this).Connecting();
        if (internetStatus){
            try{
                new getMiniStatement().execute(PhoneSTR,SaccoidSTR);
            } catch (Exception e) {
            }

        }


    }

    /**
     * Appends the current local time as yyyyMMddHHmmss to the sacco ID, so sacco ID S gives S
     * followed by 14 digits: four for the year and two each for month, day, hour, minute and
     * second.
     */
    public String generateRefno(){
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String formattedDate = simpledateformat.format(calander.getTime());
        return SaccoidSTR + formattedDate;
    }

    /**
     * Makes the card visible, then splits each row: "A:::B:::C" yields date A, description B and
     * amount C. A row that splits into fewer than three parts makes indexing throw, and
     * onPostExecute's catch absorbs it before the list is shown.
     */
    public void SplitValues(){
        minstmtCdv.setVisibility(View.VISIBLE);
        miniStmtDt = new ArrayList<>();
        miniStmtDs = new ArrayList<>();
        miniStmtAmounts = new ArrayList<>();
        miniStmtArr = new String[miniStmtStr.size()][3];
        // This bound and the one in Display must stay the same: every entry is shown.
        for (int i=0;i<miniStmtStr.size();i++){
            miniStmtArr[i] = miniStmtStr.get(i).split(":::");
            miniStmtDt.add(miniStmtArr[i][0]);
            miniStmtDs.add(miniStmtArr[i][1]);
            miniStmtAmounts.add(miniStmtArr[i][2]);

        }
        Display();
    }

    public void Display(){
        // Column headings are set only when at least one row exists.
        if(!miniStmtStr.isEmpty()){
            dateTV.setText("DATE");
            descTV.setText("DESCRIPTION");
            amountTV.setText("AMOUNT");
        }
        miniStmtListv = (ListView) findViewById(R.id.miniStatementList);
        ArrayList<MiniStatementMD> MSDetails = new ArrayList<>();

        // Reads the three lists at the same position, so each must be as long as miniStmtStr,
        // which SplitValues ensures.
        for(int i=0; i < miniStmtStr.size();i++){
            MSDetails.add(new MiniStatementMD(miniStmtDt.get(i),miniStmtDs.get(i),miniStmtAmounts.get(i)));
        }


        adapter = new MiniStatementAdapter(this,MSDetails);

        miniStmtListv.setAdapter(adapter);

    }




    private class getMiniStatement extends AsyncTask<String, Void, SoapObject> {

        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        private final ProgressDialog  dialog =  new ProgressDialog(MiniStatementActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading,Please wait...");
            dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... arg0) {
            try{
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,SURE_METHOD_STATEMENT);

                request.addProperty("phone",arg0[0].toString());
                request.addProperty("saccoID",arg0[1].toString());
                Log.d("MINsaccoID",arg0[1].toString());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet=true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE tranSE = new HttpTransportSE(SURE_SOAP_ADDR);
                tranSE.call(SURE_SOAP_ACTION,envelope);
                // Any exception returns null, which onPostExecute handles.
                return (SoapObject) envelope.getResponse();
            } catch (Exception e){

                return null;
            }

        }

        @Override
        protected void onPostExecute(SoapObject response) {

                // A null response raises an alert; the next line then throws on null, and the
                // empty catch absorbs it, so control still reaches the dismissal below.
                if (response == null){
                    Alert("Sorry,an error occured while connecting to the server.");
                }
            try{
                Log.d("ANSWER",response.toString());
                // "INSUFFICIENT" is checked only in the first property.
                if (response.getPropertyCount() > 0 && response.getProperty(0).toString().equals("INSUFFICIENT")){
                    Alert("You have insufficient balance to use this service.");

                }else if (response.getPropertyCount() >0){
                    // The text anyType{} in the first property means no transactions; otherwise
                    // every property is stored as a row.
                    if(!response.getProperty(0).toString().equals("anyType{}")){
                        for (int i=0; i<response.getPropertyCount();i++){
                            miniStmtStr.add(response.getProperty(i).toString());
                        }
                        SplitValues();
                    }else
                        Alert("No transactions Found.");

                }  else
                    Alert("Could not connect to the server");

            } catch(Exception e){
            }


            // Runs after whichever branch ran, including after an exception was caught.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

        }
    }

    /**
     * Shows a message that cannot be cancelled, whose Close button also finishes the activity, so
     * each alert ends the mini statement screen.
     */
    public void Alert(String Message){


        try{
            AlertDialog alertDialogv = new AlertDialog.Builder(this).create();
            alertDialogv.setCancelable(false);
            alertDialogv.setMessage(Message);

            alertDialogv.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    MiniStatementActivity.this.finish();
                }
            });
            alertDialogv.show();
        }catch (Exception e){
            e.printStackTrace();


        }
    }
}
