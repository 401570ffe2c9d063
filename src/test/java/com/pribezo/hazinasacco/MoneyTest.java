/*
 * Drives the money screens under Robolectric as the member JANE and checks both what the app shows
 * and what the test service records. Each test logs in, walks from the main menu to one screen,
 * fills fields and spinners, presses the button and confirms with answer(true). It then reads the
 * alert, toast or field error and the balances held by service. Failures come from changing the
 * member's code to 00000, an unknown recipient, or stopping the service and setting it to null.
 * The assertions fix the starting balances: ORDINARY 25000, HOLIDAY 8000, PETERS 5000 and Shares
 * Capital 20000.
 */
package com.pribezo.hazinasacco;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.pribezo.hazinasacco.base.AnimatedEditTextWidgetsActivity;
import com.pribezo.hazinasacco.base.BackOfficeTransfer;
import com.pribezo.hazinasacco.base.DepositCashActivity;
import com.pribezo.hazinasacco.base.FrontOfficeTransferBTNMyacc;
import com.pribezo.hazinasacco.base.FrontOfficeTransferOTHER;
import com.pribezo.hazinasacco.base.GeneralTransferActivity;
import com.pribezo.hazinasacco.base.LoginUserActivity;
import com.pribezo.hazinasacco.base.MainActivity;
import com.pribezo.hazinasacco.base.PurchaseAirtimeActivity;
import com.pribezo.hazinasacco.base.WithdrawalActivity;
import com.pribezo.hazinasacco.shared.GlobalSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 17: withdrawing, depositing, buying airtime and the three transfers. */
public class MoneyTest extends AppTest {
    /**
     * JANE's two front-office accounts, first and second in her account spinners, and another
     * member's account used as a transfer recipient.
     */
    private static final String ORDINARY = "0101000123456", HOLIDAY = "0101000654321", PETERS = "0202000111222";

    /**
     * Every test enters the app this way, as JANE with the PIN 1234, the same PIN the airtime test
     * types into the PIN box.
     */
    private MainActivity menu() {
        loggedIn(JANE, "1234");
        return start(MainActivity.class);
    }

    /**
     * Reads the balance from the service rather than from a screen, so assertions check what a
     * request really changed.
     */
    private double balance(String account) {
        return service.account(account).balance;
    }

    /** Opens the withdrawal screen with the main account chosen. */
    private WithdrawalActivity withdrawal() throws Exception {
        MainActivity main = menu();
        click(main, R.id.withdraw_img_v);
        WithdrawalActivity withdraw = startNext(main, WithdrawalActivity.class);
        // Index 0 is ORDINARY, as the completed alert in the first test shows.
        select(withdraw, R.id.myAccTransactWithdrawMyPhoneSelAccSpinner, 0);
        return withdraw;
    }

    @Test
    public void aWithdrawalIsCompletedAndTakenOffTheAccount() throws Exception {
        WithdrawalActivity withdraw = withdrawal();
        // 40 is below the minimum, so the screen only sets a field error.
        type(withdraw, R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt, "40");
        click(withdraw, R.id.myAccTransactWithdrawToMyPhoneBtn);
        assertEquals("Amount should be greater than 50", ((EditText) withdraw.findViewById(R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt)).getError());
        ((EditText) withdraw.findViewById(R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt)).setError(null);
        // The error was cleared first, so this assertion proves that the lone dot, which is no
        // number, sets it again.
        type(withdraw, R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt, ".");
        click(withdraw, R.id.myAccTransactWithdrawToMyPhoneBtn);
        assertEquals("Amount should be greater than 50", ((EditText) withdraw.findViewById(R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt)).getError());

        // 25000 - 1500 leaves 23500, and the alert prints the amount as a double, 1500.0.
        type(withdraw, R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt, "1500");
        click(withdraw, R.id.myAccTransactWithdrawToMyPhoneBtn);
        answer(true);
        assertTrue(alert().startsWith("Completed: Dear Customer, your request to withdraw KES 1500.0 from Acc: " + ORDINARY));
        assertEquals(23500, balance(ORDINARY), 0);
    }

