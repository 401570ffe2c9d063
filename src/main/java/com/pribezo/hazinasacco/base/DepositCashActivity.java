/*
 * Lets a member send a cash deposit request to one of four destinations through SOAP calls to a
 * server whose address comes from GlobalSettings: a member account, a share or deposit category, a
 * current loan, or a typed account. Each radio button shows its section. For member accounts and
 * loans it also starts a background task that fetches ":::"-separated rows, turns them into
 * spinner labels and records the chosen account in SelectedACCNoFromSTR. A pay button then reads
 * that shared selection and its section's amount and runs TransferrASync, which sends phone, sacco
 * ID, account and amount and reports the server's answer. Results and errors are shown through
 * Alert, whose Close button ends the activity.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.AmountFormat;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DepositCashActivity extends AppCompatActivity {
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    private static final String SURE_METHOD_TRANSFER = "InsertPaybill";
    private static final String SURE_METHOD_LOANS = "CurrentLoans";
    private static final String SURE_METHOD_ACCTS = "MemberAccounts";
    /**
     * Each SOAP action is the namespace followed by the method name, and each task pairs its
     * action with a request built from the same method name.
     */
    private static final String SURE_SOAP_ACTION_TRANSFER = SURE_WSDL_NAMESPACE + SURE_METHOD_TRANSFER;
    private static final String SURE_SOAP_ACTION_LOANS = SURE_WSDL_NAMESPACE + SURE_METHOD_LOANS;
    /**
     * Not final: onCreate sets it from GlobalSettings and all three background tasks read it, so
     * onCreate must run before any task starts.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_SOAP_ACTION_ACCTS = SURE_WSDL_NAMESPACE + SURE_METHOD_ACCTS;
    /**
     * Fixed labels for the BOSA spinner; the chosen label itself is sent as the account.
     */
    List<String> ACCToArrList;
    String PAYBILL_NUMBER = "YOUR_PAYBILL_NUMBER";

    String  PASSKEY = "YOUR_PASSKEY";

    static String mytext = "";
    /**
     * PhoneSTR is the plain phone used by transfers; Passw is the generated value sent in the
     * phone field of the account and loan queries.
     */
    String PhoneSTR = "", Passw = "";
    String SaccoidSTR = "";
    /**
     * Balance text of the selected loan, possibly with commas and a leading space; the loan
     * spinner fills it and the loan pay button parses it.
     */
    String LoanAmt = "";
    /**
     * Raw loan rows from the last CurrentLoans reply; emptied each time the loan section is
     * chosen.
     */
    private List<String> balLST;
    List<String> AccNamesList;
    EditText etAmount, etAmountBosa, etAmountLoan, etAmountother, etaccno, etPhoneNumber;
    Button bPay, bLoan, bBOSA, bother, bConfirm;
    LinearLayoutCompat lnrbosa, lnrfosa, lnrloan, lnrother;
    private boolean conn = false;
    /**
     * Raw member account rows; emptied before each MemberAccounts fetch so that repeated choices
     * do not pile up rows.
     */
    List<String> AcctsFrom;
    List<String> AccNameListFrom;
    /**
     * Selection shared by the FOSA, BOSA and loan sections. It holds an account number or a BOSA
     * label, set by whichever spinner last reported a selection. Choosing FOSA or loan resets it
     * to null until their spinner reports one.
     */
    String SelectedACCNoFromSTR,SelectedNameFromSTR;
    private String[][] AccountsArr;
    /**
     * Split rows: balArray holds loans and AccountArrFrom holds member accounts.
     */
    private String[][] balArray, AccountArrFrom;

    RadioGroup RGroup_radios;
    RadioButton rdobosa, rdofosa, rdoloan, rdoother;
    Spinner AccFromSPN, accBosaSPN, accLoanSPN;

    /**
     * Wires the toolbar, fills the fixed BOSA list, reads session values, builds Passw and
     * attaches the section listeners; setUp wires the pay buttons only when a connection is found
     * at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_cash);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Deposit Cash Via MPESA");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The navigation arrow behaves like the back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        balLST = new ArrayList<>();
        AcctsFrom = new ArrayList<>();
        AccNameListFrom = new ArrayList<>();
        AccNamesList = new ArrayList<>();
        ACCToArrList = new ArrayList<>();
        ACCToArrList.add("Shares Capital");
        ACCToArrList.add("Deposit Contribution");


        RGroup_radios = (RadioGroup) findViewById(R.id.RGroup_radios);

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DepositCashActivity.this);
        String VCodeSharedPref = preferences.getString("VCode", "");

        // Phone, stored VCode (empty when none is saved), PIN and sacco ID are joined with colons;
        // CheckEncryption turns this into Passw, with the phone as its second input.
        String rawPassw = GlobalSettings.getPhone() + ":" + VCodeSharedPref + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID();
        Passw = CheckEncryption.generatePassword(rawPassw, GlobalSettings.getPhone());

        AccFromSPN = (Spinner) findViewById(R.id.AccFromSPN);
        accBosaSPN = (Spinner) findViewById(R.id.AccFromBosa);
        accLoanSPN = (Spinner) findViewById(R.id.AccloanSPN);

        rdofosa = (RadioButton) findViewById(R.id.rdo_fosa);
        rdobosa = (RadioButton) findViewById(R.id.rdo_bosa);
        rdoloan = (RadioButton) findViewById(R.id.rdo_loan);
        rdoother = (RadioButton) findViewById(R.id.rdo_other);

        lnrbosa = (LinearLayoutCompat) findViewById(R.id.paybillBosa);
        lnrfosa = (LinearLayoutCompat) findViewById(R.id.paybillFosa);
        lnrloan = (LinearLayoutCompat) findViewById(R.id.paybillLoan);
        lnrother = (LinearLayoutCompat) findViewById(R.id.paybillother);

        // These listeners fire on both check and uncheck, so each acts only when its own button is
        // checked, once per choice.
        rdofosa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rdofosa.isChecked()) {
                    // Drops any selection left from another section, so FOSA pay refuses to send
                    // until a member account is picked.
                    SelectedACCNoFromSTR = null;
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.VISIBLE);
                            lnrbosa.setVisibility(View.GONE);
                            lnrloan.setVisibility(View.GONE);
                            lnrother.setVisibility(View.GONE);
                            // The fetch appends rows, so old rows are dropped first.
                            if (!AcctsFrom.isEmpty()) {
                                AcctsFrom.clear();
                            }
                            // Passw goes in the phone field of the MemberAccounts request.
                            new getMemberaccount().execute(Passw, SaccoidSTR);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }

                }
            }
        });

        rdobosa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rdobosa.isChecked()) {
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.GONE);
                            lnrbosa.setVisibility(View.VISIBLE);
                            lnrloan.setVisibility(View.GONE);
                            lnrother.setVisibility(View.GONE);
                            // No fetch here: the BOSA spinner uses the two fixed labels.
                            setAccToSpinner();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        rdoloan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rdoloan.isChecked()) {
                    // Same reset as the FOSA section, so loan pay waits for a loan to be picked.
                    SelectedACCNoFromSTR = null;
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.GONE);
                            lnrbosa.setVisibility(View.GONE);
                            lnrloan.setVisibility(View.VISIBLE);
                            lnrother.setVisibility(View.GONE);
                            if (!balLST.isEmpty()) {
                                balLST.clear();
                            }
                            // Results are appended to balLST and split by SplitACC.
                            new getLoans().execute(Passw, SaccoidSTR);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        rdoother.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rdoother.isChecked()) {
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        try {
                            lnrfosa.setVisibility(View.GONE);
                            lnrbosa.setVisibility(View.GONE);
                            lnrloan.setVisibility(View.GONE);
                            // This section needs no fetched data; its account is typed into
                            // etaccno.
                            lnrother.setVisibility(View.VISIBLE);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        // Without a connection setUp is skipped and the alert's Close ends the activity.
        conn = new InternetConnStatus(this).Connecting();
        if (conn) {
            try {
                setUp();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Alert("NO CONNECTION", "No internet connection");
        }

    }
    /**
     * Binds the fixed labels to the BOSA spinner; its selection listener stores the chosen label
     * in SelectedACCNoFromSTR.
     */
    public void setAccToSpinner() {
        ArrayAdapter<String> dataAdapterFrom = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_items, ACCToArrList);
        dataAdapterFrom.setDropDownViewResource(R.layout.spinner_item);
        accBosaSPN.setAdapter(dataAdapterFrom);

        accBosaSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The chosen label stays as the account value, so BOSA pay sends "Shares Capital"
                // or "Deposit Contribution" as acc.
                SelectedACCNoFromSTR = accBosaSPN.getSelectedItem().toString();
                switch (SelectedACCNoFromSTR){

                    case "Shares Capital":
                        SelectedACCNoFromSTR = "Shares Capital";
                        break;
                    case "Deposit Contribution":
                        SelectedACCNoFromSTR = "Deposit Contribution";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    /**
     * Shows a modal dialog that cannot be cancelled. Its only button, Close, dismisses it and
     * finishes the activity, so every alert, success included, returns the user to the previous
     * screen.
     */
    public void Alert(String title, String Body) {
        try {
            AlertDialog AD = new AlertDialog.Builder(DepositCashActivity.this).create();
            AD.setCancelable(false);
            AD.setTitle(title);
            AD.setMessage(Body);
            AD.setButton("Close",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            AD.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the amount fields and buttons and attaches one handler per section. Each pay handler
     * gathers phone, sacco ID, account and amount and passes them to TransferrASync in that order.
     */
    private void setUp() {
        etAmount = ((EditText) this.findViewById(R.id.etAmount));
        etAmountBosa = ((EditText) this.findViewById(R.id.etAmountBOSA));
        etAmountLoan = ((EditText) this.findViewById(R.id.etAmountloan));
        etAmountother = ((EditText) this.findViewById(R.id.etAmountother));
        etaccno = ((EditText) this.findViewById(R.id.etaccno));

        bPay = (Button) this.findViewById(R.id.bPay);
        bBOSA = (Button) this.findViewById(R.id.bBOSA);
        bLoan = (Button) this.findViewById(R.id.bPayloan);
        bother = (Button) this.findViewById(R.id.bPayother);
        bConfirm = (Button) this.findViewById(R.id.bConfirm);

        bPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                final String amount = etAmount.getText().toString().trim();
                // Drops the first character of the stored phone, and the later replaceAll removes
                // any remaining plus signs; for example "+12345" becomes "12345". An empty
                // PhoneSTR makes substring throw.
                final String phone = PhoneSTR.substring(1);
                final String accNo = SelectedACCNoFromSTR;
                // A FOSA account must have been picked from AccFromSPN; an empty amount makes the
                // button do nothing, with no message.
                if (SelectedACCNoFromSTR == null) {
                    Alert("Warning", "account number is null");
                } else if (amount.length() > 0 && phone.length() > 0 && accNo.length() > 0) {
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        new TransferrASync().execute(phone.replaceAll("\\+", ""), SaccoidSTR, accNo,
                                amount);
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        bother.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                final String amount = etAmountother.getText().toString().trim();
                final String phone = PhoneSTR.substring(1);
                // Typed account number; an empty field, like an empty amount, makes the button do
                // nothing.
                final String accNo = etaccno.getText().toString().trim();
                if (accNo == null) {
                    Alert("Warning", "account number is null");
                } else if (amount.length() > 0 && phone.length() > 0 && accNo.length() > 0) {
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        new TransferrASync().execute(phone.replaceAll("\\+", ""), SaccoidSTR, accNo,
                                amount);
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });

        bLoan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                final String amount = etAmountLoan.getText().toString().trim();
                final String phone = PhoneSTR.substring(1);
                final String accNo = SelectedACCNoFromSTR;
                if (SelectedACCNoFromSTR == null) {
                    Alert("Warning", "account number is null");
                } else if (amount.length() > 0 && phone.length() > 0 && accNo.length() > 0) {
                    // LoanAmt is the third part of the loan label. Commas are removed and spaces
                    // trimmed, so " 12,500.75" parses to 12500.75; this parse runs before the
                    // typed amount is checked.
                    double amountloan = Double.parseDouble(LoanAmt.replace(",","").trim());

                    // An amount that is not a number is refused; otherwise it may not exceed the
                    // loan, e.g. 12500.75 allows 12500.75 and rejects 12501.
                    if (!AmountFormat.isAmount(amount)) {
                        etAmountLoan.setError("Enter a valid amount");
                    } else if(Double.parseDouble(amount) > amountloan){
                        etAmountLoan.setError("Amount is greater than loan");
                    }else {
                        // Clears any earlier error once the amount passes.
                        etAmountLoan.setError(null);
                        conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                        if (conn) {
                            new TransferrASync().execute(phone.replaceAll("\\+", ""), SaccoidSTR, accNo,
                                    amount);
                        }else {
                            Alert("NO CONNECTION", "No internet connection");
                        }
                    }
                }
            }
        });

        bBOSA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                final String amount = etAmountBosa.getText().toString().trim();
                final String phone = PhoneSTR.substring(1);
                // Here the account is the BOSA label chosen in accBosaSPN.
                final String accNo = SelectedACCNoFromSTR;
                if (SelectedACCNoFromSTR == null) {
                    Alert("Warning", "account number is null");
                } else if (amount.length() > 0 && phone.length() > 0 && accNo.length() > 0) {
                    conn = new InternetConnStatus(DepositCashActivity.this).Connecting();
                    if (conn) {
                        new TransferrASync().execute(phone.replaceAll("\\+", ""), SaccoidSTR, accNo,
                                amount);
                    }else {
                        Alert("NO CONNECTION", "No internet connection");
                    }
                }
            }
        });
        // Looks up a stored payment id through confirmLastPayment.
        bConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmLastPayment();
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the item with id AccFromBosa is handled, again through confirmLastPayment;
        // returning false leaves other items to default handling.
        switch (item.getItemId()) {
            case R.id.AccFromBosa:
                confirmLastPayment();
                return true;

            default:
                return false;
        }
    }

    /**
     * Reads chowderTransactionId from preferences private to this package and shows a short toast
     * only when none is stored.
     */
    private void confirmLastPayment() {
        SharedPreferences sharedpreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String paymentTransactionId = sharedpreferences.getString("chowderTransactionId", null);
        if (paymentTransactionId == null) {
            Toast.makeText(getApplicationContext(), "No previous transaction available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the member's current loans under a progress dialog and fills the loan spinner;
     * params are Passw, then the sacco ID.
     */
    private class getLoans extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dialog = new ProgressDialog(
                DepositCashActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Getting loans...");
            this.dialog.show();
        }

        @Override
        protected SoapObject doInBackground(String... params) {

            final SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,
                    SURE_METHOD_LOANS);
            try {

                // params[0] is Passw, sent under the name phone.
                request.addProperty("phone", params[0].toString());
                request.addProperty("saccoID", params[1].toString());
                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                // dotNet makes ksoap2 encode the request in the style that .NET services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                final HttpTransportSE transporter = new HttpTransportSE(SURE_SOAP_ADDR);
                transporter.call(SURE_SOAP_ACTION_LOANS, envelope);
                // Any failure, including a response that is not a SoapObject, becomes null and
                // onPostExecute reports it.
                return (SoapObject) envelope.getResponse();
            } catch (Exception ex) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(SoapObject result) {

            // A null reply shows FAILED; a reply with no properties shows nothing and leaves the
            // spinner unchanged.
            if (result == null) {
                Alert("FAILED", " An error occured while processing request, kindly retry later.");
            } else {

                if (result.getPropertyCount() > 0) {
                    // A first property of REFEXISTS or INSUFFICIENT, in any letter case, is
                    // treated as a status word rather than a loan row.
                    if (result.getProperty(0).toString().equalsIgnoreCase("REFEXISTS")) {
                        Alert("FAILED", "connect to the server.");

                    } else if (result.getProperty(0).toString().equalsIgnoreCase("INSUFFICIENT")) {
                        Alert("FAILED", "You have insufficient funds to request for this service.");

                    } else {
                        // Rows append to balLST, which the loan radio listener cleared before this
                        // fetch.
                        for (int i = 0; i < result.getPropertyCount(); i++) {

                            balLST.add(result.getProperty(i).toString());
                            Log.d("Result", result.getProperty(i).toString());
                        }

                        SplitACC();
                    }
                }
            }
            // Dismissed on every branch, after any Alert above has been created.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        public void SplitACC() {

            try {
                AccNamesList.clear();
                // A first entry without the ":::" separator is taken to mean no data. Only the
                // first entry is tested.
                if (!balLST.get(0).contains(":::")) {
                    Alert("No Data Found", "Could not load data");
                } else {
                    // Each row of 4 is replaced by the split result. An entry with fewer than
                    // three ":::" parts throws on index, and the catch says no data was loaded.
                    balArray = new String[balLST.size()][4];
                    for (int i = 0; i < balLST.size(); i++) {
                        // Each entry is ":::"-separated; the first three parts are shown in the spinner
                        balArray[i] = balLST.get(i).split(":::");

                        AccNamesList.add(balArray[i][0] + ": " + balArray[i][1] + ": " + balArray[i][2]);
                    }
                    setAccFromDataMemberAccount(AccNamesList);
                }
            } catch (Exception e) {
                Alert("No Data Found", "Could not load data");
            }

        }

        /**
         * Fills the loan spinner with "number: name: balance" labels and keeps the chosen loan's
         * parts.
         */
        public void setAccFromDataMemberAccount(List<String> bal) {
            ArrayAdapter<String> dataAdapterFrom = new ArrayAdapter<String>(
                    DepositCashActivity.this, R.layout.spinner_items, bal);
            dataAdapterFrom.setDropDownViewResource(R.layout.spinner_item);
            accLoanSPN.setAdapter(dataAdapterFrom);

            accLoanSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                        SelectedACCNoFromSTR = accLoanSPN.getSelectedItem().toString();
                        if (SelectedACCNoFromSTR != null) {
                            // Splits the shown label back on ":". "L01: School: 12,500.75" gives
                            // "L01", " School" and " 12,500.75"; the leading spaces stay in the
                            // name and in LoanAmt. A part that itself holds a colon shifts the
                            // later fields.
                            String[] rs = SelectedACCNoFromSTR.split(":");
                            SelectedACCNoFromSTR = rs[0];
                            SelectedNameFromSTR = rs[1];
                            LoanAmt = rs[2].toString();
                        }
                    }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

        }
    }

    /**
     * Sends a deposit request with four params in this order: phone, sacco ID, account and amount.
     */
    private class TransferrASync extends
            AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(
                DepositCashActivity.this);
        /**
         * Holds the exception message; written in doInBackground and read in onPostExecute, where
         * AsyncTask makes the background write visible.
         */
        private String error;

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Please wait Connecting to Safaricom...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                final SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,
                        SURE_METHOD_TRANSFER);

                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);
                request.addProperty("acc", params[2]);
                request.addProperty("amount", params[3]);

                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                final HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        SURE_SOAP_ADDR);
                androidHttpTransport.call(
                        SURE_SOAP_ACTION_TRANSFER, envelope);
                // A SoapFault body falls through to return null with error unset, which shows the
                // generic failure text.
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    final SoapObject resoapb = (SoapObject) envelope.bodyIn;
                    // Only the last property of the reply is read, trimmed, as the status.
                    return String.valueOf(
                            resoapb.getProperty(resoapb.getPropertyCount() - 1)).trim();
                }

            } catch (Exception ex) {
                error = ex.getMessage();
            }

            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (result == null) {
                    // The message of a thrown exception is shown when there is one, otherwise a
                    // generic text.
                    Alert("FAILED", error != null ? error : "Could not connect to the server");
                } else if (result.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
                    Alert("SENT","Please wait for a pop up from Safaricom and enter your Service PIN.");
                } else {
                    Alert("Failed", "Please check your internet connection.");
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches member accounts for the FOSA section and fills AccFromSPN; params are Passw, then
     * the sacco ID.
     */
    private class getMemberaccount extends AsyncTask<String, Void, SoapObject> {
        private final ProgressDialog dlgg = new ProgressDialog(DepositCashActivity.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SoapObject doInBackground(String... params) {
            try {
                final SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);
                request.addProperty("phone", params[0]);
                request.addProperty("saccoID", params[1]);

                final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                final HttpTransportSE androidHttpTransport = new HttpTransportSE(
                        SURE_SOAP_ADDR);
                androidHttpTransport.call(
                        SURE_SOAP_ACTION_ACCTS, envelope);
                return (SoapObject) envelope.getResponse();

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            try {

                // A null result throws here and lands in the catch, as does a row that
                // SplitItemsAccounts cannot read.
                if (result.getPropertyCount() > 0) {
                    for (int i = 0; i < result.getPropertyCount(); i++) {
                        AcctsFrom.add(result.getProperty(i).toString());
                    }
                    SplitItemsAccounts();
                }

            } catch (Exception ex) {
                // Exceptions without a message are only printed; those with one show a toast.
                if (ex.getMessage() == null) {
                    ex.printStackTrace();
                } else {
                    Toast.makeText(DepositCashActivity.this, "Unable to get Accounts....: ", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Builds "account: name" labels from "account:::name" rows; for example "A100:::Savings"
         * becomes "A100: Savings". A row with fewer than two parts throws and onPostExecute shows
         * the toast. Extra parts are ignored.
         */
        private void SplitItemsAccounts() {
            AccNameListFrom.clear();

            // Each row is then replaced by its split result, so a row's length is that of the
            // split, not 2.
            AccountArrFrom = new String[AcctsFrom.size()][2];
            for (int i = 0; i < AcctsFrom.size(); i++) {


                AccountArrFrom[i] = AcctsFrom.get(i).split(":::");
                AccNameListFrom.add(AccountArrFrom[i][0] + ": " + AccountArrFrom[i][1]);
            }

            setAccFromDataMemberAccount(AccNameListFrom);
        }

        /**
         * Sets AccFromSPN's list and the listener that records the chosen account.
         */
        public void setAccFromDataMemberAccount(List<String> bal) {
            ArrayAdapter<String> dataAdapterFrom = new ArrayAdapter<String>(DepositCashActivity.this, R.layout.spinner_items, bal);
            dataAdapterFrom.setDropDownViewResource(R.layout.spinner_item);
            AccFromSPN.setAdapter(dataAdapterFrom);

            AccFromSPN.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                    SelectedACCNoFromSTR = AccFromSPN.getSelectedItem().toString();
                    if (SelectedACCNoFromSTR != null) {
                        // "A100: Savings" splits into "A100" and " Savings"; only the number is
                        // sent by the FOSA pay button.
                        String[] rs = SelectedACCNoFromSTR.split(":");
                        SelectedACCNoFromSTR = rs[0];
                        SelectedNameFromSTR = rs[1];
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

        }

    }

}
