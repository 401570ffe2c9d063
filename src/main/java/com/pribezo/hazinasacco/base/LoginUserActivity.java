/*
 * Runs the PIN login screen. onCreate first checks the registration values kept in default shared
 * preferences and may send the user to SaccoVerify or Confirm instead. The login button starts a
 * chain of three AsyncTasks, and each one calls a SOAP operation at the address read from
 * GlobalSettings: a membership check, then a login using a key built from phone, VCode, PIN and
 * SaccoID, then a PIN-change check. Each task starts only from the previous task's onPostExecute,
 * and only when that task got "true". The tasks share PhoneSTR, SaccoidSTR and pinSTR through the
 * activity's fields.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pribezo.hazinasacco.FingerprintActivity;
import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.authentication.Confirm;
import com.pribezo.hazinasacco.authentication.SaccoVerify;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginUserActivity extends AppCompatActivity {
    SharedPreferences sharedpreferences;
    EditText inputPin;
    Button btnLogin;
    String pinSTR;
    private boolean conn = false;
    /**
     * Static and assigned in onCreate from GlobalSettings.getGLURL(). All three tasks pass it to
     * HttpTransportSE, so onCreate must run before any login request is built.
     */
    private static String SURE_SOAP_ADDR = null;
    /**
     * Serves both as the namespace of each request SoapObject and as the prefix of each SOAPAction
     * below. For example, the login action is this value followed by "Login".
     */
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    // Authentication Endpoints
    String SURE_SOAP_ACTION_LOG = SURE_WSDL_NAMESPACE + "Login";
    /**
     * The method name must match the suffix of its SOAPAction. LoginAsync uses this pair.
     */
    String SURE_METHOD_LOG = "Login";

    /**
     * Used by VerifyPhone, the first call in the login chain.
     */
    String SURE_SOAP_ACTION_VERIFY = SURE_WSDL_NAMESPACE + "VerifySaccoMembership";
    String SURE_METHOD_VERIFY = "VerifySaccoMembership";

    /**
     * Used by CheckPinChange, the last call in the chain, which decides between the
     * change-password screen and the main screen.
     */
    String SURE_SOAP_ACTION_CHECKPINCHANGE = SURE_WSDL_NAMESPACE + "CheckPinChange";
    String SURE_METHOD_CHECKPINCHANGE = "CheckPinChange";

    private TextInputLayout inputLayoutPassword;

    /**
     * First filled from GlobalSettings and then overwritten in onCreate from the "UserPhone"
     * preference. That later value is the one every request sends.
     */
    String PhoneSTR = "";
    String SaccoidSTR = "";
    private LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        // The fingerprint icon is looked up inside this block, so its handler is only attached
        // when the toolbar exists.
        if(toolbar !=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            //Fingerprint verification
            View fingerprint = toolbar.findViewById(R.id.fingerprint_icon);
            fingerprint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fingerprint screen is only opened on API 23 (M) or later. finish()
                    // removes the login screen, so back does not return to it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent(getApplicationContext(),
                                FingerprintActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        finish();
                    } else {
                        Toast.makeText(LoginUserActivity.this, "You do not have finger print censor", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        //Navigation
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigationbottom);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        //Check for already registered users
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        // The stored "RK" and "VCode" values decide whether this screen may stay open. Both
        // default to "" when missing.
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String ReqKey = sharedpreferences.getString("RK", "");
        String VCODE = sharedpreferences.getString("VCode", "");

        // With no stored request key, registration starts again at SaccoVerify. finish() does not
        // end onCreate, so the rest of this method still runs on the closing activity.
        if(ReqKey == null || ReqKey == ""){
            Intent i = new Intent(getApplicationContext(), SaccoVerify.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else {
            // With a key present, an empty VCode goes to Confirm. A VCode longer than five
            // characters goes back to SaccoVerify: "12345" stays on this screen, while "123456" is
            // redirected.
            if(VCODE == null || VCODE == ""){
                Intent i = new Intent(getApplicationContext(), Confirm.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else if (VCODE == null || VCODE.length() > 5){
                Intent i = new Intent(getApplicationContext(), SaccoVerify.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }

        // If "UserPhone" was never stored this is "", and the chain then sends an empty phone.
        PhoneSTR = sharedpreferences.getString("UserPhone","");

        //Retrieve ID elements
        inputPin = (EditText)findViewById(R.id.loginPassword);

        //Start countdown timer
        CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
            }

        }.start();
    }

    //Login button function
    public void LoginFn(View v){
        btnLogin = (Button)findViewById(R.id.btnLogin);

        // CALL GetText method to make it accessible
        pinSTR = inputPin.getText().toString();

        // An empty PIN only shows a snackbar and starts no request. The OK action's listener is
        // empty, and tapping a snackbar action dismisses it.
        if(pinSTR.equals("") || pinSTR == null)
        {
            Snackbar snackbar = Snackbar.make(linearLayout, "Please enter PIN", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
        else
        {
            //Start AsyncTask
            InternetConnStatus cd = new InternetConnStatus(LoginUserActivity.this);
            // The chain starts only when InternetConnStatus reports a connection. Otherwise an
            // alert is shown and nothing is sent.
            conn = cd.Connecting();
            if(conn == true){
                try{
                    VerifyPhone vg = new VerifyPhone(); // Calling Async class
                    // args[0] is the phone and args[1] is SaccoidSTR, matching the "phone" and
                    // "saccoID" properties built in doInBackground.
                    vg.execute(PhoneSTR, SaccoidSTR); // Passing parameter to the excute function
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else{
                Alert("Connection Problem", "No Internet connection");
            }
        }
    }

    //Alert dialog function
    public void Alert(String title, String message) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .create();
            // Not cancelable, so only the OK button closes the dialog. Any exception raised while
            // building or showing it is printed and otherwise ignored.
            alertDialog.setCancelable(false);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //#########################################################
    //Bottom navigation menu
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected, and any other id returns false.
            // The find-us intent adds CLEAR_TOP, so an existing FindusA instance is brought
            // forward with the activities above it cleared. The loan calculator intent does not
            // add this flag.
            switch (item.getItemId()) {
                case R.id.navigation_loancalc:
                    Intent loanIntt = new Intent(getApplicationContext(), LnCalc.class);
                    startActivity(loanIntt);
                    return true;
                case R.id.navigation_findus:
                    Intent init1 = new Intent(getApplicationContext(), FindusA.class);
                    init1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(init1);
                    return true;
            }
            return false;
        }

    };

    //Phone validation async
    private class VerifyPhone extends AsyncTask<String, Void, String> {
        /**
         * Each task creates its own dialog. An AsyncTask can execute only once, so every login
         * attempt builds new task objects.
         */
        private final ProgressDialog dialog = new ProgressDialog(
                LoginUserActivity.this);
        /**
         * Set on the background thread when the server returns a SOAP fault. AsyncTask makes it
         * visible to onPostExecute, which shows it in place of the generic message.
         */
        private String fault;
        // can use UI thread here.
        protected void onPreExecute() {
            this.dialog
                    .setMessage("Verifying Phone Number...");
            this.dialog.show();
        }

        protected String doInBackground(final String... args) {
            String response = null;
            try {
                //check telephone
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,SURE_METHOD_VERIFY);

                request.addProperty("phone", args[0]);
                request.addProperty("saccoID", args[1]);

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                // Makes ksoap2 encode the request in the .NET style that the service expects.
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE t = new HttpTransportSE(SURE_SOAP_ADDR);
                t.call(SURE_SOAP_ACTION_VERIFY, soapEnvelope);
                // On a SOAP fault, response stays null and only the fault text is kept.
                if (soapEnvelope.bodyIn instanceof SoapFault) {
                    fault = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                } else {

                    SoapObject result = (SoapObject)soapEnvelope.bodyIn;

                    // The answer is the body's last property. With a single property that is index
                    // 0. A network error, a cast error or an empty body throws, the exception is
                    // caught, and null is returned.
                    response = result.getProperty(result.getPropertyCount()-1).toString();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // A null result shows the fault text or the generic error. A case-insensitive "true"
            // moves on to login. Any other answer is treated as the user not being registered.
            if(result == null){
                Alert("SERVER ERROR", fault != null ? fault : "Error connecting to server.");
            }
            else if (result.equalsIgnoreCase("true")){
                try{

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LoginUserActivity.this);
                    String VCODE = sharedPref.getString("VCode", "");
                    // SaccoID is read again from GlobalSettings here, while the other requests use
                    // the SaccoidSTR field set in onCreate.
                    String SaccoID = GlobalSettings.getSaccoID();

                    // The fields are joined with colons. For phone "P", VCode "V", PIN "N" and
                    // SaccoID "S" the key is "P:V:N:S".
                    String LoginKey = PhoneSTR + ":"
                            +  VCODE + ":" + pinSTR + ":"
                            + SaccoID;

                    // PhoneSTR is the second argument. The derived value, not the raw phone,
                    // becomes args[0] of LoginAsync.
                    String encPassKey = CheckEncryption.generatePassword(LoginKey, PhoneSTR);

                    LoginAsync la = new LoginAsync(); // Calling Async class
                    // encPassKey arrives in LoginAsync as args[0] and is sent as the "phone"
                    // property of the Login request.
                    la.execute(encPassKey, VCODE); // Passing parameter to the excute function

                }catch(Exception e){
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    } else {
                        // The message is used as both the log tag and the text.
                        Log.e(e.getMessage(), e.getMessage());
                    }
                }
            }
            else{
                Alert("Login Failed","Please ensure you are registered for SURE-PESA Services.");
            }
        }
    }

    //Login async
    private class LoginAsync extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(
                LoginUserActivity.this);
        private String fault;
        // can use UI thread here
        protected void onPreExecute() {
            this.dialog.setMessage("Verifying PIN...");
            this.dialog.show();
        }

        protected String doInBackground(final String... args) {
            String response = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,SURE_METHOD_LOG);
                request.addProperty("phone", args[0]);
                // The PIN and SaccoID come from the activity fields, not from args.
                request.addProperty("pin", pinSTR);
                request.addProperty("SaccoID",SaccoidSTR);

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE t = new HttpTransportSE(SURE_SOAP_ADDR);
                t.call(SURE_SOAP_ACTION_LOG, soapEnvelope);
                // Follows the same fault and last-property pattern as VerifyPhone. Any caught
                // exception leaves response null.
                if (soapEnvelope.bodyIn instanceof SoapFault) {
                    fault = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                } else {

                    SoapObject result = (SoapObject)soapEnvelope.bodyIn;

                    response = result.getProperty(result.getPropertyCount()-1).toString();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // Only a case-insensitive "true" continues. "incorrect" and every other answer show
            // the same wrong-PIN alert.
            if(result == null){
                Alert("SERVER ERROR", fault != null ? fault : "Error connecting to server.");
            }
            else if(result.equalsIgnoreCase("true")){
                try{
                    // The phone and PIN are stored in GlobalSettings before the PIN-change check
                    // starts, so later screens can read them.
                    GlobalSettings.setPhone(PhoneSTR);
                    GlobalSettings.setPIN(pinSTR);
                    // commit() writes the preference synchronously on the UI thread, and its
                    // boolean result is ignored.
                    sharedpreferences.edit().putString("UserPIN", pinSTR).commit();

                    //Check if Pin changed
                    CheckPinChange la = new CheckPinChange(); // Calling Async class
                    // Sends the plain PhoneSTR here, not the derived key used for login.
                    la.execute(PhoneSTR, SaccoidSTR); // Passing parameter to the excute function


                }catch(Exception e){
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    } else {
                        Log.e(e.getMessage(), e.getMessage());
                    }
                }
            }
            else if(result.equalsIgnoreCase("incorrect"))
            {
                Alert("Login Failed","Verification Failed. Please ensure you input correct PIN");
            }
            else{
                Alert("Login Failed","Verification Failed. Please ensure you input correct PIN");
            }
        }
    }

    //PIN change verification
    private class CheckPinChange extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(
                LoginUserActivity.this);
        private String fault;
        // can use UI thread here
        protected void onPreExecute() {
            // Shown while the service reports whether this phone must change its PIN.
            this.dialog.setMessage("verify pin...");
            this.dialog.show();
        }

        protected String doInBackground(final String... args) {
            String response = null;
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE,SURE_METHOD_CHECKPINCHANGE);

                request.addProperty("phone", args[0]);
                request.addProperty("saccoID", args[1]);

                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                HttpTransportSE t = new HttpTransportSE(SURE_SOAP_ADDR);
                t.call(SURE_SOAP_ACTION_CHECKPINCHANGE, soapEnvelope);

                // Same pattern again: a fault keeps its text, otherwise the body's last property
                // is the answer, and errors leave null.
                if (soapEnvelope.bodyIn instanceof SoapFault) {
                    fault = ((SoapFault) soapEnvelope.bodyIn).faultstring;
                } else {

                    SoapObject result = (SoapObject)soapEnvelope.bodyIn;

                    response = result.getProperty(result.getPropertyCount()-1).toString();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            // A null result only alerts, so the user stays on this screen and can try again.
            if(result == null){
                Alert("SERVER ERROR", fault != null ? fault : "Error connecting to server.");
            }
            else if (result.equalsIgnoreCase("true")){
                try{
                    Intent i = new Intent(getApplicationContext(), ChangePassword.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }catch(Exception e){
                    if (e.getMessage() == null) {
                        e.printStackTrace();
                    } else {
                        Log.e(e.getMessage(), e.getMessage());
                    }
                }
            }
            else{
                // Any answer other than "true" opens MainActivity. Neither branch calls finish(),
                // so the login activity stays on the back stack.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        }
    }
}
