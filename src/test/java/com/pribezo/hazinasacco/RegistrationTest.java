/*
 * Walks the two registration screens and checks the SMS and the preferences the app leaves behind.
 * The first two tests go through SaccoVerify from an empty start; the last two store the state
 * after a sent code with codeSent and then work on Confirm.
 */
package com.pribezo.hazinasacco;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pribezo.hazinasacco.authentication.Confirm;
import com.pribezo.hazinasacco.authentication.SaccoVerify;
import com.pribezo.hazinasacco.base.LoginUserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: registering the phone and confirming the one-time code. */
public class RegistrationTest extends AppTest {

    @Test
    public void aFirstStartRegistersTheMemberPhoneAndSendsTheCode() throws Exception {
        // With nothing stored, the login screen forwards to SaccoVerify.
        assertEquals(SaccoVerify.class, nextScreen(start(LoginUserActivity.class)));
        SaccoVerify verify = start(SaccoVerify.class);
        type(verify, R.id.ETphoneNo, "0712345678");
        withText(verify, "Verify").performClick();

        assertEquals(Confirm.class, nextScreen(verify));
        // The service makes the code, so it is read back from there rather than fixed in the test.
        String code = service.member(JANE).code;
        // The local number 0712345678 is texted as +254712345678.
        assertEquals("SMS to +254712345678: Your one time Verification Code for CloudPESA is " + code, service.sms.get(0));
        assertEquals(JANE, PreferenceManager.getDefaultSharedPreferences(verify).getString("UserPhone", ""));
    }

    @Test
    public void registrationRefusesAnEmptyFieldAndAPhoneThatIsNoMember() throws Exception {
        SaccoVerify verify = start(SaccoVerify.class);
        withText(verify, "Verify").performClick();
        assertEquals(verify.getString(R.string.error_empty), ((EditText) verify.findViewById(R.id.ETphoneNo)).getError());

        type(verify, R.id.ETphoneNo, "0799000000");
        withText(verify, "Verify").performClick();
        // A phone that belongs to no member fails at verification and no SMS is sent.
        assertTrue(alert().startsWith("VERIFICATION FAILED"));
        assertTrue(service.sms.isEmpty());
    }

    /** What SaccoVerify leaves once the code is sent. */
    private void codeSent(String code) {
        // commit writes synchronously, so the values are stored before any screen starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RK", "Sent").putString("UserPhone", JANE).commit();
        service.member(JANE).code = code;
    }

    @Test
    public void theRightCodeIsStoredAndLeadsToLogin() throws Exception {
        codeSent("24680");
        // With RK set to Sent, login forwards to Confirm instead of SaccoVerify.
        assertEquals(Confirm.class, nextScreen(start(LoginUserActivity.class)));
        Confirm confirm = start(Confirm.class);
        type(confirm, R.id.verify, "24680");
        withText(confirm, "Confirm").performClick();

        assertEquals(LoginUserActivity.class, nextScreen(confirm));
        assertEquals("24680", PreferenceManager.getDefaultSharedPreferences(confirm).getString("VCode", ""));
    }

    @Test
    public void aShortOrWrongCodeIsRefused() throws Exception {
        codeSent("24680");
        Confirm confirm = start(Confirm.class);
        // Four digits are caught on the screen with a field error; a wrong five-digit code fails
        // at the service and nothing is stored under VCode.
        type(confirm, R.id.verify, "2468");
        withText(confirm, "Confirm").performClick();
        assertEquals("Invalid Code", ((EditText) confirm.findViewById(R.id.verify)).getError());

        type(confirm, R.id.verify, "13579");
        withText(confirm, "Confirm").performClick();
        assertTrue(alert().startsWith("VALIDATION FAILED"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(confirm).getString("VCode", ""));
    }
}
