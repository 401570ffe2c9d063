/*
 * Runs a two-step mobile loan flow for the current member. The user enters a repayment period and
 * taps the check-limit button, which starts getEligibility to call AdvanceEligibility with phone,
 * sacco ID and period. The reply is either a decline code, shown with a message, or a loan limit,
 * shown in a dialog whose Request Loan button hides the limit section and reveals the request
 * section. The user then enters an amount and taps the request button; onClick validates it, asks
 * for confirmation and starts RequestLoan to call PostAdvance. Both tasks read the period from
 * EditMonths when they run, and Alert closes the activity once acknowledged.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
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

public class AdvanceActivity extends AppCompatActivity implements View.OnClickListener {
    // Namespace of the Webservice - can be found in WSDL
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    // SOAP Action URI again Namespace + Web method name
    private static final String SURE_SOAP_ACTION_ELIG = "http://tempuri.org/AdvanceEligibility";
    private static final String SURE_SOAP_ACTION_REQUEST = "http://tempuri.org/PostAdvance";
    // Webservice Name - could be found in WSDL
    private static final String SURE_METHOD_ADV_ELIG = "AdvanceEligibility";
    private static final String SURE_METHOD_REQUEST = "PostAdvance";
    /**
     * Endpoint read from GlobalSettings in onCreate; both tasks use it, so it must be set before
     * either is started.
     */
    private static String SURE_SOAP_ADDR;
    /**
     * Static field that stores the limit text once eligibility succeeds.
     */
    private static String result = "";
    private EditText AmountToET;
    private boolean conn = false;
    TextView resp;
    String PhoneSTR = "";
    String SaccoidSTR = "";
    /**
     * Amount parsed from the amount field while handling an eligibility offer, then compared with
     * the limit.
     */
    double AmountSTR = 0.0;

    EditText EditMonths;
    Button BTNwithdrawal, btnCheckLimit;
    LinearLayout lnrRequest, lnrLimit;


    List<String> AccNamesList;
    List<String> AcctNoList;
    Calendar calander;
    SimpleDateFormat simpledateformat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Mobile Loan");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resp = (TextView) findViewById(R.id.qualification);
        AmountToET = (EditText) findViewById(R.id.advanceAmount);
        btnCheckLimit = (Button) findViewById(R.id.btnCheckLimit);
        EditMonths = (EditText) findViewById(R.id.txtemonth);

        lnrRequest = (LinearLayout) findViewById(R.id.LnrloanRequest);
        lnrLimit = (LinearLayout) findViewById(R.id.LnrloanLimit);
        // The request section starts hidden; only the Request Loan button of the eligibility
        // dialog reveals it, and that button also hides the limit section.
        lnrRequest.setVisibility(View.GONE);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        BTNwithdrawal = (Button) findViewById(R.id.myAccTransactWithdrawToMyPhoneBtn);
        BTNwithdrawal.setOnClickListener(this);
        InternetConnStatus ics = new InternetConnStatus(AdvanceActivity.this);
        // Connectivity is sampled once when the screen opens; later taps reuse this value rather
        // than checking again.
        conn = ics.Connecting();
        btnCheckLimit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The period only has to be non-empty here; range checks are left to the server,
                // whose code 5 reply reports a period outside one to two months.
                if (EditMonths.getText().toString().equals("")) {
                    EditMonths.setError("Should not be empty");
                } else {
                    if (conn) {

                        try {
                            new getEligibility().execute(PhoneSTR, SaccoidSTR);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });
    }



    /**
     * Builds a reference from the sacco ID followed by the current local time to the second, e.g.
     * S1 followed by a 14-digit yyyyMMddHHmmss stamp.
     */
    public String generateRefno() {
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");

        String datetime = simpledateformat.format(calander.getTime());
        return SaccoidSTR + datetime;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Modal dialog that back or an outside tap cannot dismiss; its OK button closes the activity,
     * so every call ends this screen, whether it reports an error or a success.
     */
    public void Alert(String title, String sr) {


        try {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    AdvanceActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(sr);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();


                }
            });

            // Showing Alert Message
            alertDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dialog shown when the member qualifies: Request Loan switches from the limit section to the
     * request section so an amount can be entered, and Cancel closes the activity.
     */
    public void AlertCompleted(String title, String sr) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    AdvanceActivity.this);


            builder.setMessage(sr);


            builder.setTitle(title);


            builder.setPositiveButton("Request Loan", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    lnrLimit.setVisibility(View.GONE);
                    lnrRequest.setVisibility(View.VISIBLE);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    finish();
                }
            });

            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.myAccTransactWithdrawToMyPhoneBtn:
                // The amount is captured here and sent exactly as shown in the prompt; the period
                // sent is read again from EditMonths by RequestLoan when it runs.
                final String amount = AmountToET.getText().toString();
                final String months = EditMonths.getText().toString();

                if (EditMonths.getText().toString().equals("")) {
                    EditMonths.setError("Should not be empty");
                } else {
                    if (AmountToET.getText().toString() == null || AmountToET.getText().toString().equals("")) {
                        AmountToET.setError(getString(R.string.error_empty));
                    } else {
                        final Double amt = new Double(amount);
                        // Amounts below 100 are rejected locally, e.g. 99.5 fails and 100 passes;
                        // parsing uses Double, so decimal input is accepted.
                        if (amt < 100) {
                            AmountToET.setError("Amount should be greater than 100");
                        } else {

                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        AdvanceActivity.this);


                                builder.setMessage("Apply for a mobile loan of KES " + amt + " repayable in " + months + " month?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        try {

                                            if (conn) {
                                                // Params by position are phone, saccoID and amount;
                                                // the period is added inside the task.
                                                new RequestLoan().execute(PhoneSTR, SaccoidSTR, amount);
                                            } else {

                                                Alert("INTERNET CONNECTION", "No Internet Connection");
                                            }
                                        } catch (Exception ex) {
                                            // Failures starting the task are shown through Alert,
                                            // which also closes the activity.
                                            Alert("CONNECTION FAILED", ex.getMessage());

                                        }


                                    }
                                });
                                // No does nothing, leaving the form as it was.
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                                builder.create().show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    }
                }

        }

    }

    /**
     * Posts the loan request on a worker thread; a response of true, in any letter case, counts as
     * accepted and anything else non-null as failed.
     */
    private class RequestLoan extends AsyncTask<String, Void, String> {

        private final ProgressDialog dialog = new ProgressDialog(
                AdvanceActivity.this);

        protected void onPreExecute() {
            this.dialog.setMessage("Sending Request...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                SoapObject request = new SoapObject
                        (SURE_WSDL_NAMESPACE, SURE_METHOD_REQUEST);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);
                request.addProperty("amount", params[2]);
                // The period is read from the field at send time rather than passed in params.
                request.addProperty("period", EditMonths.getText().toString());

                SoapSerializationEnvelope envelope =
                        new SoapSerializationEnvelope
                                (SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE
                        (SURE_SOAP_ADDR);
                // Invoke web service
                androidHttpTransport.call(SURE_SOAP_ACTION_REQUEST,
                        envelope);
                // Get the response
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    final SoapObject Obj = (SoapObject) envelope.bodyIn;
                    // The last property of the response body is the answer; on a SoapFault or
                    // exception, result stays null.
                    result = (Obj.getProperty(Obj.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        protected void onPostExecute(final String result) {


            // The progress dialog is closed before any outcome dialog is shown.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // null covers both a SoapFault reply and any exception during the call.
            if (result == null) {
                Alert("SERVER ERROR", "Error connecting to server.");
            } else if (result.equalsIgnoreCase("true")) {
                try {

                    Alert("Completed!", "Your mobile loan request has been received and is being processed.");

                } catch (Exception e) {


                    if (e.getMessage() == null) {

                        e.printStackTrace();
                    } else {
                        // Logs with the exception message used as both tag and text.
                        Log.e(e.getMessage(), e.getMessage());
                    }
                }
            } else {
                Alert("Request Failed", "Please retry.");
            }

        }
    }

    /**
     * Asks the server whether the member qualifies for the entered period and turns the reply into
     * a decline message or a loan offer.
     */
    private class getEligibility extends AsyncTask<String, Void, String> {

        private final ProgressDialog dialog = new ProgressDialog(
                AdvanceActivity.this);

        protected void onPreExecute() {
            this.dialog.setMessage("Checking Eligibility...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                SoapObject request = new SoapObject
                        (SURE_WSDL_NAMESPACE, SURE_METHOD_ADV_ELIG);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);
                request.addProperty("period", EditMonths.getText().toString());

                SoapSerializationEnvelope envelope =
                        new SoapSerializationEnvelope
                                (SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE
                        (SURE_SOAP_ADDR);
                // Invoke web service
                androidHttpTransport.call(SURE_SOAP_ACTION_ELIG,
                        envelope);
                // Get the response
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    final SoapObject Obj = (SoapObject) envelope.bodyIn;
                    result = (Obj.getProperty(Obj.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        protected void onPostExecute(final String result) {


            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            try {
                if (result == null) {
                    Toast.makeText(AdvanceActivity.this, "Failed to connect to server.Please retry....: ", Toast.LENGTH_LONG).show();
                    return;
                }
                // Thousand separators are removed before parsing, so 12,500 becomes 12500 and
                // qualification 12500.0. Parsing happens before the code checks, so a non-numeric
                // reply throws and is caught below without any message.
                String answer = result.replace(",", "");
                final Double qualification = new Double(answer);
                // Codes 0 to 5 are matched as exact strings, and each gives its own decline alert,
                // which also closes the screen.
                if (answer.toLowerCase().trim().equalsIgnoreCase("1")) {
                    String message = "You do not qualify for this loan.To qualify, you must have your salary processed through the sacco";
                    Alert("Declined!", message);
                } else if (answer.toLowerCase().trim().equalsIgnoreCase("2")) {
                    String message = "You do not qualify for this loan.You have an outstanding mobile loan";
                    Alert("Declined!", message);
                } else if (answer.toLowerCase().trim().equalsIgnoreCase("3")) {
                    String message = "You do not qualify for this loan.You are listed as a defaulter";
                    Alert("Declined!", message);
                } else if (answer.toLowerCase().trim().equalsIgnoreCase("4")) {
                    String message = "You do not qualify for this loan.Your salary minus deductions is not sufficient for your to repay this loan";
                    Alert("Declined!", message);
                } else if (answer.toLowerCase().trim().equalsIgnoreCase("5")) {
                    String message = "Period should be within 1 to 2 months";
                    Alert("Declined!", message);
                } else if (answer.toLowerCase().trim().equalsIgnoreCase("0")) {
                    String message = "You do not qualify for this loan.Your EXAMPLE CREDIT deposits is below the set minimum";
                    Alert("Declined!", message);
                } else if (qualification > 50) {
                    AdvanceActivity.result = answer;
                    String rate = "";
                    // The interest wording depends only on the period text: exactly 1 gives 10
                    // percent, any other value 6 percent.
                    if (EditMonths.getText().toString().equals("1")) {
                        rate = "10";
                    } else {
                        rate = "6";
                    }
                    final String msg = "You qualify for a mobile Loan of " + "up to KES " + answer + ", payable in " + EditMonths.getText().toString() + " month,interest rate " + rate + "% per month";
                    AlertCompleted("Success", msg);
                    resp.setText(msg);
                    // Reads the amount field, which sits in the still-hidden request section. If
                    // it is empty, parsing throws and the catch below takes it, so the toasts are
                    // skipped while the offer dialog stays up.
                    AmountSTR = new Double(AmountToET.getText().toString());

                    // The checks are exclusive: an amount above the limit gets only the
                    // above-limit toast, and otherwise one below 1000 gets the minimum toast. With
                    // a limit of 12500, 15000 triggers the first, 500 the second and 5000 neither.
                    if (AmountSTR > qualification) {
                        CharSequence text = "Your mobile Loan Request has been declined.Amount should be less than KES " + qualification + ".Thank you for using EXAMPLE CREDIT Sacco M-Banking";
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(AdvanceActivity.this, text, duration);
                        toast.show();

                    } else if (AmountSTR < 1000) {
                        CharSequence text = "Amount should be more than KES 1000.Thank you for using EXAMPLE CREDIT Sacco M-Banking.";
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(AdvanceActivity.this, text, duration);
                        toast.show();

                    }
                }
            } catch (Exception e) {

                // Exceptions that carry a message are dropped without output; only those without
                // one print a stack trace.
                if (e.getMessage() == null) {

                    e.printStackTrace();
                }
            }
        }
    }
}