    @Test
    public void aRefusedWithdrawalIsReportedAsFailed() throws Exception {
        WithdrawalActivity withdraw = withdrawal();
        type(withdraw, R.id.myAccTransactWithdrawToMyPhoneAmtEdtxt, "1500");
        // With the member's code changed to 00000 the request fails, as asserted below, and the
        // balance stays at 25000.
        service.member(JANE).code = "00000";
        click(withdraw, R.id.myAccTransactWithdrawToMyPhoneBtn);
        answer(true);
        assertEquals("Failed. : Could not connect to the server", alert());
        assertEquals(25000, balance(ORDINARY), 0);
    }

    private DepositCashActivity deposit(int option) throws Exception {
        MainActivity main = menu();
        click(main, R.id.deposit_img_v);
        DepositCashActivity deposit = startNext(main, DepositCashActivity.class);
        // option is the id of the radio button that chooses a panel; the loan panel has its own
        // spinner, amount field and pay button.
        click(deposit, option);
        return deposit;
    }

    @Test
    public void anMpesaDepositCreditsTheChosenAccount() throws Exception {
        DepositCashActivity deposit = deposit(R.id.rdo_fosa);
        // Index 1 is HOLIDAY: 8000 + 700 gives 8700.
        select(deposit, R.id.AccFromSPN, 1);
        type(deposit, R.id.etAmount, "700");
        click(deposit, R.id.bPay);
        assertTrue(alert().startsWith("SENT"));
        assertEquals(8700, balance(HOLIDAY), 0);
    }

    @Test
    public void aDepositGoesToNoAccountLeftFromAnotherPanelAndAFailedOneSaysWhy() throws Exception {
        DepositCashActivity deposit = deposit(R.id.rdo_bosa);
        select(deposit, R.id.AccFromBosa, 0);
        service.member(JANE).code = "00000";
        // The account was picked only on the BOSA panel, so the FOSA panel's spinner holds no
        // choice, the app warns of a null account and Shares Capital stays at 20000.
        click(deposit, R.id.rdo_fosa);
        type(deposit, R.id.etAmount, "700");
        click(deposit, R.id.bPay);
        assertEquals("Warning: account number is null", alert());
        assertEquals(20000, service.member(JANE).bosa.get("Shares Capital").balance, 0);

        deposit = deposit(R.id.rdo_fosa);
        select(deposit, R.id.AccFromSPN, 1);
        type(deposit, R.id.etAmount, "700");
        // With no service to answer, the alert starts with FAILED: but lacks the service's refusal
        // text.
        service.stop();
        service = null;
        click(deposit, R.id.bPay);
        String failed = alert();
        assertTrue(failed, failed.startsWith("FAILED: ") && !failed.endsWith("Could not connect to the server"));
    }

    @Test
    public void aLoanDepositAboveTheLoanIsRefusedAndOneWithinRepaysIt() throws Exception {
        DepositCashActivity deposit = deposit(R.id.rdo_loan);
        select(deposit, R.id.AccloanSPN, 0);
        // 150001 exceeds the loan, which is 150000 as the repayment below shows, so only a field
        // error is set.
        type(deposit, R.id.etAmountloan, "150001");
        click(deposit, R.id.bPayloan);
        assertEquals("Amount is greater than loan", ((EditText) deposit.findViewById(R.id.etAmountloan)).getError());

        // 4999.5 is within the loan: 150000 - 4999.5 leaves 145000.5.
        type(deposit, R.id.etAmountloan, "4999.5");
        click(deposit, R.id.bPayloan);
        assertTrue(alert().startsWith("SENT"));
        assertEquals(145000.5, service.loan("LN0001").balance, 0);
    }

