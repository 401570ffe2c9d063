/*
 * Exercises the loan calculator, opened from the login screen's bottom bar, and the screens of the
 * loans menu. These cover mobile and emergency loan requests, guarantor lists, repayments and the
 * loan balance list. Every test starts from the data AppTest reloads, so each balance asserted
 * after a request equals the opening figure changed by that one request. Requests are confirmed by
 * answering an alert with answer(true), and their outcome is read from the next alert and from the
 * service's records.
 */
package com.pribezo.hazinasacco;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.pribezo.hazinasacco.base.AdvanceActivitynew;
import com.pribezo.hazinasacco.base.ContentLoansActivity;
import com.pribezo.hazinasacco.base.EmergencyLoanActivity;
import com.pribezo.hazinasacco.base.LnCalc;
import com.pribezo.hazinasacco.base.LoanGuarantee;
import com.pribezo.hazinasacco.base.LoanGuarantorActivity;
import com.pribezo.hazinasacco.base.LoanRepayment;
import com.pribezo.hazinasacco.base.LoanShcheduleActivity;
import com.pribezo.hazinasacco.base.LoansActivity;
import com.pribezo.hazinasacco.base.MyLoansActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 18 to 22: the loan calculator and the loans menu. */
public class LoansTest extends AppTest {
    /**
     * JANE's main account: loans are paid into it and repayments are taken from it.
     */
    private static final String ORDINARY = "0101000123456";

