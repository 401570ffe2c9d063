/*
 * Fetches the loan guarantors of the signed-in member from a SOAP web service and shows them in a
 * list. onCreate reads the server address, phone, PIN and sacco ID from GlobalSettings, builds an
 * encrypted credential token and, if the device is online, starts the getGuarantors task. The task
 * sends the token and sacco ID in the background, then onPostExecute checks the reply for special
 * markers and collects each property string into miniStmtStr. SplitValues breaks each string on
 * ":::" into three column lists, and Display turns them into MiniStatementMD rows for
 * LoansAdapter. Every message goes through Alert, whose Close button returns to LoansActivity.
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

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoanGuarantorActivity extends AppCompatActivity {
private LoansAdapter adapter;
    ///web service
    private static  String SURE_SOAP_ADDR;
    private static final String SURE_WSDL_NAMESPACE="http://tempuri.org/";

    private static final String SURE_METHOD_GUARANTORS="LoanGuarantors";
    private static final String SURE_SOAP_ACTION_LOANGURANTORS="http://tempuri.org/LoanGuarantors";

    private boolean internetStatus=false;

    /**
     * PhoneSTR is overwritten in onCreate with the encrypted token, so the token, not the raw
     * phone number, is sent as the "phone" property.
     */
    String PhoneSTR="",SaccoidSTR="";
    /**
     * Raw reply strings, one per response property; the list is created once in onCreate and only
     * appended to by onPostExecute.
     */
    private List<String> miniStmtStr;

    String[] accSArray;
    String[] array;
    CardView minstmtCdv;
  ListView lstloangurantor,lstloangurantee,lstmyoans;
    SimpleDateFormat simpledateformat;
    Calendar calander ;
    int clickcount=0,rotationAngle=0;
  TextView lGUname,lGUano,lGUaamount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_guarantor);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle("Loan Guarantors");
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        miniStmtStr=new ArrayList<String>();
        PhoneSTR= GlobalSettings.getPhone();
        SaccoidSTR=GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LoanGuarantorActivity.this);
        // Falls back to an empty string when no VCode has been saved, and the token is still
        // built.
        String vCode = pref.getString("VCode", "");

        // the request carries an encrypted credential token instead of the plain phone number
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone() +":"+ vCode +":"+ GlobalSettings.getPIN() +":"+ GlobalSettings.getSaccoID(), GlobalSettings.getPhone());
        lGUname=(TextView)findViewById(R.id.txtlguaName);
        lGUano=(TextView)findViewById(R.id.txtLguano);
        lGUaamount=(TextView)findViewById(R.id.txtlguaamount);

        //check internet status
        InternetConnStatus ics=new InternetConnStatus(this);
        // When this reports no connection the task is never started, so the screen stays empty
        // with no message.
        internetStatus=ics.Connecting();

        if(internetStatus==true)
        {
                    try {
                        // Parameter order matters: doInBackground reads the token as params[0] and
                        // the sacco ID as params[1].
                        new getGuarantors().execute(PhoneSTR, SaccoidSTR);
                    }
                    catch (Exception ex){

                    }
        }



    }

    /**
     * Appends a 14-digit timestamp (year down to seconds, pattern yyyyMMddHHmmss) to the sacco ID,
     * so for sacco ID "7" the result is "7" followed by those 14 digits.
     */
    public String generateRefno()
    {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String refNo=simpledateformat.format(calander.getTime());
        return SaccoidSTR+refNo;
    }

    private class getGuarantors extends AsyncTask<String,Void,SoapObject>
    {

        /**
         * Shown in onPreExecute and dismissed on both the null-response path and the normal path
         * of onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoanGuarantorActivity.this);
        /**
         * Written on the background thread and read in onPostExecute; it may be null if the
         * exception had no message, which is why a default text is used there.
         */
        private String error;

        protected void onPreExecute() {
            this.dialog.setMessage("Loading,Please wait...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,SURE_METHOD_GUARANTORS);
                //PhoneNo
                request.addProperty("phone", params[0]);
                //SaccoID
                request.addProperty("saccoID", params[1]);

                Log.d("MINsaccoID", params[1]);
                // Required for Service Declaration
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);

                // Openness for .NET
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE transport = new HttpTransportSE(SURE_SOAP_ADDR);

                try {
                    transport.call(SURE_SOAP_ACTION_LOANGURANTORS, envelope);
                    // If the response is not a SoapObject the cast throws, the inner catch records
                    // the message and null is returned.
                    return (SoapObject) envelope.getResponse();

                } catch (Exception exception) {
                    error = exception.getMessage();
                    return null;
                }
            }
            catch (Exception e)
            {
                error = e.getMessage();

                return null;
            }

        }

        @Override
        protected void onPostExecute(SoapObject s) {
            // A null result means the call or the cast failed, so the error is shown and the rest
            // of the processing is skipped.
            if(s==null)
            {
                Alert(error != null ? error : "Sorry,an error occured while connecting to the server.");
                dialog.dismiss();
                return;
            }
            try {
                Log.d("ANSWER", s.toString());
                // The INSUFFICIENT marker is checked before the empty-result marker, and both only
                // look at the first property.
                if(s.getPropertyCount() > 0 && s.getProperty(0).toString().equals("INSUFFICIENT")) {
                    Alert("You have insufficient balance to use this service.");
                }else if (s.getPropertyCount() >0) {
                    // A first property that prints as anyType{} is treated as an empty result, not
                    // as data.
                    if(s.getProperty(0).toString().equals("anyType{}"))
                    {
                        Alert("No transactions Found.");
                    }
                    else
                    {
                        // Every property is stored, so miniStmtStr ends up with one entry per
                        // guarantor record, and rslt ends holding the last one.
                        for(int i=0;i<s.getPropertyCount();i++) {

                            miniStmtStr.add(s.getProperty(i).toString());

                            rslt = s.getProperty(i).toString();


                        }
                        // A record with fewer than three ":::" parts throws inside SplitValues,
                        // and that case is reported as having no guarantors.
                        try {
                            SplitValues();
                        } catch (Exception a) {
                            Alert("You have no Guarantors !");

                        }
                    }
                } else {
                    // Reached when the reply has zero properties.
                    Alert("Could not connect to the server");
                }
            }catch (Exception e){

                    Alert("No data was found ,please try again later !");


            }


            if (dialog.isShowing())
            {
                dialog.dismiss();

            }
        }
    }
    private List<String> miniStmtDt;
    private List<String> miniStmtDs;
    private List<String> miniStmtAmounts;
    String rslt;
    private String[][] miniStmtArr;

    /**
     * Fills three parallel lists by position: "A:::B:::100" gives "A" to miniStmtDt, "B" to
     * miniStmtDs and "100" to miniStmtAmounts. Parts after the third are ignored, and a record
     * with only two parts fails at index 2.
     */
    public void SplitValues()
    {
        miniStmtDt=new ArrayList<String>();
        miniStmtDs=new ArrayList<String>();
        miniStmtAmounts=new ArrayList<String>();
        // When called from onPostExecute the list always holds at least one entry, because an
        // empty reply is handled before this point.
        if(miniStmtStr.size()<1)
        {
            Alert("No Data Found");
        }
        else
        {
            this.miniStmtArr=new String[this.miniStmtStr.size()][3];
            for(int i=0;i<this.miniStmtStr.size();i++)
            {
                this.miniStmtArr[i]=this.miniStmtStr.get(i).split(":::");
                this.miniStmtDt.add(miniStmtArr[i][0]);
                this.miniStmtDs.add(miniStmtArr[i][1]);
                this.miniStmtAmounts.add(miniStmtArr[i][2]);

            }
            Display();

        }

    }
    /**
     * The header labels are set only when data exists, and one row is built per raw string,
     * relying on SplitValues having filled the three lists to the same length.
     */
    public void Display()
    {
        if(this.miniStmtStr.isEmpty()){

        }else{

            lGUano.setText("LN NO");
            lGUname.setText("Name");
            lGUaamount.setText("AMOUNT");
        }

      lstloangurantor=(ListView)findViewById(R.id.lstLoanqurantor);
        ArrayList<MiniStatementMD> data = new ArrayList<MiniStatementMD>();

        for(int i=0;i<miniStmtStr.size();i++)
        {
            data.add(new MiniStatementMD(this.miniStmtDt.get(i),this.miniStmtDs.get(i),this.miniStmtAmounts.get(i)));
        }
        adapter = new LoansAdapter(LoanGuarantorActivity.this, data);
        lstloangurantor.setAdapter(adapter);

    }
    /**
     * The dialog cannot be cancelled, so only Close dismisses it. Close then opens LoansActivity
     * with FLAG_ACTIVITY_CLEAR_TOP, so every message, errors included, leaves this screen.
     * Failures while building the dialog are only printed.
     */
    public  void Alert(String str)
    {
        try {
            AlertDialog alert = new AlertDialog.Builder(LoanGuarantorActivity.this).create();
            alert.setCancelable(false);
            alert.setMessage(str);
            alert.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent i = new Intent(getApplicationContext(), LoansActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            alert.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
