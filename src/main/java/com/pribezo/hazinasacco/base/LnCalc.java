/*
 * Loan calculator screen: a background SOAP call fetches the sacco's loan products, each a
 * ":::"-separated row of name, interest, repayment period and maximum amount, and their names fill
 * a spinner. Picking a product sets both seek bars' maxima and positions. Moving either bar, or
 * typing an amount in the dialog, reruns calculateloan to show the monthly and total repayment.
 * The fields max, interest and RepaymentPeriod hold the chosen product, while loanAmount and
 * loanPeriod hold the bar values that Showschedule passes on to LoanShcheduleActivity. All of them
 * keep their starting values until the response arrives and a product is selected.
 */
package com.pribezo.hazinasacco.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.AmountFormat;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LnCalc extends AppCompatActivity {
    String selectedACCFromSTR;
    private Spinner AccFromSPN;
    Button CalculateTV;
    private TextView InterestET;
    private TextView LnAmountET;
    private TextView PeriodET;
    private TextView MontlyPaymentTV;
    private TextView TotalPaymentsTV;
    private String SelectedNameFromSTR;
    //---------WSS------
    private static String SURE_SOAP_ADDR;
    private static final String SURE_METHOD_LOAN_PRODUCTS = "LoanCalculator";
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_SOAP_ACTION_LOAN_PRODUCTS = SURE_WSDL_NAMESPACE + SURE_METHOD_LOAN_PRODUCTS;
    List<String> AcctsList, AccNamesList;
    /**
     * Rebuilt from AcctsList by each split: column 0 is the product name, 1 the interest, 2 the
     * repayment period in months and 3 the maximum amount.
     */
    private String[][] AccountsArr;
    double monthlyPayment;
    double totalPayment;
    private Button loancalBTN;

    SeekBar seekloanamt, seekperiod;
    int progressvalue=0;
    /**
     * Set by the amount bar, rounded down to hundreds, or by the dialog, unrounded; this is the
     * amount Showschedule sends.
     */
    float loanAmount = 0.0f;
    float str_amt;
    float interestRate = 0.0f;
    /**
     * Starts at 1 but is overwritten by the period listener whenever the period bar moves.
     */
    float loanPeriod = 1.0f;
    String PhoneSTR = "", SaccoidSTR = "";
    private boolean conn = false;
    /**
     * Both stay 0 until a product is selected; Showschedule refuses to continue while max is 0.
     */
    int max = 0,interest = 0;
    int RepaymentPeriod =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ln_calc);
       Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle("Loan Calculator");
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
        AccFromSPN = (Spinner) findViewById(R.id.Accproducttype);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        // Assigned before the task starts below, since doInBackground reads this static address.
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        //------DATA ENCRYPTION-----
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String VCode = prefs.getString("VCode", "");
        String PassStr = GlobalSettings.getPhone() + ":" + VCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        PhoneSTR = CheckEncryption.generatePassword(PassStr, GlobalSettings.getPhone());

        //-----------

        seekloanamt = (SeekBar) findViewById(R.id.seekbar_loanamt);
        seekperiod = (SeekBar) findViewById(R.id.seekbarmonths);
        AcctsList = new ArrayList<String>();
        AccNamesList = new ArrayList<String>();
        loancalBTN = (Button) findViewById(R.id.loanCalbtn);
        LnAmountET = (TextView) findViewById(R.id.txtloanAmt);
        PeriodET = (TextView) findViewById(R.id.txtloanmonths);

        MontlyPaymentTV = (TextView) findViewById(R.id.monthly_repaymentTV);
        TotalPaymentsTV = (TextView) findViewById(R.id.total_repaymentTV);

        TotalPaymentsTV.setPaintFlags(TotalPaymentsTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            conn = new InternetConnStatus(LnCalc.this).Connecting();
        if (conn) {
            try {
                // The task's result is delivered on the main thread only after onCreate returns,
                // so every line below still sees no product data.
                new getLoanProducts().execute(SaccoidSTR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }

            // RepaymentPeriod is still 0 here, so the period bar has a maximum of 0 until a
            // product is chosen.
            seekperiod.setMax(RepaymentPeriod);

        // Shows whatever maximum the layout gave the amount bar, because no product has set it
        // yet.
        LnAmountET.setText("Amount: " + (new DecimalFormat("###,####,###.##")).format(seekloanamt.getMax()));
        PeriodET.setText("Period: " + seekperiod.getMax() + " Months");

        loancalBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAmountDialog("Loan Amount", "amount");
            }
        });

        seekloanamt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Integer division drops the last two digits before multiplying back: progress
                // 12,345 becomes 12,300.
                int roundedamt = (progress / 100);
                roundedamt = (roundedamt * 100);
                loanAmount = roundedamt;
                LnAmountET.setText("Amount: " + (new DecimalFormat("###,###,###.##")).format(roundedamt));
                // Before a product is chosen, interest is 0 and the period bar is at 0, so both
                // figures show 0.
                calculateloan(loanAmount, interest, seekperiod.getProgress());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        seekperiod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                loanPeriod = progress;
                PeriodET.setText("Period: " + progress);

                // Uses the amount bar's raw progress, not the value rounded to hundreds that the
                // amount listener uses.
                calculateloan(seekloanamt.getProgress(), interest, loanPeriod);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Treats interest / 100 as a per-month rate and splits the principal evenly over the period.
     * Each pass adds the equal principal share plus the rate times the balance at that point. The
     * balance then drops by the principal share. The monthly figure shown is the average,
     * totalPayment / period. Example: amount 12,000, interest 1, period 12 gives a share of 1,000
     * and a first payment of 1,000 + 120 = 1,120, leaving 11,000 for the next pass.
     */
    private void calculateloan(float amount, float interest, float period) {
        double monthlyPayment;
        double totalPayment = 0.0;
        double monthlyInterest;
        double monthlyInterestRate;
        double principalPerPeriod;
        double annualInterestRate = interest;
        double currentPrincipal;

        monthlyInterestRate = annualInterestRate / 100.0;
        monthlyPayment = 0.0;
        monthlyInterest = 0.0;

        totalPayment = 0.00;
        // With period 0 the float division does not throw. The loop is skipped and the monthly
        // figure shown is 0.
        principalPerPeriod = (amount / period);

        for (int i = 0; i < period; i++) {

            monthlyInterest = (monthlyInterestRate * principalPerPeriod);

            monthlyPayment = principalPerPeriod + (monthlyInterestRate * amount);

            // Compute current principal
            currentPrincipal = (amount - monthlyPayment);

            if (currentPrincipal < 1.00) {
                currentPrincipal = 0.00;
            }

            // For amount 12,000, interest 1 and period 12, the interest parts are 1% of 12,000,
            // 11,000, …, 1,000, which adds to 780, so the total is 12,780 and the monthly figure
            // 1,065.
            totalPayment += monthlyPayment;

            // Should we make another pass?

            if (amount != principalPerPeriod) {
                amount = (float) (amount - principalPerPeriod);
            }
        }
        MontlyPaymentTV.setText("Monthly repayment KES:    " + (new DecimalFormat("###,###,###.##")).format(period == 0 ? 0 : totalPayment / period));
        TotalPaymentsTV.setText("Total payment KES:     " + (new DecimalFormat("###,###,###.##")).format(totalPayment));
    }

    /**
     * The dialog does not block, so the value returned is the str_amt held when the dialog opens,
     * not the amount typed into it.
     */
    public float showAmountDialog(final String title,final String msg) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(dialogView);
        final EditText edt = (EditText) dialogView.findViewById(R.id.edit1);
        dialogBuilder.setTitle(title);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String amount =edt.getText().toString().replace(",", "").replace(" ", "");
                // Only the "amount" mode is handled; any other msg closes the dialog without
                // changing anything.
                if(msg.equals("amount")){
                    if (AmountFormat.isAmount(amount)) {
                        // Thousands separators and spaces are dropped; the amount is capped at the
                        // product's maximum, as the bar is.
                        float loan = Float.valueOf(amount);
                        // With no product selected max is 0, so every typed amount is capped to 0.
                        str_amt = Math.min(loan, max);
                        // setProgress fires the amount listener, which computes with the rounded bar
                        // value. The call below runs last, so the figures shown, and the schedule,
                        // are for the amount over the period on the bar.
                        seekloanamt.setProgress(Math.round(str_amt));
                        LnAmountET.setText("Amount: " + (new DecimalFormat("#,###.##")).format(str_amt));
                        loanAmount = str_amt;
                        calculateloan(str_amt, interest, seekperiod.getProgress());
                    }else{
                        // An empty field and a non-numeric one get different messages; nothing is
                        // recalculated in either case.
                        Toast.makeText(LnCalc.this,amount.equals("") ? "should not be empty" : "Enter a valid amount",Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog b = dialogBuilder.create();
        b.show();
        return str_amt;
    }

    /**
     * Splits each product row and collects the names in row order for the spinner. AccNamesList is
     * never cleared, so it assumes one call per response.
     */
    private void SplitItems() {
        AccountsArr = new String[AcctsList.size()][4];
        for (int i = 0; i < AcctsList.size(); i++) {
            AccountsArr[i] = AcctsList.get(i).split(":::");

            AccNamesList.add(AccountsArr[i][0]);
        }
        setAccFromData(AccNamesList);
    }
    /**
     * Setting the adapter makes the spinner report its first item as selected once it is laid out,
     * so the first product's values load without a tap.
     */
    public void setAccFromData(final List<String> l) {
        // --- Spinner Here
        final ArrayAdapter SpinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_items, l);
        SpinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        AccFromSPN.setAdapter(SpinnerArrayAdapter);
        AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                switchvalues(AccFromSPN.getSelectedItem().toString());
            }
            // Re-splits every row on each selection and matches on the name. With duplicate names,
            // every match runs the body and the last row wins.
            private void switchvalues(String SelectedNameFromSTR) {
                AccountsArr = new String[AcctsList.size()][4];
                for (int i = 0; i < AcctsList.size(); i++) {
                    AccountsArr[i] = AcctsList.get(i).split(":::");
                    if (SelectedNameFromSTR.equals(AccountsArr[i][0])) {
                        // the amount
                        max = Integer.valueOf(AccountsArr[i][3].replace(",", "").trim());
                        // setProgress runs the amount listener at once, while interest and the
                        // period bar still hold the previous product's values; this listener, and
                        // the period one below, are what update loanAmount and loanPeriod.
                        seekloanamt.setMax(max);
                        seekloanamt.setProgress(max);
                        // the interest
                        interest =Integer.valueOf(AccountsArr[i][1].replace(",", "").trim());

                        // the periods
                        RepaymentPeriod=Integer.valueOf(AccountsArr[i][2].replace(",", "").trim());
                        seekperiod.setMax(RepaymentPeriod);
                        seekperiod.setProgress(RepaymentPeriod);
                        // send to calculator for computation

                        calculateloan(max, interest, RepaymentPeriod);

                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    //----ALERT USER OF ACTIVITY STATUS----
    public void Alert(String title, String message) {

        try {
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The checks are on the selected product's period and maximum, not on the bar values that are
     * sent.
     */
    public void Showschedule(View view) {

        //validate the compulsory
        if (RepaymentPeriod ==  0) {
            Toast.makeText(LnCalc.this, "Loan repayment period is 0", Toast.LENGTH_LONG).show();
        } else if (max ==  0) {
            Toast.makeText(LnCalc.this, "Principal amount is 0", Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(LnCalc.this, LoanShcheduleActivity.class);
            bundle.putInt("interest", interest);
            // loanAmount and loanPeriod come from the bars or the dialog, so the schedule can
            // differ from the product's maximum and full period.
            bundle.putDouble("loanrepayment", loanAmount);
            bundle.putDouble("period", loanPeriod);
            Toast.makeText(LnCalc.this, "Interest "+interest, Toast.LENGTH_LONG).show();
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    /**
     * Fetches the product list for the sacco; the row format is read by SplitItems and
     * switchvalues.
     */
    private class getLoanProducts extends AsyncTask<String, Void, SoapObject> {

        private final ProgressDialog dlgg = new ProgressDialog(LnCalc.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_LOAN_PRODUCTS);
                // The sacco id is read from the field rather than from the execute argument; both
                // hold the same value.
                request.addProperty("saccoID", SaccoidSTR);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // ksoap2's dotNet flag shapes the envelope for a .NET-style service at the tempuri
                // namespace.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
                androidHttpTransport.call(SURE_SOAP_ACTION_LOAN_PRODUCTS, envelope);
                return (SoapObject) envelope.getResponse();
            } catch (Exception ex) {

            }
            // Every failure, including a response that is not a SoapObject, ends here as null,
            // which onPostExecute reports as a connection failure.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            if (result == null) {
                Toast.makeText(LnCalc.this, "Unable to get loan product types....: could not connect to the server", Toast.LENGTH_LONG).show();
                return;
            }
            try {

                // A response with no properties leaves the spinner empty.
                if (result.getPropertyCount() > 0) {
                    for (int d = 0; d < result.getPropertyCount(); d++) {
                        // Each property's string form is one ":::"-separated product row, appended
                        // in server order.
                        AcctsList.add(result.getProperty(d).toString());
                    }
                    SplitItems();
                }
            } catch (Exception ex) {
                // Exceptions without a message are only printed; others raise a toast, and the
                // spinner keeps whatever was loaded before the failure.
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                } else {
                    Toast.makeText(LnCalc.this, "Unable to get loan product types....: ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