    @Test
    public void theCalculatorChargesInterestOnTheBalanceAndSchedulesEveryMonth() throws Exception {
        // An empty PIN is enough here because the calculator is reached from the login screen,
        // before any login.
        loggedIn(JANE, "");
        LnCalc calc = fromLoginBar(R.id.navigation_loancalc, LnCalc.class);
        select(calc, R.id.Accproducttype, 1);
        // This is the figure shown for the chosen product before any amount is typed.
        assertText("Total payment KES:     106,500", calc, R.id.total_repaymentTV);

        click(calc, R.id.loanCalbtn);
        // The calculator button opens an amount dialog, which is read here as the latest dialog.
        AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.edit1)).setText("12,000");
        // The typed amount "12,000" includes a thousands comma, and the figures asserted below
        // show that the dialog accepts it.
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The recalculation follows the positive button, so the test waits until the dialog closes
        // before reading the text views.
        waitUntil(() -> !amount.isShowing());
        assertText("Monthly repayment KES:    1,065", calc, R.id.monthly_repaymentTV);
        assertText("Total payment KES:     12,780", calc, R.id.total_repaymentTV);

        withText(calc, "Show schedule").performClick();
        List<String> schedule = rows(startNext(calc, LoanShcheduleActivity.class), R.id.miniStatementList);
        // The asserted figures agree with one another. Twelve instalments falling by 10 from 1,120
        // to 1,010 sum to (1,120 + 1,010) / 2 × 12 = 12,780, which is the total, and 12,780 / 12 =
        // 1,065, which is the monthly repayment.
        assertEquals(12, schedule.size());
        assertTrue(schedule.get(0), schedule.get(0).startsWith("1 | ") && schedule.get(0).endsWith(" | 1,120"));
        assertTrue(schedule.get(1).endsWith(" | 1,110"));
        assertTrue(schedule.get(11), schedule.get(11).startsWith("12 | ") && schedule.get(11).endsWith(" | 1,010"));
    }

    private LoansActivity loans(String phone, String pin) {
        loggedIn(phone, pin);
        return start(LoansActivity.class);
    }

    /**
     * Opens the advance screen from the loans menu, picks the mobile loan, types the period in
     * months and taps the limit check, which answers with an alert.
     */
    private AdvanceActivitynew mobileLoan(String phone, String pin, String months) throws Exception {
        LoansActivity loans = loans(phone, pin);
        click(loans, R.id.img_eloan);
        AdvanceActivitynew advance = startNext(loans, AdvanceActivitynew.class);
        click(advance, R.id.rdo_mobileloan);
        type(advance, R.id.txtemonth, months);
        click(advance, R.id.btnCheckLimitSalary);
        return advance;
    }

    @Test
    public void aMobileLoanWithinTheLimitIsPaidIntoTheMainAccount() throws Exception {
        AdvanceActivitynew advance = mobileLoan(JANE, "1234", "1");
        assertEquals("Success: You qualify for a mobile Loan of up to KES 36000, payable in 1 month,interest rate 10% per month", alert());
        // Confirming the qualification alert leaves the request fields ready for an amount.
        answer(true);
        type(advance, R.id.advanceAmountSalary, "50");
        click(advance, R.id.btnRequestmob);
        // 50 is below the minimum of 100, and "." is not a number at all. Both give the same field
        // error and send nothing.
        assertEquals("Amount should be greater than 100", ((EditText) advance.findViewById(R.id.advanceAmountSalary)).getError());
        type(advance, R.id.advanceAmountSalary, ".");
        click(advance, R.id.btnRequestmob);
        assertEquals("Amount should be greater than 100", ((EditText) advance.findViewById(R.id.advanceAmountSalary)).getError());

        // Both amount fields are filled and the limit is checked again; the request is then sent
        // and confirmed.
        type(advance, R.id.advanceAmount, "5000");
        type(advance, R.id.advanceAmountSalary, "5000");
        click(advance, R.id.btnCheckLimitSalary);
        assertTrue(alert().startsWith("Success: "));
        answer(true);
        click(advance, R.id.btnRequestmob);
        answer(true);
        assertTrue(alert().startsWith("Completed!"));
        // The ordinary account opens at 25000 (see the balances test), so 25000 + 5000 = 30000
        // shows that the loan was paid in.
        assertEquals(30000, service.account(ORDINARY).balance, 0);
        // The service records the new loan as ADV0003 with the mobile loan's name.
        assertEquals("Mobile Loan", service.loan("ADV0003").name);
    }

    @Test
    public void aMobileLoanIsDeclinedForAWrongPeriodOrLowDeposits() throws Exception {
        // A period of 3 months is outside the allowed 1 to 2. PETER is then declined because of
        // his deposits, even with a valid period.
        mobileLoan(JANE, "1234", "3");
        assertEquals("Declined!: Period should be within 1 to 2 months", alert());
        mobileLoan(PETER, "4321", "1");
        assertEquals("Declined!: You do not qualify for this loan.Your Nyota SACCO deposits is below the set minimum", alert());
    }

    @Test
    public void aRefusedEmergencyLoanRequestIsReportedAsFailed() throws Exception {
        loggedIn(JANE, "1234");
        EmergencyLoanActivity emergency = start(EmergencyLoanActivity.class);
        type(emergency, R.id.emergeLnAmountET, "5000");
        click(emergency, R.id.emergeRequestBT);
        answer(true);
        // The emergency request is confirmed, but the service refuses it, so the screen reports a
        // failure.
        assertEquals("FAILED: Request not successful, please try again later", alert());
    }

    @Test
    public void guarantorsOfMyLoansAndLoansIGuaranteeAreListed() throws Exception {
        LoansActivity loans = loans(JANE, "1234");
        click(loans, R.id.txt_loanguarantor);
        LoanGuarantorActivity guarantors = startNext(loans, LoanGuarantorActivity.class);
        // Each row joins the loan number, the guarantor's name and the amount. This list shows who
        // guarantees JANE's loan, and the next one shows the loan JANE guarantees.
        assertEquals(Arrays.asList("LN0001 | Peter Otieno | 50000"), rows(guarantors, R.id.lstLoanqurantor));

        // The same menu instance opens the second list, so its next started activity is read
        // again.
        click(loans, R.id.img_loanqurantee);
        LoanGuarantee guaranteed = startNext(loans, LoanGuarantee.class);
        assertEquals(Arrays.asList("LN0002 | Peter Otieno | 15000"), rows(guaranteed, R.id.lstLoanqurantor));
    }

    /** Opens the repayment screen with the main account and the first loan chosen. */
    private LoanRepayment repayment() throws Exception {
        LoansActivity loans = loans(JANE, "1234");
        click(loans, R.id.img_loanrepayment);
        LoanRepayment repay = startNext(loans, LoanRepayment.class);
        // Position 0 of each spinner, taken once the items have loaded, is the main account and
        // the first loan.
        select(repay, R.id.AccFromLoan, 0);
        select(repay, R.id.LoanNoET, 0);
        return repay;
    }

    @Test
    public void aRepaymentLowersTheLoanAndNeedsAnAmount() throws Exception {
        LoanRepayment repay = repayment();
        click(repay, R.id.transferBT);
        // Tapping transfer with an empty amount sets the field error and sends nothing.
        assertEquals(repay.getString(R.string.error_empty), ((EditText) repay.findViewById(R.id.AmtET)).getError());

        type(repay, R.id.AmtET, "10000");
        click(repay, R.id.transferBT);
        answer(true);
        assertTrue(alert().startsWith("SENT: Dear Customer, request to Repay Loan Amount KSH 10000.0"));
        // LN0001 opens at 150000 (see the loan balance test), so 150000 - 10000 = 140000, and the
        // main account falls from 25000 to 15000.
        assertEquals(140000, service.loan("LN0001").balance, 0);
        assertEquals(15000, service.account(ORDINARY).balance, 0);
    }

    @Test
    public void aRepaymentThatCannotReachTheServiceIsReportedAsFailed() throws Exception {
        LoanRepayment repay = repayment();
        type(repay, R.id.AmtET, "10000");
        click(repay, R.id.transferBT);
        // The service is stopped after the request is prepared but before it is confirmed, so only
        // the send fails. Setting the field to null makes the next test's setup start a new
        // service instead of reloading the stopped one.
        service.stop();
        service = null;
        answer(true);
        assertTrue(alert().startsWith("Failed: "));
    }

    @Test
    public void theGuarantorsTwinListsEveryGuarantor() throws Exception {
        loggedIn(JANE, "1234");
        // ContentLoansActivity is opened directly and must list the same guarantor row as
        // LoanGuarantorActivity.
        assertEquals(Arrays.asList("LN0001 | Peter Otieno | 50000"), rows(start(ContentLoansActivity.class), R.id.lstLoanqurantor));
    }

    @Test
    public void myLoansShowTheirBalances() throws Exception {
        LoansActivity loans = loans(JANE, "1234");
        click(loans, R.id.txtmyloans);
        // JANE has a single loan, shown with its balance.
        assertEquals(Arrays.asList("Balance: | Development Loan | KES 150000.00"), rows(startNext(loans, MyLoansActivity.class), R.id.ballist));
    }
}
