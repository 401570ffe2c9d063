/*
 * Covers fingerprint login, changing the PIN, the find-us screen with its website, and the menu's
 * share and logout items. The fingerprint tests configure Robolectric's fingerprint shadow and
 * fire its success or failure callbacks. The PIN change goes through the navigation drawer, after
 * which the service's stored PIN and the UserPIN preference are compared. The website and share
 * tests inspect the started intents and call the WebViewClient callbacks directly.
 */
package com.pribezo.hazinasacco;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.pribezo.hazinasacco.base.BalancesActivity;
import com.pribezo.hazinasacco.base.ChangePassword;
import com.pribezo.hazinasacco.base.FindusA;
import com.pribezo.hazinasacco.base.LoginUserActivity;
import com.pribezo.hazinasacco.base.MainActivity;
import com.pribezo.hazinasacco.navigation.WebSite;
import com.pribezo.hazinasacco.shared.GlobalSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5, 7 and 8: fingerprint login, changing the PIN, finding the office, sharing and logging out. */
public class MenuTest extends AppTest {

    /**
     * Returns the shadow behind the application's FingerprintManager. It always reports hardware,
     * and it reports enrolment as requested.
     */
    private ShadowFingerprintManager sensor(boolean enrolled) {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(enrolled);
        return sensor;
    }

    @Test
    public void anEnrolledFingerLogsInOnceThePinHasBeenUsedAndAnUnknownOneDoesNot() throws Exception {
        // The empty PIN leaves no UserPIN stored, so the first fingerprint match has no session to
        // restore.
        loggedIn(JANE, "");
        ShadowFingerprintManager sensor = sensor(true);
        FingerprintActivity finger = start(FingerprintActivity.class);
        sensor.authenticationSucceeds();
        assertText("Log in with your PIN first", finger, R.id.fingerprint_status);
        // No screen starts, and the activity stays on its message.
        assertNull(shadowOf(finger).getNextStartedActivity());

        // A PIN login here stores the PIN in preferences, and the later fingerprint match reads it
        // from there.
        LoginUserActivity login = start(LoginUserActivity.class);
        type(login, R.id.loginPassword, "1234");
        withText(login, "Login").performClick();
        assertEquals(MainActivity.class, nextScreen(login));
        // Clearing the session values shows that the fingerprint match restores the phone and PIN
        // from preferences rather than finding them already set.
        GlobalSettings.setPhone("");
        GlobalSettings.setPIN("");
        login = start(LoginUserActivity.class);
        click(login, R.id.fingerprint_icon);
        finger = startNext(login, FingerprintActivity.class);
        sensor.authenticationFails();
        assertText("Fingerprint not recognised, try again", finger, R.id.fingerprint_status);
        // A miss leaves the screen open, so the following match still logs in.
        assertFalse(finger.isFinishing());
        sensor.authenticationSucceeds();
        MainActivity main = startNext(finger, MainActivity.class);
        click(main, R.id.balance_img_v);
        // The five balance rows load only if the service accepts the restored phone and PIN.
        assertEquals(5, rows(startNext(main, BalancesActivity.class), R.id.ballist).size());
    }

    @Test
    public void withNoEnrolledFingerTheScreenSaysSo() {
        sensor(false);
        assertText("No fingerprint is enrolled on this phone", start(FingerprintActivity.class), R.id.fingerprint_status);
    }

    private ChangePassword changePin(String current, String pin, String confirm) throws Exception {
        loggedIn(JANE, "1234");
        MainActivity main = start(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.draw_change_pin, 0);
        ChangePassword change = startNext(main, ChangePassword.class);
        type(change, R.id.etcurrentpassword, current);
        type(change, R.id.etnewPIN, pin);
        type(change, R.id.etConfirmPIN, confirm);
        click(change, R.id.btnChangePin);
        return change;
    }

    @Test
    public void theNewPinIsStoredAndLogsInNextTime() throws Exception {
        changePin("1234", "5678", "5678");
        // Accepting the confirmation alert sends the change, and the result arrives in a second
        // alert.
        answer(true);
        assertTrue(alert().startsWith("Success"));
        assertEquals("5678", service.member(JANE).pin);
        // The new PIN is saved both in the service and in the UserPIN preference that the
        // fingerprint login reads.
        assertEquals("5678", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("UserPIN", ""));

        LoginUserActivity login = start(LoginUserActivity.class);
        type(login, R.id.loginPassword, "5678");
        withText(login, "Login").performClick();
        assertEquals(MainActivity.class, nextScreen(login));
    }

    @Test
    public void aWrongCurrentPinADifferentConfirmationOrNoConnectionChangesNothing() throws Exception {
        // 4321 is not JANE's current PIN.
        changePin("4321", "5678", "5678");
        assertEquals("Oops...: Wrong Current PIN!", alert());
        changePin("1234", "5678", "8765");
        assertEquals("Oops...: Confirm PIN does not Match with new PIN!", alert());
        // Clearing the active network makes InternetConnStatus report no connection, so the third
        // change, otherwise valid, is stopped before it is sent.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        changePin("1234", "5678", "5678");
        assertEquals("Oops...: No internet connection!", alert());
        // None of the three attempts changed the PIN held by the service.
        assertEquals("1234", service.member(JANE).pin);
    }

    @Test
    public void findUsShowsTheOfficeAndOpensTheWebsite() throws Exception {
        loggedIn(JANE, "");
        FindusA findUs = fromLoginBar(R.id.navigation_findus, FindusA.class);
        // In this test environment the map fragment's view is a TextView that lists its markers,
        // so the office marker is checked as text.
        String map = ((android.widget.TextView) findUs.getSupportFragmentManager().findFragmentById(R.id.findusmap).getView()).getText().toString();
        assertTrue(map, map.contains("Marker: Example Credit Union at -1.3005119,36.793005"));

        click(findUs, R.id.toSite);
        WebSite site = startNext(findUs, WebSite.class);
        android.webkit.WebView page = (android.webkit.WebView) site.findViewById(R.id.webViewSocial);
        assertEquals("https://example-credit.example/", shadowOf(page).getLastLoadedUrl());
        // No real page loads, so the page callbacks are called by hand. After onPageFinished, the
        // latest dialog must no longer be showing.
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, "https://example-credit.example/", null);
        client.onPageFinished(page, "https://example-credit.example/");
        client.onLoadResource(page, "https://example-credit.example/logo.png");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareSendsTheStoreLinkAndLogoutReturnsToLogin() throws Exception {
        loggedIn(JANE, "1234");
        MainActivity main = start(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.draw_share, 0);
        // The share item starts a chooser, and the intent it wraps carries the text.
        waitUntil(() -> (next = shadowOf(main).getNextStartedActivity()) != null);
        Intent share = next.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.pribezo.hazinasacco"));

        // clickMenuItem returns true only when the options menu handles the logout item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_Logout));
        assertEquals(LoginUserActivity.class, nextScreen(main));
        assertTrue(main.isFinishing());
    }
}
