/*
 * Covers login with the PIN. The login helper stores a session with an empty PIN, types the PIN
 * and taps the Login button, and each test then checks which screen starts next or which error
 * appears. A correct PIN opens MainActivity and fills GlobalSettings. PETER's issued PIN leads to
 * ChangePassword, and an empty or wrong PIN is refused.
 */
package com.pribezo.hazinasacco;

import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import com.pribezo.hazinasacco.base.ChangePassword;
import com.pribezo.hazinasacco.base.LogiUserActivity;
import com.pribezo.hazinasacco.base.LoginUserActivity;
import com.pribezo.hazinasacco.base.MainActivity;
import com.pribezo.hazinasacco.shared.GlobalSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: logging in with the PIN. */
public class LoginTest extends AppTest {

    private LoginUserActivity login(String phone, String pin) {
        // With an empty PIN stored, GlobalSettings can only get the PIN from the login itself,
        // which theRightPinOpensTheMenu then checks.
        loggedIn(phone, "");
        LoginUserActivity login = start(LoginUserActivity.class);
        type(login, R.id.loginPassword, pin);
        withText(login, "Login").performClick();
        return login;
    }

    @Test
    public void theRightPinOpensTheMenu() throws Exception {
        LoginUserActivity login = login(JANE, "1234");
        assertEquals(MainActivity.class, nextScreen(login));
        assertEquals(JANE, GlobalSettings.getPhone());
        assertEquals("1234", GlobalSettings.getPIN());
    }

    @Test
    public void anIssuedPinMustBeChangedFirst() throws Exception {
        assertEquals(ChangePassword.class, nextScreen(login(PETER, "4321")));
    }

    @Test
    public void anEmptyOrWrongPinIsRefused() throws Exception {
        LoginUserActivity login = login(JANE, "");
        // The snackbar's text view exists only once the snackbar is shown, so the test waits for
        // it to appear.
        waitUntil(() -> login.findViewById(R.id.snackbar_text) != null);
        assertEquals("Please enter PIN", ((TextView) login.findViewById(R.id.snackbar_text)).getText().toString());

        type(login, R.id.loginPassword, "9999");
        withText(login, "Login").performClick();
        // 9999 is not JANE's PIN, so the login is refused with an alert.
        assertTrue(alert().startsWith("Login Failed"));
    }

    @Test
    public void theBottomNavigationNamesTheTappedItem() {
        LogiUserActivity navigation = start(LogiUserActivity.class);
        ((BottomNavigationView) navigation.findViewById(R.id.navigationbottom)).getMenu().performIdentifierAction(R.id.navigation_loancalc, 0);
        // The message view takes the title of the tapped item.
        assertText("Loan Calculator", navigation, R.id.message);
    }
}
