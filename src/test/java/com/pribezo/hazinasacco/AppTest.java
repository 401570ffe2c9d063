package com.pribezo.hazinasacco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribezo.hazinasacco.base.LoginUserActivity;
import com.pribezo.hazinasacco.shared.GlobalSettings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import saccoservice.SaccoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the SACCO service stand-in on the app's address and gives the tests their common steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String JANE = "+254712345678", PETER = "+254722000111";
    protected static SaccoService service;

    @Before
    public void startService() throws Exception {
        if (service == null) {
            service = SaccoService.start(SaccoService.DEFAULT_DATA, GlobalSettings.getGLURL());
        }
        service.load(SaccoService.DEFAULT_DATA);
    }

    /** What a registered member who logged in with the PIN leaves behind. */
    protected void loggedIn(String phone, String pin) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RK", "Sent").putString("UserPhone", phone).putString("VCode", "54321").commit();
        service.member(phone).code = "54321";
        GlobalSettings.setPhone(phone);
        GlobalSettings.setPIN(pin);
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Runs the main thread until the condition holds, while the screens' requests run in the background. */
    protected static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The screen this one starts next; its intent is left in next. */
    protected static Class<?> nextScreen(Activity activity) throws Exception {
        waitUntil(() -> (next = shadowOf(activity).getNextStartedActivity()) != null);
        return Class.forName(next.getComponent().getClassName());
    }

    protected static Intent next;

    /** Opens, with its intent, the screen that this one starts next. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> screen) throws Exception {
        assertEquals(screen, nextScreen(from));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Opens the login screen and, from its bottom bar, the screen that the item starts. */
    protected static <T extends Activity> T fromLoginBar(int item, Class<T> screen) throws Exception {
        LoginUserActivity login = start(LoginUserActivity.class);
        ((BottomNavigationView) login.findViewById(R.id.navigationbottom)).getMenu().performIdentifierAction(item, 0);
        return startNext(login, screen);
    }

    /** Each row of a list as it is shown: its texts joined by " | ". */
    protected static List<String> rows(Activity activity, int listId) throws Exception {
        ListView list = (ListView) activity.findViewById(listId);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            all.append(all.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return all.toString();
    }

    /** Waits for a spinner's items to load, then picks one. */
    protected static void select(Activity activity, int spinnerId, int position) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        waitUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > position);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert on screen (not a progress dialog) and gives its title and message. */
    protected static String alert() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        return (dialog.getTitle() == null || dialog.getTitle().length() == 0 ? "" : dialog.getTitle() + ": ") + dialog.getMessage();
    }

    /** Answers the alert on screen with its positive (or, for false, negative) button. */
    protected static void answer(boolean yes) throws Exception {
        alert();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view on screen that shows this text. */
    protected static View withText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void assertText(String expected, Activity activity, int id) {
        assertEquals(expected, ((TextView) activity.findViewById(id)).getText().toString());
    }
}