    private AnimatedEditTextWidgetsActivity buyAirtimeUpToThePin() throws Exception {
        MainActivity main = menu();
        click(main, R.id.detailed_img_v);
        answer(true);
        // The list dialog shows only after the answer is handled, so the test waits for it before
        // choosing its first item; the airtime test expects provider ID 4 after this choice.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        PurchaseAirtimeActivity purchase = startNext(main, PurchaseAirtimeActivity.class);
        click(purchase, R.id.rdo_myphone);
        // A lone dot counts as no amount and is refused with a toast before 100 is typed and
        // confirmed.
        type(purchase, R.id.etAmountmyphone, ".");
        click(purchase, R.id.bPurchasemyphone);
        assertEquals("Amount is Required", ShadowToast.getTextOfLatestToast());
        type(purchase, R.id.etAmountmyphone, "100");
        click(purchase, R.id.bPurchasemyphone);
        answer(true);
        // Kept so the airtime test can hand the PIN screen's result back to this screen.
        purchaseScreen = purchase;
        return startNext(purchase, AnimatedEditTextWidgetsActivity.class);
    }

    /**
     * Set by buyAirtimeUpToThePin; JUnit makes a new test instance for each test, so it never
     * carries over.
     */
    private PurchaseAirtimeActivity purchaseScreen;

