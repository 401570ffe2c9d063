/*
 * Shows the member's details and a list of their accounts. onCreate builds a credential string
 * from values in GlobalSettings and the stored verification code. If a connection is available, it
 * then starts getMemberdetails, which calls the RegisteredMemberDetails SOAP method off the main
 * thread. On success the response text is copied into the result field, and split() parses it into
 * member fields and masked account entries, which AccountDetails binds to two list views. split()
 * makes both cards visible only when the response is long enough to parse.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.custobjects.AccountsMD;
import com.pribezo.hazinasacco.custobjects.MemberDetailsMD;
import com.pribezo.hazinasacco.madapter.AccMemberAdpt;
import com.pribezo.hazinasacco.madapter.AccountsAdpt;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ACCMemberActivity extends AppCompatActivity {
    // Namespace of the Webservice - can be found in WSDL
    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
    // SOAP Action URI again Namespace + Web method name
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/RegisteredMemberDetails";
    // Webservice Name - could be found in WSDL
    private static final String SURE_METHOD_MEMBER = "RegisteredMemberDetails";
    /**
     * Cards for the member section and the accounts section; split() sets both visible once a
     * usable response arrives.
     */
    CardView cdvm, cdvAcc;
    private ListView acctlistV;
    private ListView memberlistV;
    /**
     * Holds the plain phone number at first, then is replaced in onCreate by the generated
     * credential that is sent as the "phone" SOAP parameter.
     */
    private String phoneSTR = "";
    private String SaccoID = "";
    /**
     * Raw response text, copied in by getMemberdetails.onPostExecute just before it calls split(),
     * which reads it from here.
     */
    private String result = "";
    private boolean conn = false;
    /**
     * Labels matched to member fields by position: the first field is shown as MEMBER NO:, the
     * second as NAME:, and so on, so the member section is expected to carry at most five fields.
     */
    String[] detailsLabels = {"MEMBER NO:", "NAME:", "ID NO:", "STAFF/PAYROLL NO:", "E-MAIL:"};
    private AccountsAdpt acctadapter;
    private AccMemberAdpt memadapter;
    /**
     * Service endpoint, read from GlobalSettings in onCreate before any request starts; being
     * static, it is shared by every instance of this activity.
     */
    private static String SURE_SOAP_ADDR = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Member Details");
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

        cdvm =
                (CardView) findViewById(R.id.card_view_member);

        cdvAcc =
                (CardView) findViewById(R.id.card_view_accounts);

        phoneSTR = GlobalSettings.getPhone();
        SaccoID = GlobalSettings.getSaccoID();
        SURE_SOAP_ADDR = GlobalSettings.getGLURL();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String verificationCodeSP = preferences.getString("VCode", "");
        // Joins phone, stored verification code, PIN and sacco ID with colons and passes them with
        // the phone to CheckEncryption.generatePassword; that result, not the plain phone, becomes
        // the first request parameter.
        phoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone() + ":" + verificationCodeSP + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(), GlobalSettings.getPhone());
        // Check for internet connectivity
        InternetConnStatus ics = new InternetConnStatus(ACCMemberActivity.this);
        // Connectivity is checked once here; without it no request is made and only an alert is
        // shown.
        conn = ics.Connecting();

        if (conn) {
            try {

                // doInBackground reads the params by position: index 0 goes out as phone and index
                // 1 as saccoID.
                new getMemberdetails().execute(phoneSTR, SaccoID);

            } catch (Exception ex) {

            }
        } else {
            Alert("You are not connected to the internet!");
        }
    }

    /**
     * Parses the response held in result. The text is split on --- into a member section and an
     * accounts section. Member fields are separated by :::, and account entries by ::::, each
     * entry holding an account number and a name separated by :::. For example,
     * "111:::X---0123456789:::SAVINGS ACCOUNT" yields member fields 111 and X and one account
     * shown as SAVINGS with code ***456789.
     */
    public void split() {
        try {
            // Responses of ten characters or fewer are treated as carrying no data and only
            // produce an alert.
            if (result.length() > 10) {
                cdvm.setVisibility(View.VISIBLE);
                cdvAcc.setVisibility(View.VISIBLE);
                String[] sections = result.split("---");
                String[] memberFields = sections[0].split(":::");
                List<String> memdet = new ArrayList<>(Arrays.asList(memberFields));

                List<String> AccType = new ArrayList<String>();

                List<String> AccCode = new ArrayList<String>();


                // Entries are split on the four-colon separator before each entry is split on
                // three colons; in the other order, the three-colon split would also cut inside
                // every four-colon separator.
                String[] accountEntries = sections[1].split("::::");
                // Each row is overwritten by the split result below, so an entry may hold more
                // than two fields; only the first two are read.
                String[][] accountFields = new String[accountEntries.length][2];
                for (int i = 0; i < accountEntries.length; i++) {
                    // A malformed entry, such as one with no name part or an account number
                    // shorter than six characters, is skipped on its own. Both lists are appended
                    // only after all parsing of the entry succeeds, so AccType and AccCode stay
                    // the same length.
                    try {
                        accountFields[i] = accountEntries[i].split(":::");
                        String accountName = accountFields[i][1];

                        String[] nameWords = accountName.split(" ");

                        String accountNo = accountFields[i][0];
                        // Keeps only the last six characters: a ten-character number such as
                        // 0123456789 gives fromIndex 4 and is shown as ***456789.
                        int fromIndex = accountNo.length() - 6;
                        String AccCodenew = accountNo.substring(fromIndex);// last 6 characters

                        String AccCodegen = "***" + AccCodenew;

                        // Only the first word of the account name is shown as its type, e.g.
                        // SAVINGS from SAVINGS ACCOUNT.
                        AccType.add(nameWords[0]);
                        AccCode.add(AccCodegen);

                    } catch (Exception ex) {

                    }
                }

                AccountDetails(memdet, AccType, AccCode);
            } else {
                Alert("Could not load data");
            }


        } catch (Exception exception) {
            Alert("Could not load data");
        }
    }

    /**
     * Binds parsed data to the two list views: each member field is paired with the label at the
     * same index, and account type k with masked code k. AccType and AccNo must be the same
     * length, which split() keeps by appending to both together.
     */
    public void AccountDetails(List<String> memdet, List<String> AccType, List<String> AccNo) {
        memberlistV = (ListView) findViewById(R.id.accMemberDetailsList);
        ArrayList<MemberDetailsMD> membermd = new ArrayList<>();
        for (int j = 0; j < memdet.size(); j++) {
            membermd.add(new MemberDetailsMD(detailsLabels[j], memdet.get(j)));
        }
        memadapter = new AccMemberAdpt(ACCMemberActivity.this, membermd);
        memberlistV.setAdapter(memadapter);

        acctlistV = (ListView) findViewById(R.id.accMemberAccts);
        ArrayList<AccountsMD> acctmd = new ArrayList<>();
        for (int k = 0; k < AccType.size(); k++) {
            acctmd.add(new AccountsMD(AccType.get(k), AccNo.get(k)));
        }
        acctadapter = new AccountsAdpt(ACCMemberActivity.this, acctmd);
        acctlistV.setAdapter(acctadapter);

    }

    /**
     * Shows a plain message dialog; failures while showing it are only logged.
     */
    public void Alert(String sr) {

        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ACCMemberActivity.this);

            alertDialogBuilder.setMessage(sr);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the RegisteredMemberDetails call on a worker thread while a progress dialog is shown;
     * the dialog is dismissed in onPostExecute after parsing has run.
     */
    private class getMemberdetails extends AsyncTask<String, Void, String> {

        private final ProgressDialog dialog = new ProgressDialog(
                ACCMemberActivity.this);

        protected void onPreExecute() {
            this.dialog.setMessage("Getting details...");
            this.dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                SoapObject request = new SoapObject
                        (SURE_WSDL_NAMESPACE, SURE_METHOD_MEMBER);
                request.addProperty("phone", params[0].toString());
                request.addProperty("saccoID", params[1].toString());
                SoapSerializationEnvelope envelope =
                        new SoapSerializationEnvelope
                                (SoapEnvelope.VER11);
                // Makes ksoap2 serialize the request in the .NET style the service expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                // Create HTTP call object
                HttpTransportSE androidHttpTransport = new HttpTransportSE
                        (SURE_SOAP_ADDR);
                // Invoke web service
                androidHttpTransport.call(SURE_SOAP_ACTION,
                        envelope);
                // Get the response
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    SoapObject Obj = (SoapObject) envelope.bodyIn;
                    // The answer is taken from the last property of the response body; on a
                    // SoapFault or any exception, result stays null, which onPostExecute reports
                    // as a connection error.
                    result = (Obj.getProperty(Obj.getPropertyCount() - 1)).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        protected void onPostExecute(final String result) {
            try {

                if (result == null) {//Handles timeouts
                    Alert("Oops,an error occurred while connecting to the server.");
                } else {
                    // The response is copied into the activity field because split() reads result
                    // rather than taking a parameter.
                    ACCMemberActivity.this.result = result;
                    ACCMemberActivity.this.split();
                }
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
