/*
 * Lets a member buy airtime from their account, either for their own phone or for another 10-digit
 * number. Each purchase button checks its inputs, asks for confirmation, then opens the PIN screen
 * with startActivityForResult. When that screen returns "success", onActivityResult builds an
 * eight-item parameter list and runs buyAirtime. buyAirtime sends a SOAP AirtimePurchase call off
 * the UI thread and turns the returned status word into an alert. The steps share state through
 * fields: mychoice records which button was pressed, and the amount and phone text stored by the
 * click handlers is read later when the list is built.
 */
package com.pribezo.hazinasacco.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.authentication.CheckEncryption;
import com.pribezo.hazinasacco.shared.AmountFormat;
import com.pribezo.hazinasacco.shared.GlobalSettings;
import com.pribezo.hazinasacco.shared.InternetConnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PurchaseAirtimeActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Request code for the PIN screen; onActivityResult ignores results that do not carry it.
	 */
	private static final int SECOND_ACTIVITY_RESULT_CODE = 0;
	Button bPurchaseMyPhone,bPurchaseMyOther;
	LinearLayoutCompat lnrmyphone, lnrother;
	RadioButton rdomyphone,rdoother;
	private EditText AmountMyphoneToET, AmountOtherToET, MyphoneotherET;
	private Spinner AccFromSPN;
	/**
	 * Set to "Myphone" or "MyotherPhone" by the purchase buttons and compared case-insensitively
	 * in onActivityResult to pick the parameter list; while it is still empty, a returned PIN
	 * result sends nothing.
	 */
	private String mychoice = "";
	/**
	 * Set in onCreate and refreshed each time a radio button becomes checked; onActivityResult
	 * reads this stored value without checking the connection again.
	 */
	private boolean conn = false;
	
	String PhoneSTR = "";
	String SaccoidSTR = "";
	String acconNo = "";
	String AccountName = "";
	String Amountmyphone = "";
	String Amountother = "";
	String phoneNo = "";
	SimpleDateFormat simpledateformat;
	Calendar calander;
	String SelectedACCNoFromSTR = "";
	String SelectedNameFromSTR = "";
	String SelectedACCNoToSTR = "";
	String SelectedACCNameToSTR = "";
	/**
	 * Amount parsed by the last purchase button whose amount passed validation; it is used only in
	 * the success message, where a double prints as, for example, "50.0" for input "50".
	 */
	double AmountSTR = 0;
	List<String> AcctsList;
	List<String> AcctNoList;
	List<String> AccNamesList;
	private String[][] AccountsArr;
	Button BTNwithdrawal;
	// SOAP REQUEST VARIABLES
	private static final String SURE_WSDL_NAMESPACE = "http://tempuri.org/";
	private static final String SURE_SOAP_ACTION = "http://tempuri.org/WSSAccount";
	private static final String SURE_SOAP_ACTION_TRANSFER = "http://tempuri.org/AirtimePurchase";
	private static final String SURE_METHOD_ACCTS = "WSSAccount";
	private static final String SURE_METHOD_TRANSFER = "AirtimePurchase";
	/**
	 * Static and filled from GlobalSettings in onCreate, so buyAirtime needs onCreate to have run
	 * before it posts.
	 */
	private static String SURE_SOAP_ADDR;
	private static String result = "";

	/**
	 * Copied from GlobalSettings in onCreate and sent as items 5 and 6 of both parameter lists.
	 */
	private static String ServiceProviderName = "";
	private static String providerID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_purchaseairtime);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Purchase Airtime");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		PhoneSTR = GlobalSettings.getPhone();
		SaccoidSTR = GlobalSettings.getSaccoID();
		SURE_SOAP_ADDR =  GlobalSettings.getGLURL();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PurchaseAirtimeActivity.this);
		String VCODE = pref.getString("VCode", "");

		// Overwrites the plain phone set above: "phone:VCode:PIN:saccoID" is passed with the phone
		// to CheckEncryption.generatePassword, and its result is what the request sends as
		// "phone".
		PhoneSTR = CheckEncryption.generatePassword(GlobalSettings.getPhone() + ":" + VCODE + ":" + GlobalSettings.getPIN() + ":" + GlobalSettings.getSaccoID(), GlobalSettings.getPhone());// encrypt
		AccountName = GlobalSettings.getMemberaccountName();
		acconNo = GlobalSettings.getMemberaccountNo();
		ServiceProviderName = GlobalSettings.getServiceProviderName();
		providerID = GlobalSettings.getProviderID();

		AcctsList = new ArrayList<>();
		AcctNoList = new ArrayList<>();
		AccNamesList = new ArrayList<>();

		lnrmyphone = (LinearLayoutCompat) findViewById(R.id.lnr_myphone);
		lnrother = (LinearLayoutCompat) findViewById(R.id.lnr_other);

		rdomyphone = (RadioButton) findViewById(R.id.rdo_myphone);
		rdoother = (RadioButton) findViewById(R.id.rdo_other);

		AmountMyphoneToET = (EditText) findViewById(R.id.etAmountmyphone);

		AmountOtherToET = (EditText) findViewById(R.id.etAmountother);
		MyphoneotherET = (EditText) findViewById(R.id.etotherphone);

		// Alert finishes the activity when its OK is pressed, so having no connection at start
		// closes this screen.
		InternetConnStatus iCS = new InternetConnStatus(this);
		conn = iCS.Connecting();

		if (!conn) {
			Alert("NO CONNECTION", "No internet connection");

		}

		// Acts only when this button becomes checked: it rechecks the connection, then shows the
		// own-phone panel and hides the other; with no connection the alert closes the screen.
		rdomyphone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (rdomyphone.isChecked()) {

					InternetConnStatus iCS = new InternetConnStatus(PurchaseAirtimeActivity.this);
					conn = iCS.Connecting();
					if (conn == true) {
						try {
							lnrmyphone.setVisibility(View.VISIBLE);
							lnrother.setVisibility(View.GONE);

							lnrother.setVisibility(View.GONE);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Alert("NO CONNECTION", "No internet connection");

					}

				}
			}
		});
		// Mirror of the own-phone listener: shows the other-phone panel and hides the own-phone
		// one, after the same connection check.
		rdoother.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (rdoother.isChecked()) {

					InternetConnStatus iCS = new InternetConnStatus(PurchaseAirtimeActivity.this);
					conn = iCS.Connecting();
					if (conn) {
						try {

							lnrmyphone.setVisibility(View.GONE);
							lnrother.setVisibility(View.VISIBLE);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Alert("NO CONNECTION", "No internet connection");

					}

				}

			}
		});
		// Buttons are wired last, after every field they read has been looked up.
		loadonclickview();
	}

	/**
	 * Wires both purchase buttons; each records mychoice and its input fields, and both lead to
	 * the same PIN screen and request code.
	 */
	private void loadonclickview() {
		bPurchaseMyPhone = (Button) findViewById(R.id.bPurchasemyphone);
		bPurchaseMyOther = (Button) findViewById(R.id.bPurchaseotherphone);
		bPurchaseMyPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mychoice = "Myphone";

				// Stored in a field because setRequestParameters reads it after the PIN screen
				// returns.
				Amountmyphone = AmountMyphoneToET.getText().toString().trim();
				// An empty or non-numeric amount stops here.
				if (AmountFormat.isAmount(Amountmyphone)) {
					// Parsed only after AmountFormat.isAmount has accepted the text.
					AmountSTR = Double.parseDouble(Amountmyphone);

					try {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(PurchaseAirtimeActivity.this);
						alertDialog.setMessage(
								"Do you want to buy Airtime for " + Amountmyphone + " from " + acconNo);
						alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {

									// Both branches start the same PIN screen with the same extra;
									// only API 23 and above also applies the slide transition.
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
										// ask for the PIN before sending the request
										final Intent i = new Intent(PurchaseAirtimeActivity.this,
												AnimatedEditTextWidgetsActivity.class);
										i.putExtra("MyPhone", "Myphone");
										startActivityForResult(i, SECOND_ACTIVITY_RESULT_CODE);
										overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);

									} else {
										final Intent j = new Intent(PurchaseAirtimeActivity.this,
												AnimatedEditTextWidgetsActivity.class);
										j.putExtra("MyPhone", "Myphone");
										startActivityForResult(j, SECOND_ACTIVITY_RESULT_CODE);
									}
								} catch (Exception d) {
									Alert("CONNECTION FAILED", d.getMessage());
								}
							}
						});

						// "No" only closes the dialog; mychoice and the stored amount stay as set.
						alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						// Showing Alert Message
						alertDialog.create().show();

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(PurchaseAirtimeActivity.this, "Amount is Required", Toast.LENGTH_LONG).show();
				}

			}
		});

		bPurchaseMyOther.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mychoice = "MyotherPhone";

				Amountother = AmountOtherToET.getText().toString().trim();
				phoneNo = MyphoneotherET.getText().toString().trim();

				// Only the length of the trimmed text is checked here, so "0712345678" passes, and
				// any other length shows the toast and stops.
				if (phoneNo.length() != 10) {// Check if the phone is 10 digits
											// long

					Toast.makeText(PurchaseAirtimeActivity.this, "Phone number should be 10 digits", Toast.LENGTH_SHORT)
							.show();
				} else if (phoneNo.length() == 10) {
					// Drops the first character and adds the country code, so "0712345678" becomes
					// "+254712345678".
					phoneNo = "+254" + phoneNo.substring(1, 10);

					// The amount is checked after the number has already been rewritten to +254
					// form, so phoneNo keeps that form even when the amount is rejected.
					if (Amountother != null && AmountFormat.isAmount(Amountother)) {

						if (phoneNo != null) {

							AmountSTR = Double.parseDouble(Amountother);

							try {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(PurchaseAirtimeActivity.this);
								alertDialog.setMessage(
										"Do you want to buy Airtime  " + Amountother + " from " + acconNo);
								alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {

											if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
												// ask for the PIN before sending the request
												final Intent i = new Intent(PurchaseAirtimeActivity.this,
														AnimatedEditTextWidgetsActivity.class);
												// This screen's extra key and value differ from the
												// own-phone case; onActivityResult uses mychoice,
												// not these extras, to choose the list.
												i.putExtra("MyotherPhone", "Myotherphone");
												startActivityForResult(i, SECOND_ACTIVITY_RESULT_CODE);
												overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_right);

											} else {
												final Intent j = new Intent(PurchaseAirtimeActivity.this,
														AnimatedEditTextWidgetsActivity.class);
												j.putExtra("MyotherPhone", "Myotherphone");
												startActivityForResult(j, SECOND_ACTIVITY_RESULT_CODE);

											}
										} catch (Exception d) {
											Alert("CONNECTION FAILED", d.getMessage());
										}
									}
								});

								alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});

								// Showing Alert Message
								alertDialog.create().show();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						Toast.makeText(PurchaseAirtimeActivity.this, "Amount is Required", Toast.LENGTH_LONG).show();
					}
				}

			}
		});

	}

	/**
	 * Returns the sacco ID followed by a 14-digit local timestamp down to the second, so two calls
	 * within the same second return the same value.
	 */
	public String generateRefno() {

		calander = Calendar.getInstance();
		simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		String TrsDate = simpledateformat.format(calander.getTime());

		return SaccoidSTR + TrsDate;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Builds the own-phone request list; each index matches the property read at the same position
	 * in doInBackground. Item 4, the recipient, is PhoneSTR, the value produced by
	 * generatePassword, and item 7 is the raw amount text.
	 */
	public ArrayList<String> setRequestParameters() {
		ArrayList<String> ResultList = new ArrayList<>();

		ResultList.add(PhoneSTR); // 0
		ResultList.add(SaccoidSTR); // 1
		ResultList.add(AccountName); // 2
		ResultList.add(acconNo); // 3
		ResultList.add(PhoneSTR); // 4
		ResultList.add(ServiceProviderName); // 5
		ResultList.add(providerID); // 6
		ResultList.add(Amountmyphone);// 7

		return ResultList;

	}

	/**
	 * Same layout as setRequestParameters, but item 4 is the +254 number typed for the other phone
	 * and item 7 is that panel's amount text.
	 */
	public ArrayList<String> setRequestParametersother() {
		ArrayList<String> ResultList = new ArrayList<>();

		ResultList.add(PhoneSTR); // 0
		ResultList.add(SaccoidSTR); // 1
		ResultList.add(AccountName); // 2
		ResultList.add(acconNo); // 3
		ResultList.add(phoneNo); // 4
		ResultList.add(ServiceProviderName); // 5
		ResultList.add(providerID); // 6
		ResultList.add(Amountother);// 7

		return ResultList;

	}

	/**
	 * Shows a dialog that cannot be cancelled. Its OK button dismisses it and finishes the
	 * activity, so every message shown this way, success or failure, ends the screen. Exceptions
	 * while building it are only printed.
	 */
	public void Alert(String title, String message) {
		try {

			AlertDialog alertDialog = new AlertDialog.Builder(PurchaseAirtimeActivity.this).create();

			alertDialog.setCancelable(false);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PurchaseAirtimeActivity.this.finish();
					return;
				}
			});

			// Showing Alert Message
			alertDialog.show();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Both cases break without acting; the purchase buttons use their own listeners set in
	 * loadonclickview.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bPurchasemyphone:

			break;

		default:
			break;
		}

	}

	/**
	 * One task per purchase. The progress dialog is created when the task object is constructed,
	 * and error carries the failure text from the worker thread to onPostExecute.
	 */
	private class buyAirtime extends AsyncTask<ArrayList<String>, Void, String> {
		private final ProgressDialog dlgg = new ProgressDialog(PurchaseAirtimeActivity.this);
		private String error;

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dlgg.setMessage("Sending request...");
			this.dlgg.show();

		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final ArrayList<String>... params) {
			try {

				SoapObject request = new SoapObject(SURE_WSDL_NAMESPACE, //
						SURE_METHOD_TRANSFER);
				request.addProperty("phone", params[0].get(0)); // 0
				request.addProperty("saccoID", params[0].get(1).toString().trim()); // 1
				// ACCOUNT NAME
				request.addProperty("accName", params[0].get(2).toString().trim()); // 2
				// FROM ACCOUNT NUMBER
				request.addProperty("accFROM", params[0].get(3).toString().trim()); // 3
				// TO DESIGNATED PHONE
				request.addProperty("ReceipientNo", params[0].get(4).trim()); // 4
				request.addProperty("ServiceProvider", params[0].get(5).trim()); // 5
				request.addProperty("ProviderID", params[0].get(6).trim()); // 6
				request.addProperty("amount", params[0].get(7).trim()); // 7
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				// Tells ksoap2 to serialise the request in the style .NET services expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				// A new transport is made for each call, aimed at the address loaded from
				// GlobalSettings.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(SURE_SOAP_ADDR);
				androidHttpTransport.call(SURE_SOAP_ACTION_TRANSFER, envelope);
				// A SOAP fault leaves this branch without returning, so the method returns null.
				// The user then sees the fault text.
				if (envelope.bodyIn instanceof SoapFault) {
					error = ((SoapFault) envelope.bodyIn).faultstring;
				} else {

					// the last property of the response holds the result string
					final SoapObject response = (SoapObject) envelope.bodyIn;

					// Only the last response property is read. A response with no properties
					// throws here, is caught below, and ends as an error.
					/* SUCCESS : TRUE */
					return String.valueOf(response.getProperty(response.getPropertyCount() - 1)).trim();
				}

			} catch (Exception e) {
				// getMessage can be null; onPostExecute then falls back to its generic text.
				error = e.getMessage();
			}

			return null;

		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final String response) {
			try {
				// The progress dialog is dismissed before any alert so the two never overlap.
				if (dlgg.isShowing()) {
					dlgg.dismiss();
				}
				if (response == null) {
					Alert("Failed. ", error != null ? error : "an error occured processing your request.");
				} else if (response.toLowerCase().trim().equalsIgnoreCase("TRUE")) {
					// Joins AmountSTR and the source account into the confirmation text.
					String success = "Dear Customer, your request to purchase Airtime KES " + AmountSTR + " from "
							+ "Acc: " + acconNo
							+ " has been received and is being processed. You will receive an SMS confirmation shortly."
							+ "."
							+ "Thank you for using CloudPESA.";

					Alert("Completed", success);
				} else if (response.toLowerCase().trim().equalsIgnoreCase("insufficient")) {
					Alert("Failed. ", "You have insufficient funds.");
				} else if (response.toLowerCase().trim().equalsIgnoreCase("pending")) {
					Alert("Failed. ", "You have pending transaction.");
				} else if (response.toLowerCase().trim().equalsIgnoreCase("failed")) {
					Alert("Failed. ", "Server Could not be found.");
				} else if (response.toLowerCase().trim().equalsIgnoreCase("limit")) {
					Alert("Limit Exceeded. ", "Amount has exceeded limit of withdrawal.");
				} else {
					Alert("Failed. ", "an error occured processing your request.");
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	}

	/**
	 * Acts only on this request code with RESULT_OK. The PIN screen must return an intent carrying
	 * a "keyName" extra, and only "success" in any case goes on to send.
	 */
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
		if (requestcode == SECOND_ACTIVITY_RESULT_CODE && resultcode == Activity.RESULT_OK) {
			if ((data.getStringExtra("keyName")).equalsIgnoreCase("success")) {
				// user confirmed the pin transaction

				if (mychoice.equalsIgnoreCase("MyPhone")) {

					// Uses the connection state stored earlier; it is not measured again before
					// the request is sent.
					if (conn) {
						new buyAirtime().execute(setRequestParameters());
					} else {
						Alert("INTERNET CONNECTION", "No Internet Connection");
					}
				} else if (mychoice.equalsIgnoreCase("MyotherPhone")) {
					if (conn) {
						new buyAirtime().execute(setRequestParametersother());
					} else {
						Alert("INTERNET CONNECTION", "No Internet Connection");

					}

				}

			}

		}
	}
}
