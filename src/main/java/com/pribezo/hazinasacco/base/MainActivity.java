/*
 * Shows the home screen: a navigation drawer, an options menu, and tiles whose shared click
 * handler starts the feature screens. onCreate reads the session values from GlobalSettings and
 * builds the token sent as the phone parameter, so it must run before any fetch. The account tile
 * checks connectivity, then getAccounts fetches the member's accounts over SOAP in the background.
 * Its onPostExecute fills AcctsList, SplitItems turns the rows into labels, and setAccFromData
 * shows a picker whose Confirm stores the chosen account and opens callselectProvider, which
 * records a provider and starts the airtime screen. The dialog fields are overwritten each time a
 * builder runs.
 */
package com.pribezo.hazinasacco.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public Dialog dialog;
    /**
     * Action, method name and namespace must match the service's MemberAccounts operation;
     * getAccounts builds its request and call from them.
     */
    private static final String SURE_SOAP_ACTION = "http://tempuri.org/MemberAccounts";
    private static final String SURE_METHOD_ACCTS = "MemberAccounts";

    private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";

    /**
     * Static and assigned in onCreate, so getAccounts relies on onCreate having run first; every
     * instance shares the same value.
     */
    private static String SURE_SOAP_ADDR = null;
    private static final Random rgenerator = new Random();
    private String[] myString;
    /**
     * Raw account rows from the server, each expected as an account number and a name joined by
     * ":::"; cleared on each response and on Cancel.
     */
    List<String> AcctsList;
    private String[][] AccountsArr;
    String PhoneSTR = "";
    String SaccoidSTR = "";
    AlertDialog alertDialog;
    AlertDialog providerDialog;
    /**
     * Written by the spinner listener from the current label and read by the picker's Confirm
     * button.
     */
    private String SelectedACCNoFromSTR = "";
    private String SelectedNameFromSTR = "";
    List<String> AccNamesList;
    /**
     * Set only when the account tile is clicked; the picker's Confirm button reads it again later.
     */
    private boolean conn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // PhoneSTR is read here but replaced a few lines down, so only the derived value reaches
        // the server.
        PhoneSTR = GlobalSettings.getPhone();
        SaccoidSTR = GlobalSettings.getSaccoID();

        SURE_SOAP_ADDR = GlobalSettings.getGLURL();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String vCode = prefs.getString("VCode", "");
        // Phone, stored VCode (empty if never saved), PIN and sacco ID are joined as
        // phone:code:pin:id and passed with the phone to CheckEncryption.generatePassword; the
        // result replaces PhoneSTR and is what getAccounts sends as the phone property.
        PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone()
                + ":" + vCode + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(), GlobalSettings.getPhone());


        // Created here so the task and dialogs can clear and fill them without null checks.
        AcctsList = new ArrayList<>();
        AccNamesList = new ArrayList<>();


    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item is tested in its own if, and whatever matches, the drawer is closed below and
        // true is returned so the item shows as selected.
        if (id == R.id.draw_find_us) {
            Intent i = new Intent(getApplicationContext(), FindusA.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        if (id == R.id.draw_change_pin) {
            // On API 23 and above the screen opens with a slide transition; below that, CLEAR_TOP
            // is added instead and no transition is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent i = new Intent(getApplicationContext(), ChangePassword.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
                Intent i = new Intent(getApplicationContext(), ChangePassword.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

        }

        // Builds a plain-text send intent and lets the user pick the target app through a chooser.
        if (id == R.id.draw_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Click the link below to download our app";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "\n" + "https://play.google.com/store/apps/details?id=com.pribezo.hazinasacco&hl=en");
            startActivity(Intent.createChooser(sharingIntent, "Choose sharing method"));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.genericmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_Logout) {
            // Logout opens the login screen and finishes this one so Back does not return here;
            // other items return false without calling super.
            Intent intent = new Intent(this, LoginUserActivity.class);
            startActivity(intent);
            finish();
            return true;
        }

        return false;
    }

    /**
     * Takes a View so it can serve as a click handler, and dispatches on the clicked view's id.
     * Statement, transfer, balance and account-info tiles open with CLEAR_TOP, while withdraw,
     * deposit and loans start without flags.
     */
    public void HandleClickEvents(View v) {

        switch (v.getId()) {

            case R.id.ministmt_img_v:
                Intent ministatInt = new Intent(this, MiniStatementActivity.class);
                ministatInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(ministatInt);
                break;

            case R.id.detailed_img_v:
                // The result is stored in conn because the account picker's Confirm button checks
                // it again after the fetch.
                conn = new InternetConnStatus(MainActivity.this).Connecting();
                if (conn) {
                    try {
                        // Sends the derived token and the sacco ID in that order; the outcome
                        // arrives in getAccounts.onPostExecute.
                        new getAccounts().execute(PhoneSTR, SaccoidSTR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Alert("NO CONNECTION", "No internet connection");
                }
                break;

            case R.id.f_trans_img_v:
                Intent transferInt = new Intent(this, GeneralTransferActivity.class);
                transferInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(transferInt);
                break;

            case R.id.balance_img_v:
                Intent balanceInt = new Intent(this, BalancesActivity.class);
                balanceInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(balanceInt);
                break;

            case R.id.account_info_img_v:
                Intent accInfoInt = new Intent(this, ACCMemberActivity.class);
                accInfoInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(accInfoInt);
                break;
            case R.id.withdraw_img_v:
                Intent withdrawInt = new Intent(this, WithdrawalActivity.class);
                this.startActivity(withdrawInt);
                break;
            case R.id.deposit_img_v:
                Intent deposit = new Intent(this, DepositCashActivity.class);
                this.startActivity(deposit);
                break;
            case R.id.loans_img_v:
                Intent loans = new Intent(this, LoansActivity.class);
                this.startActivity(loans);
                break;


        }
    }

    /**
     * Shows one tip chosen at random from the showMytips array in a transparent dialog near the
     * right edge; tapping outside or the cancel image closes it.
     */
    public void showtips() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.deposit_tips);



        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Gravity is set on the window attributes before show so the dialog appears in that
        // position.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        dialog.setCanceledOnTouchOutside(true);

        TextView txtTips = (TextView) dialog.findViewById(R.id.txttips);
        ImageView img_cancle = (ImageView) dialog.findViewById(R.id.img_cancle);


        img_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        myString = getResources().getStringArray(R.array.showMytips);
        // nextInt(length) picks an index from 0 to length-1, so with three tips it is 0, 1 or 2;
        // an empty array would make nextInt throw.
        txtTips.setText(myString[rgenerator.nextInt(myString.length)]);


        dialog.show();

    }

    /**
     * Shows the transfer choices in a dialog that bounces in; each card starts its own transfer
     * screen with CLEAR_TOP, and the listeners do not dismiss the dialog.
     */
    public void CustomDialog(View v) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_transfer_cash);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        dialog.setCanceledOnTouchOutside(true);

        View betweenMyAccCard = dialog.findViewById(R.id.Card_btwmyacc);
        View transferLayout = dialog.findViewById(R.id.lActivitytranfer);
        View toBosaCard = dialog.findViewById(R.id.Card_tobosaacc);
        View toOtherBosaCard = dialog.findViewById(R.id.Card_tootherbosaacc);

        betweenMyAccCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FrontOfficeTransferBTNMyacc.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        toBosaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BackOfficeTransfer.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        toOtherBosaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FrontOfficeTransferOTHER.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        final Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.bounce);
        transferLayout.startAnimation(animation);
        dialog.show();

    }

    /**
     * Turns each raw row into a picker label: "A:::B" becomes AccountsArr row {A, B} and label "A:
     * B". Row length comes from split, so a row without ":::" has one element and reading [1]
     * throws, which onPostExecute catches.
     */
    private void SplitItems() {
        AccNamesList.clear();
        // The inner arrays of length 2 are replaced by the split results, so their size follows
        // each row.
        AccountsArr = new String[AcctsList.size()][2];
        for (int i = 0; i < AcctsList.size(); i++) {
            AccountsArr[i] = AcctsList.get(i).split(":::");
            AccNamesList.add(AccountsArr[i][0] + ": " + AccountsArr[i][1]);
        }
        setAccFromData(AccNamesList);
    }

    /**
     * Builds a dialog that cannot be cancelled, with a spinner over the labels; the current
     * selection is parsed into account number and name, and Confirm passes them on.
     */
    private void setAccFromData(final List<String> accNames) {
        final ArrayAdapter<String> ACCFrom = new ArrayAdapter<>(this, R.layout.spinner_item, accNames);
        ACCFrom.setDropDownViewResource(R.layout.spinner_item);

        LayoutInflater inflater = LayoutInflater.from(this);
        View promptView = inflater.inflate(R.layout.dialog_select_account, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(promptView);
        alert.setTitle("Select account to purchase airtime");
        alert.setCancelable(false);

        final Spinner spinner = (Spinner) promptView.findViewById(R.id.spn_selectacc);
        spinner.setAdapter(ACCFrom);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // Labels are split on a single colon, so "A: B" gives number "A" and name
                        // " B" with its leading space. Spinner also reports its first item once
                        // the adapter is set, so a value is stored even if the user never changes
                        // it.
                        String SeledACCFields = spinner.getSelectedItem().toString();
                        String[] mSeledACCs = SeledACCFields.split(":");
                        SelectedACCNoFromSTR = mSeledACCs[0];
                        SelectedNameFromSTR = mSeledACCs[1];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );

        alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {

                    // conn still holds the check made when the account tile was clicked; the
                    // account is saved to GlobalSettings before the provider list opens.
                    if (conn) {
                        GlobalSettings.setMemberaccountName(SelectedNameFromSTR);
                        GlobalSettings.setMemberaccountNo(SelectedACCNoFromSTR);

                        // alertDialog already refers to this dialog, since it is assigned below
                        // before any button can be pressed.
                        alertDialog.dismiss();
                        callselectProvider();
                    } else {
                        Alert("INTERNET CONNECTION", "No Internet Connection");
                    }


                } catch (Exception e) {
                    Alert("INTERNET CONNECTION", e.getMessage());
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel empties the labels, the adapter and the raw rows, so the next
                        // fetch starts from nothing.
                        AccNamesList.clear();
                        ACCFrom.clear();
                        AcctsList.clear();
                    }
                });
        alertDialog = alert.create();
        alertDialog.show();
    }


    private void selectAccounts() {

    }

    /**
     * Fetches the member's accounts; the arguments must be the phone token and then the sacco ID.
     */
    private class getAccounts extends AsyncTask<String, Void, SoapObject> {


        private final ProgressDialog dlgg = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SoapObject doInBackground(String... arg0) {
            try {
                SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, SURE_METHOD_ACCTS);

                request.addProperty("phone", arg0[0].toString());
                request.addProperty("saccoID", arg0[1].toString());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Turns on ksoap2's .NET mode for encoding the request.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE tranSE = new HttpTransportSE(SURE_SOAP_ADDR);
                tranSE.call(SURE_SOAP_ACTION, envelope);
                // Any failure, network or cast, yields null, which onPostExecute reports as no
                // connection to the server.
                return (SoapObject) envelope.getResponse();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject response) {


            // Earlier rows are cleared first, so a failed call also leaves the list empty.
            AcctsList.clear();
            if (response == null) {
                Toast.makeText(MainActivity.this, "Unable to get Accounts....: could not connect to the server", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // An empty response shows nothing; otherwise each property's string form becomes
                // one raw row for SplitItems.
                if (response.getPropertyCount() > 0) {

                    for (int i = 0; i < response.getPropertyCount(); i++) {
                        AcctsList.add(response.getProperty(i).toString());
                    }
                    SplitItems();
                }
            } catch (Exception e) {
                // Exceptions without a message are only logged; the rest appear in a toast.
                if (e.getMessage() == null) {
                    e.printStackTrace();
                } else {
                    Toast.makeText(MainActivity.this, "Unable to get Accounts....: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Offers three providers as single choices; picking one stores a fixed provider ID and the
     * label, spaces included, in GlobalSettings, then starts PurchaseAirtimeActivity and closes
     * the list.
     */
    private void callselectProvider() {
        final CharSequence[] values = {" Safaricom ", " Airtel ", " Telcom"};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        // Setting Dialog Title
        alertDialogBuilder.setTitle("Select Network Provider");
        // -1 means no item is preselected, so the user must tap one.
        alertDialogBuilder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Toast.makeText(MainActivity.this, "You have selected Service Provider " + values[0], Toast.LENGTH_LONG).show();
                        GlobalSettings.setProviderID("4");
                        GlobalSettings.setServiceProviderName(values[0].toString());
                        Intent gotoSafaricomAirtime = new Intent(MainActivity.this, PurchaseAirtimeActivity.class);
                        MainActivity.this.startActivity(gotoSafaricomAirtime);
                        break;

                    case 1:
                        Toast.makeText(MainActivity.this, "You have selected Service Provider " + values[1], Toast.LENGTH_LONG).show();
                        GlobalSettings.setProviderID("2");
                        GlobalSettings.setServiceProviderName(values[1].toString());
                        Intent gotoAirtelAirtime = new Intent(MainActivity.this, PurchaseAirtimeActivity.class);
                        MainActivity.this.startActivity(gotoAirtelAirtime);
                        break;
                    case 2:
                        Toast.makeText(MainActivity.this, "You have selected Service Provider " + values[2], Toast.LENGTH_LONG).show();
                        GlobalSettings.setProviderID("3");
                        GlobalSettings.setServiceProviderName(values[2].toString());
                        Intent gotoTelcomAirtime = new Intent(MainActivity.this, PurchaseAirtimeActivity.class);
                        MainActivity.this.startActivity(gotoTelcomAirtime);
                        break;

                }
                // providerDialog is assigned below before show, so it is set by the time an item
                // is tapped.
                providerDialog.dismiss();
            }


        });


        providerDialog = alertDialogBuilder.create();
        // show alert
        providerDialog.show();
    }


    /**
     * Shows a message that cannot be cancelled, with an OK button that only dismisses it; failures
     * while building or showing are logged.
     */
    public void Alert(String title, String Message) {

        try {
            AlertDialog alertDialogv = new AlertDialog.Builder(this).create();
            alertDialogv.setCancelable(false);
            alertDialogv.setTitle(title);
            alertDialogv.setMessage(Message);

            alertDialogv.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialogv.show();
        } catch (Exception e) {
            e.printStackTrace();


        }
    }


}
