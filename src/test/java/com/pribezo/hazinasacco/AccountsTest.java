/*
 * Drives the menu's mini statement, balances and member details tiles against the service data
 * that AppTest reloads before every test. Each list's rows, with their texts joined by " | ", are
 * compared with fixed expectations. The helpers log a member in through AppTest.loggedIn, open
 * MainActivity, tap a tile and open the screen that the tile starts. Missing data and a refused
 * session are checked through the alert that the screen raises.
 */
package com.pribezo.hazinasacco;

import com.pribezo.hazinasacco.base.ACCMemberActivity;
import com.pribezo.hazinasacco.base.BalancesActivity;
import com.pribezo.hazinasacco.base.MainActivity;
import com.pribezo.hazinasacco.base.MiniStatementActivity;

import org.junit.Test;

import java.util.Arrays;

import saccoservice.SaccoService;

import static org.junit.Assert.assertEquals;

/** Jobs 9, 10 and 11: mini statement, balances and member details, from the menu's tiles. */
public class AccountsTest extends AppTest {

    /**
     * loggedIn only stores the session values, so the menu opens directly without passing through
     * the login screen.
     */
    private MainActivity menu(String phone, String pin) {
        loggedIn(phone, pin);
        return start(MainActivity.class);
    }

    @Test
    public void theMiniStatementShowsEveryTransaction() throws Exception {
        MainActivity main = menu(JANE, "1234");
        click(main, R.id.ministmt_img_v);
        MiniStatementActivity statement = startNext(main, MiniStatementActivity.class);
        // JANE's two transactions come back in the order the list shows them, newest first.
        assertEquals(Arrays.asList("01-12-2026 | Cash withdrawal | -2000.00", "28-11-2026 | Salary deposit | 30000.00"),
                rows(statement, R.id.miniStatementList));
    }

    @Test
    public void aMemberWithNoTransactionsIsTold() throws Exception {
        MainActivity main = menu(PETER, "4321");
        click(main, R.id.ministmt_img_v);
        startNext(main, MiniStatementActivity.class);
        // PETER has no transactions in the data, so the screen raises an alert instead of filling
        // the list.
        assertEquals("No transactions Found.", alert());
    }

    private BalancesActivity balances(String phone, String pin) throws Exception {
        MainActivity main = menu(phone, pin);
        click(main, R.id.balance_img_v);
        return startNext(main, BalancesActivity.class);
    }

    @Test
    public void balancesListEveryAccount() throws Exception {
        BalancesActivity balances = balances(JANE, "1234");
        assertEquals(Arrays.asList("Balance: | Ordinary Savings 0101000123456 | KES. 25000.00",
                "Balance: | Holiday Savings 0101000654321 | KES. 8000.00",
                "Balance: | Deposit Contribution | KES. 120000.00",
                "Balance: | Shares Capital | KES. 20000.00",
                "Balance: | Benevolent Fund | KES. 1500.00"), rows(balances, R.id.ballist));
    }

    @Test
    public void aShortBalanceEntryIsShownToo() throws Exception {
        // The inserted account has a one-character number and a three-letter name and goes to the
        // front of PETER's list, so it becomes the first row. The @Before reload discards it
        // before the next test.
        service.member(PETER).fosa.add(0, new SaccoService.Account(PETER, "7", "Sav", 500));
        BalancesActivity balances = balances(PETER, "4321");
        assertEquals("Balance: | Sav 7 | KES. 500.00", rows(balances, R.id.ballist).get(0));
    }

    @Test
    public void memberDetailsShowTheMemberAndMaskedAccounts() throws Exception {
        MainActivity main = menu(JANE, "1234");
        click(main, R.id.account_info_img_v);
        ACCMemberActivity details = startNext(main, ACCMemberActivity.class);
        assertEquals(Arrays.asList("MEMBER NO: | M0001", "NAME: | Jane Wanjiru", "ID NO: | 22334455",
                "STAFF/PAYROLL NO: | PR1001", "E-MAIL: | jane.wanjiru@example.com"), rows(details, R.id.accMemberDetailsList));
        // The masked numbers keep the last six digits of the numbers shown in the balances; for
        // example, 0101000123456 becomes ***123456.
        assertEquals(Arrays.asList("Ordinary | ***123456", "Holiday | ***654321"), rows(details, R.id.accMemberAccts));
    }

    @Test
    public void aRefusedSessionGetsAnErrorInsteadOfBalances() throws Exception {
        // 9999 is not JANE's PIN 1234, so the service refuses the session and the screen shows the
        // error alert instead of rows.
        balances(JANE, "9999");
        assertEquals("FAILED:  An error occured while processing request, kindly retry later.", alert());
    }
}