    /** Types the PIN and lets the PIN box's animation end, which hands the PIN on. */
    private static void enterPin(Activity pin, String digits) {
        type(pin, R.id.txt_pin_entry, digits);
        // idleFor advances the main looper's clock by two seconds of simulated time and runs what
        // was posted for that span, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void airtimeBoughtWithTheRightPinIsDebited() throws Exception {
        AnimatedEditTextWidgetsActivity pin = buyAirtimeUpToThePin();
        assertEquals("4", GlobalSettings.getProviderID());
        enterPin(pin, "1234");
        assertTrue(pin.isFinishing());
        // receiveResult takes the intent that started the PIN screen, next, to find the request
        // code, then passes the PIN screen's result code and intent to the purchase screen.
        shadowOf(purchaseScreen).receiveResult(next, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertTrue(alert().startsWith("Completed: Dear Customer, your request to purchase Airtime KES 100.0 from Acc: " + ORDINARY));
        // 25000 - 100 leaves 24900.
        assertEquals(24900, balance(ORDINARY), 0);
        assertTrue(service.member(JANE).statement.get(0)[1].equals("Airtime Safaricom " + JANE));
    }

    @Test
    public void aWrongPinThreeTimesSendsBackToLogin() throws Exception {
        AnimatedEditTextWidgetsActivity pin = buyAirtimeUpToThePin();
        // Each wrong PIN gives the same toast; after the third the app opens login and nothing is
        // debited.
        for (int i = 0; i < 3; i++) {
            enterPin(pin, "9999");
            assertEquals("PIN does not match", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(LoginUserActivity.class, nextScreen(pin));
        assertEquals(25000, balance(ORDINARY), 0);
    }

    /**
     * card is the tile on the transfer menu and screen the activity it should start, returned
     * typed so tests reach its fields.
     */
    private <T extends Activity> T transfer(int card, Class<T> screen) throws Exception {
        MainActivity main = menu();
        click(main, R.id.f_trans_img_v);
        GeneralTransferActivity transfers = startNext(main, GeneralTransferActivity.class);
        click(transfers, card);
        return startNext(transfers, screen);
    }

    @Test
    public void aTransferBetweenOwnAccountsMovesTheMoney() throws Exception {
        FrontOfficeTransferBTNMyacc own = transfer(R.id.Card_btwmyacc, FrontOfficeTransferBTNMyacc.class);
        select(own, R.id.accFromSPN, 0);
        select(own, R.id.accToSPN, 1);
        // ORDINARY to HOLIDAY: 25000 - 2000 = 23000 and 8000 + 2000 = 10000.
        type(own, R.id.fundsAmtET, "2000");
        click(own, R.id.transferBT);
        answer(true);
        assertTrue(alert().startsWith("Completed"));
        assertEquals(23000, balance(ORDINARY), 0);
        assertEquals(10000, balance(HOLIDAY), 0);
    }

    @Test
    public void theSameAccountTwiceOrTooLittleMoneyIsNoTransfer() throws Exception {
        FrontOfficeTransferBTNMyacc own = transfer(R.id.Card_btwmyacc, FrontOfficeTransferBTNMyacc.class);
        // HOLIDAY in both spinners is refused with a toast before any confirmation.
        select(own, R.id.accFromSPN, 1);
        select(own, R.id.accToSPN, 1);
        type(own, R.id.fundsAmtET, "2000");
        click(own, R.id.transferBT);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You cannot transfer funds to the same account"));

        select(own, R.id.accToSPN, 0);
        // 9000 is more than HOLIDAY's 8000, so the transfer fails and HOLIDAY keeps 8000.
        type(own, R.id.fundsAmtET, "9000");
        click(own, R.id.transferBT);
        answer(true);
        assertTrue(alert().startsWith("Failed: Dear Customer, your request to transfer KES 9000.0 from Account " + HOLIDAY));
        assertEquals(8000, balance(HOLIDAY), 0);
    }

    @Test
    public void aTransferToAnotherMembersAccountIsSent() throws Exception {
        FrontOfficeTransferOTHER other = transfer(R.id.Card_tootherbosaacc, FrontOfficeTransferOTHER.class);
        // The source account label is filled after the screen opens, so the test waits for it
        // before typing the recipient.
        waitUntil(() -> "Ordinary Savings".equals(((android.widget.TextView) other.findViewById(R.id.accFromTV)).getText().toString()));
        type(other, R.id.accToET, PETERS);
        type(other, R.id.fundsAmtET, "1000");
        click(other, R.id.transferBT);
        answer(true);
        assertTrue(alert().startsWith("SENT"));
        // PETERS gets 5000 + 1000 = 6000 and ORDINARY keeps 25000 - 1000 = 24000.
        assertEquals(6000, balance(PETERS), 0);
        assertEquals(24000, balance(ORDINARY), 0);
    }

    @Test
    public void anUnknownAccountOrNoAnswerIsAFailure() throws Exception {
        FrontOfficeTransferOTHER other = transfer(R.id.Card_tootherbosaacc, FrontOfficeTransferOTHER.class);
        waitUntil(() -> ((android.widget.TextView) other.findViewById(R.id.accFromTV)).length() > 0);
        // No member holds this number; the screen stays open, so the same form is reused below
        // with 1000 still typed.
        type(other, R.id.accToET, "0909000000000");
        type(other, R.id.fundsAmtET, "1000");
        click(other, R.id.transferBT);
        answer(true);
        assertEquals("Failed: Your request has failed because the recipent account does not exist. Thank you for using MoneyLink.", alert());
        answer(true);

        // The refusal caused by code 00000 is shown as the server connection failure, and PETERS
        // keeps 5000.
        service.member(JANE).code = "00000";
        type(other, R.id.accToET, PETERS);
        click(other, R.id.transferBT);
        answer(true);
        assertEquals("Failed: Could not connect to the server", alert());
        assertEquals(5000, balance(PETERS), 0);
        answer(true);

        // With the service gone the alert still starts with Failed: but differs from the refusal
        // text.
        service.stop();
        service = null;
        click(other, R.id.transferBT);
        answer(true);
        String failed = alert();
        assertTrue(failed, failed.startsWith("Failed: ") && !failed.endsWith("Could not connect to the server"));
    }

    @Test
    public void aTransferToBosaRaisesTheBosaAccount() throws Exception {
        BackOfficeTransfer bosa = transfer(R.id.Card_tobosaacc, BackOfficeTransfer.class);
        waitUntil(() -> ((android.widget.TextView) bosa.findViewById(R.id.accFromTV2)).length() > 0);
        // Index 1 is Shares Capital: 20000 + 3000 = 23000, while ORDINARY pays 25000 - 3000 =
        // 22000.
        select(bosa, R.id.toAccSPN, 1);
        type(bosa, R.id.AmtET, "3000");
        click(bosa, R.id.transferBT);
        answer(true);
        assertTrue(alert().startsWith("SENT"));
        assertEquals(23000, service.member(JANE).bosa.get("Shares Capital").balance, 0);
        assertEquals(22000, balance(ORDINARY), 0);
    }
}
