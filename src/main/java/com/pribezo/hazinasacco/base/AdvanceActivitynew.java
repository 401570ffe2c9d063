/*
 * Runs a mobile-loan screen where a member picks one of three advance products by radio button,
 * asks a SOAP service how much they qualify for, and then submits a request for an amount within
 * that limit. A check-limit tap stores a product code in Loantype and starts getEligibility, which
 * calls AdvanceEligibility and, on a numeric reply, writes the limit into amt and shows either a
 * decline through Alert or a success dialog that reveals a request form. A request tap validates
 * the typed amount against 100 and amt, asks for confirmation, and starts RequestLoan, which calls
 * PostAdvance with the same Loantype. Because amt starts at 0, a request can only pass validation
 * after an eligibility reply has raised it. Both tasks read the static service address and the
 * encoded PhoneSTR prepared in onCreate, and the conn flag gates every network action.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.AmountFormat;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AdvanceActivitynew extends AppCompatActivity{
    SimpleDateFormat simpledateformat;
    Calendar calander;
    Button BTNwithdrawal;
    private EditText AmountToET,AmountToETFLASH,AmountToETDV,AmountToETMOB;
    TextView resp;
    EditText  EditMonths,txtemonthflash;
    /**
     * Product code from the most recent check-limit tap: "1" for flash, "2" for mobile, "3" for
     * dividend. getEligibility reads this field rather than its arguments, and every request
     * button forwards it, so a request carries the type of the last check, whichever panel it was
     * typed in.
     */
    String Loantype;
    Button btnRequestDivided,btnRequestFLASH,btnRequestMOB,btnCheckLimit,btnCheckLimitDividend,btnCheckLimitflash,btnCheckLimitMobile;

    LinearLayout LnrloanLimit,lnrRequest,LnrloanRequestDiv,lnrdividend,lnrjmobile,lnrflash,LnrloanLimitFlash,LnrloanRequestFlash,lnrLimit;

    List<String> AccNamesList;
    List<String> AcctNoList;
    /**
     * Connectivity result from InternetConnStatus, first taken in onCreate and refreshed whenever
     * a product radio becomes checked; every check and request reads this stored value instead of
     * testing again.
     */
    private boolean conn = false;

    /**
     * Static, so it lives beyond one activity instance; set to the limit text on each qualifying
     * eligibility reply.
     */
    private static String result="";
    /**
     * Starts as the raw phone, then is replaced in onCreate by the encoded token that both tasks
     * send as the phone property.
     */
    String PhoneSTR = "";
    String SaccoidSTR = "";
    /**
     * Amount typed in the active panel, parsed inside getEligibility after a qualifying reply so
     * it can be compared with the limit.
     */
    double AmountSTR = 0;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_ADV_ELIG = "AdvanceEligibility";
    private static final String SURE_METHOD_REQUEST = "PostAdvance";
    /**
     * Each SOAP action is the namespace followed by the method name, matching the method the
     * request object is built for.
     */
    private static final String SURE_SOAP_ACTION_ELIG = SURE_WSDL_NAMESPACE + SURE_METHOD_ADV_ELIG;
    private static final String SURE_SOAP_ACTION_REQUEST = SURE_WSDL_NAMESPACE + SURE_METHOD_REQUEST;
    /**
     * Static and assigned in onCreate, so both tasks build their transport from whatever address
     * the latest onCreate stored.
     */
    private static String SURE_SOAP_ADDR ;
    RadioButton rdomobile,rdodividend,rdoflash;
    RadioGroup RGroup_radios;
    /**
     * Qualifying limit from the last eligibility reply of any product, shared by all three request
     * buttons. It is 0 until a reply arrives, so any amount of 100 or more fails the request
     * buttons' upper check until a check has run.
     */
    double amt=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advancenew);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Mobile Loans");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resp = (TextView) findViewById(R.id.qualification);
        AmountToET =(EditText)findViewById(R.id.advanceAmount);
        AmountToETDV =(EditText)findViewById(R.id.advanceAmountDV);
        AmountToETMOB =(EditText)findViewById(R.id.advanceAmountSalary);
        AmountToETFLASH =(EditText)findViewById(R.id.advanceAmountFlash);
        btnCheckLimit=(Button)findViewById(R.id.btnCheckLimit);
        EditMonths = (EditText) findViewById(R.id.txtemonth);

        txtemonthflash = (EditText) findViewById(R.id.txtemonthflash);

        btnCheckLimitDividend=(Button)findViewById(R.id.btnCheckLimitDividend);
        btnCheckLimitflash=(Button)findViewById(R.id.btnCheckLimitFlash);
        btnCheckLimitMobile=(Button)findViewById(R.id.btnCheckLimitSalary);
        btnRequestDivided=(Button)findViewById(R.id.btnRequestDividend);
        btnRequestMOB=(Button)findViewById(R.id.btnRequestmob);
        btnRequestFLASH=(Button)findViewById(R.id.btnRequestFlash);
        lnrRequest=(LinearLayout)findViewById(R.id.LnrloanRequest);
        lnrLimit=(LinearLayout)findViewById(R.id.LnrloanLimit);
        LnrloanLimitFlash=(LinearLayout)findViewById(R.id.LnrloanLimitFlash);
        rdomobile=(RadioButton)findViewById(R.id.rdo_mobileloan);
        rdodividend=(RadioButton)findViewById(R.id.rdo_dividend);
        rdoflash=(RadioButton)findViewById(R.id.rdo_flashloan);
        lnrdividend=(LinearLayout)findViewById(R.id.lnrdividend);

        lnrjmobile=(LinearLayout)findViewById(R.id.lnrmobile);
        lnrflash=(LinearLayout)findViewById(R.id.lnrflashloan);

        LnrloanRequestFlash=(LinearLayout)findViewById(R.id.LnrloanRequestFlash);
        // LnrloanLimit and lnrLimit are looked up with the same id, so both names refer to one
        // view.
        LnrloanLimit=(LinearLayout)findViewById(R.id.LnrloanLimit);
        LnrloanRequestDiv=(LinearLayout)findViewById(R.id.LnrloanRequestDiv);
        // The mobile request form starts hidden; AlertCompleted's Request Loan button later
        // reveals it and hides the limit panel.
        lnrRequest.setVisibility(View.GONE);
        RGroup_radios=(RadioGroup)findViewById(R.id.RGroup_radios);
        // PhoneSTR set here is overwritten a few lines below; SaccoidSTR stays raw and is sent as
        // saccoID and used by generateRefno.
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();

        // Must run before any task starts, since both tasks create their HttpTransportSE from this
        // static field.
        SURE_SOAP_ADDR=GlobalSettings.getGLURL();


        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(AdvanceActivitynew.this);
        // VCode comes from the default shared preferences, with an empty-string default when the
        // key is absent.
        String vcode=prefs.getString("VCode","");

        // Credential token sent to the service in place of the plain phone number
        PhoneSTR = GlobalSettings.getPhone() + ":" + vcode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        // The joined string and the raw phone go to CheckEncryption.generatePassword, and its
        // return value replaces PhoneSTR for every later call in this activity.
        PhoneSTR = CheckEncryption.generatePassword(PhoneSTR, GlobalSettings.getPhone());


        // Flash request: validates the flash amount, asks for confirmation, then posts using the
        // flash months field as the period.
        btnRequestFLASH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {


                // Empty or non-numeric text maps to 0, so the parse is skipped for it. The empty
                // check below then reports it before the range checks run.
                final double amtt=!AmountFormat.isAmount(AmountToETFLASH.getText().toString()) ? 0 : new Double(AmountToETFLASH.getText().toString());
                // The raw text, not the parsed double, is what RequestLoan sends as the amount
                // property.
                final String amttoadvance=AmountToETFLASH.getText().toString();
                if (AmountToETFLASH .getText().toString() == null || AmountToETFLASH.getText().toString().equals("")) {
                    AmountToETFLASH.setError(getString(R.string.error_empty));
                } else if (amtt<100) {
                    AmountToETFLASH.setError("Amount should be greater than 100");
                }
                else if (amtt>amt){
                    AmountToETFLASH.setError("Amount should be greater the qualify amount ");
                }
                else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceActivitynew.this);

                        // amtt is a double, so an entry of 5000 appears in this prompt as 5000.0.
                        builder.setMessage("Apply for a FLASH Advance of KES " + amtt + "?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // conn is read when Yes is tapped, so it reflects the latest
                                    // radio selection rather than the moment the dialog opened.
                                    if (conn) {
                                        // Argument order is phone, saccoID, amount, loantype,
                                        // period; RequestLoan reads index 3 as loantype and index
                                        // 4 as period.
                                        new  RequestLoan()
                                                .execute(PhoneSTR,SaccoidSTR,amttoadvance,Loantype,txtemonthflash.getText().toString());


                                    } else {
                                        // Alert finishes the activity when OK is tapped, so a
                                        // missing connection closes the screen.
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }
                                } catch (Exception ex) {
                                    Alert("CONNECTION FAILED", ex.getMessage());
                                }
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Mobile request applies the same three checks; the period comes from EditMonths, the same
        // field the mobile eligibility check sent.
        btnRequestMOB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                final double amtt=!AmountFormat.isAmount(AmountToETMOB.getText().toString()) ? 0 : new Double(AmountToETMOB.getText().toString());
                final String amttoadvance=AmountToETMOB.getText().toString();
                if (AmountToETMOB .getText().toString() == null || AmountToETMOB.getText().toString().equals("")) {
                    AmountToETMOB.setError(getString(R.string.error_empty));
                } else if (amtt<100) {
                    AmountToETMOB.setError("Amount should be greater than 100");
                }
                else if (amtt>amt){
                    AmountToETMOB.setError("Amount should be greater the qualify amount ");
                }
                else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceActivitynew.this);

                        builder.setMessage("Apply for a Mobile Advance of KES " + amtt + "?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (conn) {
                                        new  RequestLoan()
                                                .execute(PhoneSTR,SaccoidSTR,amttoadvance,Loantype,EditMonths.getText().toString());


                                    } else {
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }
                                } catch (Exception ex) {
                                    Alert("CONNECTION FAILED", ex.getMessage());
                                }
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Dividend request applies the same three checks but sends a fixed period.
        btnRequestDivided.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                final double amtt=!AmountFormat.isAmount(AmountToETDV.getText().toString()) ? 0 : new Double(AmountToETDV.getText().toString());
                final String amttoadvance=AmountToETDV.getText().toString();
                if (AmountToETDV .getText().toString() == null || AmountToETDV.getText().toString().equals("")) {
                    AmountToETDV.setError(getString(R.string.error_empty));
                } else if (amtt<100) {
                    AmountToETDV.setError("Amount should be greater than 100");
                }
                else if (amtt>amt){
                    AmountToETDV.setError("Amount should be greater the qualify amount ");
                }
                else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdvanceActivitynew.this);

                        builder.setMessage("Apply for a Mobile Dividend Advance loan of KES " + amtt + "?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (conn) {
                                        // The period sent here is always "1", whereas the dividend
                                        // eligibility check sends "3" in its period slot.
                                        new  RequestLoan()
                                                .execute(PhoneSTR,SaccoidSTR,amttoadvance,Loantype,"1");


                                    } else {
                                        Alert("INTERNET CONNECTION", "No Internet Connection");
                                    }
                                } catch (Exception ex) {
                                    Alert("CONNECTION FAILED", ex.getMessage());
                                }
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing
                            }
                        });
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }}
            }
        });
        // First connectivity reading; the radio listeners refresh it later, but button taps only
        // read what is stored.
        conn = (new InternetConnStatus(this)).Connecting();

        rdoflash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // onCheckedChanged also fires when a radio loses its check; this guard makes only
                // the newly selected product act.
                if(rdoflash.isChecked()){

                    // Each selection re-tests connectivity and stores the answer in conn, which
                    // every button then reads.
                    conn = (new InternetConnStatus(AdvanceActivitynew.this)).Connecting();
                    if(conn){
                        try{
                            // Only one product panel is visible at a time: the chosen one is shown
                            // and the other two hidden.
                            lnrdividend.setVisibility(View.GONE);
                            lnrjmobile.setVisibility(View.GONE);
                            lnrflash.setVisibility(View.VISIBLE);


                        }catch(Exception e){
                            e.printStackTrace();
                        }


                    }else{
                        // Without a connection no panel changes, and the Alert closes the activity
                        // once OK is tapped.
                        Alert("NO CONNECTION", "No internet connection");
                    }


                }
            }
        });
        rdodividend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Same pattern as the flash radio, showing the dividend panel.
                if(rdodividend.isChecked()){

                    conn = (new InternetConnStatus(AdvanceActivitynew.this)).Connecting();
                    if(conn){
                        try{
                            lnrdividend.setVisibility(View.VISIBLE);
                            lnrflash.setVisibility(View.GONE);
                            lnrjmobile.setVisibility(View.GONE);

                        }catch(Exception e){
                            e.printStackTrace();
                        }


                    }else{
                        Alert("NO CONNECTION", "No internet connection");
                    }


                }
            }
        });
        rdomobile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Same pattern as the flash radio, showing the mobile panel.
                if(rdomobile.isChecked()){

                    conn = (new InternetConnStatus(AdvanceActivitynew.this)).Connecting();
                    if(conn){
                        try{
                            lnrjmobile.setVisibility(View.VISIBLE);
                            lnrflash.setVisibility(View.GONE);
                            lnrdividend.setVisibility(View.GONE);

                        }catch(Exception e){
                            e.printStackTrace();
                        }


                    }else{
                        Alert("NO CONNECTION", "No internet connection");
                    }


                }
            }
        });

        btnCheckLimitflash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(conn){
                    try{
                        // Loantype must be set before execute, because getEligibility reads the
                        // field both when building the call and when interpreting the reply; a
                        // second check tapped before the first reply would change how that reply
                        // is read.
                        Loantype="1";
                        // The flash months field supplies the period here and again in the flash
                        // request.
                        new getEligibility().execute(PhoneSTR, SaccoidSTR, txtemonthflash.getText().toString());

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }else{
                    Alert("NO CONNECTION", "No internet connection");
                }

            }
        });
        btnCheckLimitDividend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(conn){
                    try{
                        Loantype="3";
                        // The dividend check passes "3" in the period slot instead of a months
                        // value.
                        new getEligibility().execute(PhoneSTR, SaccoidSTR, "3");

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }else{
                    Alert("NO CONNECTION", "No internet connection");
                }
            }
        });
        btnCheckLimitMobile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(conn){
                    try{
                        Loantype="2";
                        // The mobile period comes from EditMonths, which getEligibility also reads
                        // to choose the interest text for the success message.
                        new getEligibility().execute(PhoneSTR, SaccoidSTR, EditMonths.getText().toString());

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }else{
                    Alert("NO CONNECTION", "No internet connection");
                }

            }
        });
    }

    /**
     * Builds a reference from the sacco ID followed by 14 digits of local time in yyyyMMddHHmmss
     * form, so two calls within the same second return the same string; it replaces the calander
     * and simpledateformat fields on each call.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        String datetime = simpledateformat.format(calander.getTime());
        return SaccoidSTR + datetime;
    }


    public void onBackPressed() {
        super.onBackPressed();
        AdvanceActivitynew.this.finish();
    }
    /**
     * Shows a non-cancelable dialog whose only button dismisses it and finishes the activity, so
     * every decline, error and completion shown through this method ends the screen.
     */
    public void Alert(String title, String message){
        try{
            AlertDialog myAlert = new AlertDialog.Builder(AdvanceActivitynew.this).create();
            myAlert.setCancelable(false);
            myAlert.setTitle(title);
            myAlert.setMessage(message);
            myAlert.setButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int arg1){
                    dialog.dismiss();
                    AdvanceActivitynew.this.finish();
                }
            });
            myAlert.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Success dialog for the mobile product: Request Loan swaps the limit panel for the request
     * form, and Cancel finishes the activity. The builder keeps its default cancelable setting, so
     * back dismisses it and leaves both panels as they were.
     */
    public void AlertCompleted(String title, String message){
        try{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AdvanceActivitynew.this);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setPositiveButton("Request Loan",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    LnrloanLimit.setVisibility(View.GONE);
                    lnrRequest.setVisibility(View.VISIBLE);
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    AdvanceActivitynew.this.finish();


                }
            });
            alertDialogBuilder.show();

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Success dialog for the flash product: Request Loan hides the flash limit panel and shows the
     * flash request form, and Cancel finishes the activity.
     */
    public void AlertFlash(String title, String message){
        try{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AdvanceActivitynew.this);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setPositiveButton("Request Loan",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    LnrloanLimitFlash.setVisibility(View.GONE);
                    LnrloanRequestFlash.setVisibility(View.VISIBLE);
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    AdvanceActivitynew.this.finish();


                }
            });
            alertDialogBuilder.show();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Success dialog for the dividend product; unlike the other two, Request Loan here only
     * reveals the dividend request form and hides nothing.
     */
    public void AlertDivided(String title, String message){
        try{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AdvanceActivitynew.this);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setPositiveButton("Request Loan",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    LnrloanRequestDiv.setVisibility(View.VISIBLE);
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    AdvanceActivitynew.this.finish();


                }
            });
            alertDialogBuilder.show();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts one advance request off the UI thread and reports every outcome through Alert, which
     * closes the activity once acknowledged.
     */
    private class RequestLoan extends AsyncTask<String, Void, String> {
        /**
         * Each task instance owns its progress dialog, shown before the call and dismissed when
         * the result is delivered.
         */
        private final ProgressDialog dialog = new ProgressDialog(
                AdvanceActivitynew.this);

        // can use UI thread here
        @Override
        protected void onPreExecute() {

            this.dialog.setMessage("Sending Request...");
            this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected String doInBackground(final String... args) {
            //Run SOAP Request Loan
            String SOAPResult = null;

            try {
                // Property names must match the PostAdvance parameters; period (args[4]) is added
                // before loantype (args[3]).
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_REQUEST);
                request.addProperty("phone", args[0]);
                request.addProperty("saccoID", args[1]);
                request.addProperty("amount", args[2]);
                request.addProperty("period",args[4]);
                request.addProperty("loantype",args[3]);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 encode the body in the form .NET ASMX services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);
                // A network or parsing failure throws into the catch below and leaves SOAPResult
                // null.
                ht.call(SURE_SOAP_ACTION_REQUEST, envelope);

                // On a SOAP fault SOAPResult also stays null; otherwise the last property of the
                // reply body, as text, is the outcome.
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject result=(SoapObject) envelope.bodyIn;
                    SOAPResult = result.getProperty(result.getPropertyCount() - 1).toString();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return SOAPResult;
        }

        @Override
        protected void onPostExecute(final String SOAPResult) {
            // dismiss the dialog if it's showing
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // null covers transport errors and faults alike, both reported as a server error.
            if (SOAPResult == null) {
                //Loan Failed
                Alert("SERVER ERROR", "Error connecting to server.");
            } else {
                // Only a reply equal to "true", ignoring case, counts as success; any other text
                // is treated as a failed request.
                if (SOAPResult.equalsIgnoreCase("true")) {
                    //Success

                    try {
                        Alert("Completed!", "Your  loan request has been received and is being processed.");

                    }  catch (Exception e) {
                        if (e.getMessage() == null) {
                            e.printStackTrace();
                        } else {
                            Log.e(e.getMessage(), e.getMessage());
                        }
                    }
                } else {
                    //Loan Failed
                    Alert("Request Failed", "Please retry.");
                }
            }
        }


    }

    /**
     * Asks the service for the member's limit for the product in Loantype and turns the reply into
     * a decline, a success dialog or a retry toast.
     */
    private class getEligibility extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(AdvanceActivitynew.this);

        // can use UI thread here
        @Override
        protected void onPreExecute() {

            this.dialog.setMessage("Checking Eligibility...");
            this.dialog.show();
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected String doInBackground(final String... args) {
            String SOAPResult = null;

            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ADV_ELIG);
                request.addProperty("phone", args[0]);
                request.addProperty("saccoID", args[1]);
                request.addProperty("period", args[2]);
                // loantype comes from the shared field, not from args, so it is the value the
                // field holds when this line runs.
                request.addProperty("loantype",Loantype);
                Log.d("RSULTSSSS",SaccoidSTR+"   "+SURE_SOAP_ADDR);
                Log.d("drea", Loantype);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE ht = new HttpTransportSE(SURE_SOAP_ADDR);
                ht.call(SURE_SOAP_ACTION_ELIG, envelope);
                // Same reply handling as RequestLoan: a fault or exception leaves null, otherwise
                // the last property becomes the text.
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject result=(SoapObject) envelope.bodyIn;
                    SOAPResult = result.getProperty(result.getPropertyCount() - 1).toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return SOAPResult;
        }

        @Override
        protected void onPostExecute(final String SOAPResult) {
// dismiss the dialog if it's showing
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            try {

                // Commas are stripped so a reply such as "12,500" parses: datat becomes "12500"
                // and amt becomes 12500.0.
                String datat = SOAPResult == null ? null : SOAPResult.replace(",","");


                // amt is cleared first so that a non-numeric reply, which throws on the next line
                // into the catch, leaves the limit at 0 rather than the previous product's value.
                amt=0;

                // Status codes are numbers too, so a decline such as "4" still sets amt to 4.0
                // before it is matched below.
                amt=datat == null ? 0 : new Double(datat);


                // A null reply means the call failed; a toast asks for a retry and the screen
                // stays open.
                if (datat==null){



                    Toast.makeText(AdvanceActivitynew.this,"Failed to connect to server.Please retry....: ",Toast.LENGTH_LONG).show();

                }
                else {
                    // The three product blocks are separate ifs, each matching its own status
                    // codes; the same code means different things per product, for example "2" is
                    // a membership-length decline for flash but an outstanding-loan decline for
                    // mobile.
                    if (Loantype.equalsIgnoreCase("1")) {
                        // Codes are compared after trimming, so surrounding whitespace still
                        // matches; each decline goes through Alert, which finishes the activity.
                        if (datat.toLowerCase().trim().equalsIgnoreCase("1")) {
                            Alert("Declined!", "You do not qualify for this loan.To qualify, your account must be active.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("2")) {
                            Alert("Declined!", "You do not qualify for this loan.You must be a member for past 6 months.Thank you for using Nyota Sacco M-Banking");

                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("3")) {
                            Alert("Declined!", "You do not qualify for this loan.Your account must be active.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("4")) {
                            Alert("Declined!", "You do not qualify for this loan.You have been penalized for 6 months for late payments.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("5")) {
                            Alert("Declined!", "You do not qualify for this loan.You have outstanding mobile loan.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("6")) {
                            Alert("Declined!", "You do not qualify for this loan.You are listed as a defaulter.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("7")) {
                            Alert("Declined!", "Comming soon. this product is under testing.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("87")) {
                            Alert("Declined!", "Comming soon. this product is unavailable.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("0")) {
                            Alert("Declined!", "You do not qualify for this loan.Your Nyota deposits is below the set minimum.Thank you for using Nyota Sacco M-Banking");
                        } else if (amt > 50) {
                            result = datat;
                            // The message quotes the comma-free reply and the flash months text as
                            // typed.
                            String Message = "You qualify for a FLASH LOAN of up to KES " + datat + ", payable in " + txtemonthflash.getText().toString() + " month,interest rate 10% per month";


                            AlertFlash("Success", Message);

                            // The check button's own label is replaced by the message, while the
                            // button keeps its listener.
                            btnCheckLimitflash.setText(Message);

                            resp.setText(Message);
                            // The typed flash amount is parsed after the dialog is already up; an
                            // empty field throws here and the catch ends the handler, skipping the
                            // toasts below.
                            AmountSTR = new Double(AmountToETFLASH.getText().toString());
                            // These toasts only warn and do not block anything; the request button
                            // applies its own checks when tapped.
                            if (AmountSTR > amt) {
                                Toast.makeText(AdvanceActivitynew.this, "Your mobile Loan Request has been declined.Amount should be less than KES " + amt + ".Thank you for using Nyota SACCO Sacco M-Banking", Toast.LENGTH_LONG).show();
                            } else if (AmountSTR < 1000) {
                                Toast.makeText(AdvanceActivitynew.this, "Amount should be more than KES 1000.Thank you for using Nyota SACCO Sacco M-Banking.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Mobile replies use their own code meanings, including "5" for a period
                    // outside what the service accepts.
                    if (Loantype.equalsIgnoreCase("2")) {
                        if (datat.toLowerCase().trim().equalsIgnoreCase("1")) {
                            Alert("Declined!", "You do not qualify for this loan.To qualify, you must have your salary processed through the sacco");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("2")) {
                            Alert("Declined!",         "You do not qualify for this loan.You have an outstanding mobile loan");

                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("3")) {
                            Alert("Declined!", "You do not qualify for this loan.You are listed as a defaulter");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("4")) {
                            Alert("Declined!", "You do not qualify for this loan.Your salary minus deductions is not sufficient for your to repay this loan");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("5")) {
                            Alert("Declined!",  "Period should be within 1 to 2 months");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("0")) {
                            Alert("Declined!", "You do not qualify for this loan.Your Nyota SACCO deposits is below the set minimum");
                        } else if (amt >50) {
                            result = datat;
                            // Interest text is 10 when the months field is exactly "1" and 6 for
                            // anything else, including empty or "2".
                            String mont = "6";
                            if (EditMonths.getText().toString().equals("1"))  {

                                mont = "10";
                            }
                            String Message = "You qualify for a mobile Loan of up to KES " + datat + ", payable in " + EditMonths.getText().toString() + " month,interest rate " + mont + "% per month";


                            AlertCompleted("Success", Message);

                            resp.setText(Message);

                            // As with flash, an empty mobile amount field throws here after the
                            // success dialog is shown, skipping the warning toasts.
                            AmountSTR = new Double(AmountToETMOB.getText().toString());

                            if (AmountSTR > amt) {
                                Toast.makeText(AdvanceActivitynew.this, "Your mobile Loan Request has been declined.Amount should be less than KES " + amt + ".Thank you for using Nyota SACCO Sacco M-Banking", Toast.LENGTH_LONG).show();
                            } else if (AmountSTR < 1000) {
                                Toast.makeText(AdvanceActivitynew.this, "Amount should be more than KES 1000.Thank you for using Nyota SACCO Sacco M-Banking.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Dividend replies use their own code meanings; "6" means the product is
                    // outside its availability window.
                    if (Loantype.equalsIgnoreCase("3")) {
                        if (datat.toLowerCase().trim().equalsIgnoreCase("1")) {
                            Alert("Declined!", "You do not qualify for this loan.To qualify, your account must be active.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("2")) {
                            Alert("Declined!", "You do not qualify for this loan.You must be a member for past 6 months.Thank you for using Nyota Sacco M-Banking");

                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("3")) {
                            Alert("Declined!", "You do not qualify for this loan.Your account must be active.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("4")) {
                            Alert("Declined!", "You do not qualify for this loan.You have outstanding mobile loan.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("5")) {
                            Alert("Declined!", "You do not qualify for this loan.You are listed as a defaulter.Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("6")) {
                            Alert("Declined!", "This product is not available at this time, you can access from September to february .Thank you for using Nyota Sacco M-Banking");
                        } else if (datat.toLowerCase().trim().equalsIgnoreCase("0")) {
                            Alert("Declined!", "You do not qualify for this loan.Your Nyota deposits is below the set minimum.Thank you for using Nyota Sacco M-Banking");
                        } else if (amt > 50) {
                            result = datat;
                            if (Loantype == "3") {

                                String Message = "You qualify for a Mobile Dividend Advance Loan of up to KES " + datat + " ";


                                AlertDivided("Success", Message);

                                btnCheckLimitDividend.setText(Message);

                                resp.setText(Message);
                                // Unlike the other products, no toast compares this parsed amount
                                // with the limit.
                                AmountSTR = new Double(AmountToETDV.getText().toString());
                            }
                        }
                    }
                }

        }
            catch (Exception e) {
                // Only exceptions without a message print a stack trace; others, such as the
                // NumberFormatException from a non-numeric reply or an empty amount field, pass
                // silently, and after a non-numeric reply amt stays at 0.
                if (e.getMessage() == null) {
                    e.printStackTrace();
                }
            }
        }
    }



}
