/*
 * Builds and shows a loan repayment schedule from values passed in the launching intent. onCreate
 * reads the loan amount, interest rate and number of instalments. calculateloanshedule then fills
 * three parallel lists (instalment number, due date, formatted amount) and calls Display. Display
 * wraps each row in a MiniStatementMD and hands the rows to a MiniStatementAdapter on the list
 * view. The lists are shared fields, so Display relies on calculateloanshedule having just filled
 * them with at least installment entries, while SplitValues, generateRefno and Alert are helpers
 * the schedule path does not call.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.custobjects.MiniStatementMD;
import com.pribezo.hazinasacco.madapter.MiniStatementAdapter;
import com.pribezo.hazinasacco.shared.GlobalSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LoanShcheduleActivity extends AppCompatActivity {

    /**
     * Static and overwritten from GlobalSettings on every onCreate, so all instances see the
     * latest value.
     */
    private static String SURE_SOAP_ADDR;
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    /**
     * The action is built from the namespace plus the method name, so the two stay in step if
     * either changes.
     */
    private static final String SURE_SOAP_ACTION = SURE_WSDL_NAMESPACE + "Ministatement";
    private static final String SURE_METHOD_STATEMENT = "Ministatement";
    private boolean internetStatus = false;

    String PhoneSTR = "";
    String SaccoidSTR= "";
    CardView minstmtCdv;
    Calendar calander;
    SimpleDateFormat simpledateformat;
    /**
     * Parallel lists where index k in each holds column one, two and three of the same row;
     * calculateloanshedule and SplitValues replace all three together.
     */
    private List<String> miniStmtDt;
    private List<String> miniStmtDs;
    private List<String> miniStmtAmounts;
    private List<String> miniStmtStr;
    private String[][] miniStmtArr;
    TextView dateTV, descTV, amountTV;
    private ListView miniStmtListv;
    private MiniStatementAdapter adapter;

    /**
     * repayment holds the loan amount and installment the number of periods, both read from
     * extras; installment also bounds the rows Display shows.
     */
    Double amt=0.0, repayment=0.0, installment=0.0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_statement);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            toolbar.setTitle("Loan Schedule");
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

        minstmtCdv = (CardView) findViewById(R.id.card_view_statement);
        miniStmtStr = new ArrayList<String>();

        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        dateTV = (TextView) findViewById(R.id.dateTitle);
        descTV = (TextView) findViewById(R.id.DescTitle);
        amountTV = (TextView) findViewById(R.id.amountTitle);

        // Without extras no schedule is computed. Missing keys read as 0 or 0.0, and a period of 0
        // makes the per-period share Infinity or NaN, so the loops run zero times and Display
        // shows an empty list with the layout's own headers.
        Bundle bun =getIntent().getExtras();
        if (bun != null) {
            int interest = bun.getInt("interest");
            repayment =bun.getDouble("loanrepayment");
            installment =bun.getDouble("period");
            // Always takes the amortised branch; the loan amount comes from the "loanrepayment"
            // extra and the rate is passed as a percentage per period.
            calculateloanshedule("Amortised", repayment, (double)interest, installment);

        }
    }
    /**
     * Reference is the sacco ID followed by a 14-digit local timestamp, so two calls within the
     * same second return the same value.
     */
    public String generateRefno(){
        calander = Calendar.getInstance();
        simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
        return SaccoidSTR+simpledateformat.format(calander.getTime());
    }

    /**
     * Splits each raw entry of miniStmtStr on ":::" into date, description and amount lists, after
     * making the card visible; an entry with fewer than three parts makes the indexing throw
     * ArrayIndexOutOfBoundsException.
     */
    public void SplitValues() {
        //Show the statement card
        minstmtCdv.setVisibility(View.VISIBLE);

        //Ministmt delimiters --([Date]:::[Desc]:::[Amount])
        miniStmtDt = new ArrayList<String>();
        miniStmtDs = new ArrayList<String>();
        miniStmtAmounts = new ArrayList<String>();

        // Each row array is replaced by the result of split, so the inner length of 3 here is not
        // enforced.
        miniStmtArr = new String[miniStmtStr.size()][3];

        for (int i = 0; i < miniStmtStr.size(); i++) {
            miniStmtArr[i] = miniStmtStr.get(i).split(":::");
            miniStmtDt.add(miniStmtArr[i][0]);
            miniStmtDs.add(miniStmtArr[i][1]);
            miniStmtAmounts.add(miniStmtArr[i][2]);
        }
    }


    /**
     * Fills the three row lists with one entry per period, then shows them; any Opt other than
     * "Amortised" takes the flat branch, where every instalment is the principal share plus
     * interest on that share only.
     */
    private void calculateloanshedule(String Opt, Double loanAmount, Double interest, Double period) {

        //Show the schedule card
        minstmtCdv.setVisibility(View.VISIBLE);

        miniStmtDt = new ArrayList<String>();
        miniStmtDs = new ArrayList<String>();
        miniStmtAmounts = new ArrayList<String>();

        Double finalbal = 0.0;
        // The rate is applied per instalment, not divided by 12: an interest of 12 means 12% per
        // period.
        Double r = interest / 100;

        Double totint = 0.0;
        Double instl = 0.0;
        Double mi = 0.0;
        int i = 1;
        // Equal principal share per period, e.g. 12000 over 12 periods gives 1000.
        Double op = loanAmount / period;
        Double insta = loanAmount / period;
        String sdecamt;


        //  Check if you want to calculate Installments using Reduced Balance or Amortised
        if (Opt == "Amortised") {

            Double Balancc = loanAmount;
            // Runs ceil(period) times, since a double period is compared with an int counter.
            for (int ins1 = 0; ins1 < period; ins1++) {
                // Worked example with 12000, 12% and 12 periods: the first instalment is 1000 +
                // 0.12*12000 = 2440, then the balance drops to 11000 and the second is 1000 + 1320
                // = 2320, falling by 120 each period down to 1120.
                mi = op * r;
                totint = totint + mi;
                //Instalment: principal share plus interest on the outstanding balance
                insta = op + r * Balancc;

                finalbal = Balancc - insta;
                // Balances under 1.0, negatives included, are clamped to zero.
                if (finalbal < 1.0) {
                    finalbal = 0.0;
                }


                this.miniStmtDt.add(String.valueOf(i));

                // Due dates count from today, and because i starts at 1 the first one is a month
                // ahead.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Calendar c = Calendar.getInstance();
                //Due date: i months from today
                c.add(Calendar.MONTH, i);
                //Converting the given date to String
                String strDate = dateFormat.format(c.getTime());
                miniStmtDs.add(strDate);


                // Groups thousands, keeps at most two decimals and drops trailing zeros: 2440
                // becomes "2,440" and 2320.5 becomes "2,320.5".
                sdecamt = new DecimalFormat("###,###,###.##").format(insta);
                miniStmtAmounts.add(sdecamt);
                i++;
                // Principal falls by one share per period, so the next instalment's interest is
                // charged on the smaller balance.
                if (Balancc != op) {
                    Balancc = Balancc - op;
                }


            }
        } else {
            Double Balancc = loanAmount;
            instl = op;
            Double instint = instl * r;
            totint = totint + instint;
            for (int ins1 = 0; ins1 < period; ins1++) {
                // Every instalment here is the same share plus share times rate, e.g. 1000 + 120 =
                // 1120 for the example above.
                mi = op * r;
                totint = totint + mi;
                //Instalment: principal share plus interest
                insta = op + mi;
                finalbal = Balancc - op;
                if (finalbal < 1.0) {
                    finalbal = 0.0;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Calendar c = Calendar.getInstance();
                //Due date: i months from today
                c.add(Calendar.MONTH, i);
                //Converting the given date to String
                String strDate = dateFormat.format(c.getTime());
                this.miniStmtDt.add(String.valueOf(i));
                miniStmtDs.add(strDate);
                i++;
                if (finalbal < 0) {
                    finalbal = -1 * finalbal;
                }
                sdecamt = new DecimalFormat("###,###,###.##").format(insta);
                miniStmtAmounts.add(sdecamt);
                i++;
                Balancc = Balancc - op;
            }


        }
        // Display runs only after all three lists are filled, since it reads them by index.
        Display();
    }

    /**
     * Headers switch to schedule labels only when at least one instalment exists. Each row takes
     * the same index from the three lists, so every list must hold at least installment entries or
     * get throws IndexOutOfBoundsException.
     */
    public void Display() {

        if(installment>0){
            dateTV.setText("NO");
            descTV.setText("DATE");
            amountTV.setText("AMOUNT");
        }

        miniStmtListv = (ListView) findViewById(R.id.miniStatementList);
        ArrayList<MiniStatementMD> miniStmtData = new ArrayList<MiniStatementMD>();
        for (int i=0;i<installment; i++){
            miniStmtData.add(new MiniStatementMD( miniStmtDt.get(i), miniStmtDs.get(i), miniStmtAmounts.get(i)));
        }
        // Each call installs a new adapter in place of any previous one.
        adapter = new MiniStatementAdapter(this, miniStmtData);
        miniStmtListv.setAdapter(adapter);
    }

    /**
     * Shows a non-cancellable message whose Close button dismisses it and finishes this activity;
     * failures while building or showing the dialog are only printed.
     */
    public void Alert(String aMsg) {

        try {
            AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.setCancelable(false);
            dlg.setMessage(aMsg);
            dlg.setButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            dlg.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
