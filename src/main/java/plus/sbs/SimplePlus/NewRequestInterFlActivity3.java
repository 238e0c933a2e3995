/*
 * Runs the amount, number and cost steps of an international top-up for one country and operator,
 * then sends the order to the server. onCreate reads the session from the MyPref preferences and
 * the launching intent, and builds a service tab, a Reports tab and a three-column amount grid. It
 * then calls loadAmounts, which posts the country and operator to /intAmountList and fills
 * amountValues. If the server answers status 0, the number dialog opens at once in free-entry
 * mode. A grid tap or an Ok/Done in the number dialog validates the input, reads limits and rates
 * from the local DatabaseHelper tables and computes totalCost, then chains showConfirmDialog,
 * optionally showPinDialog, and submitRequest. All of these steps read and write the shared fields
 * number, amount, typeCode, typeLabel, pin, nid and senderInfo.
 */
package plus.sbs.SimplePlus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestInterFlActivity3 extends AppCompatActivity {
	
	private Toolbar toolbar;
	private String baseUrl;
	private ProgressDialog progressDialog;
	private RequestQueue queue;
	private ConnectionChecker networkChecker;
	private DatabaseHelper dbHelper;
	private RecyclerView amountRecyclerView;
	private GridLayoutManager layoutManager;
	private AmountAdapter amountAdapter;
	private ArrayList<AmountItem> amountItems;
	private TextInputLayout numberLayout, amountLayout;
	private AlertDialog numberDialog;
	private EditText amountInput;
	private AutoCompleteTextView numberInput;
	private RadioGroup typeGroup;
	private RadioButton typeRadioFirst,typeRadioSecond,typeRadioThird;
	
	/**
	 * Each holds a CipherUtil-encoded payload built just before its POST is queued. getParams
	 * reads it later, when Volley builds the body. If encryption throws, the field keeps its
	 * previous value, which is null on the first call.
	 */
	private String encryptedAmountRequest, encryptedRequestData;
	
	/**
	 * typeLabel, typeCode, pin, nid and senderInfo start as empty strings, so submitRequest sends
	 * an empty value for any of them that was never set. pin, nid and senderInfo are assigned only
	 * in showPinDialog, and only for the flags that are 1.
	 */
	private String operatorName, typeLabel = "", countryName, countryId, operatorCode, typeCode = "", pin = "", nid = "", senderInfo = "";
	private int lockStatus;
	private String userName, deviceId, brand, balance, number = "", amount, serviceName, userKey;
	private String productId;
	
	private Boolean internetConnected = false;
	/**
	 * The limits and the three required-field flags are copied from the last row of
	 * getServiceLimits for serviceId. If no row exists they stay 0, and then any amount above 0
	 * fails validateMaxAmount. A flag value of 1 means the field is required.
	 */
	private int serviceId, minAmount, maxAmount, pinRequired, nidRequired, senderRequired;
	
	/**
	 * Row count of the saved-number table, as last counted after a successful order. A value above
	 * 49 triggers deletion of one row before the new number is inserted.
	 */
	private int savedCount = 0;

	/**
	 * amountValues lines up with the grid: index i is the amount shown at grid position i, and
	 * "Custom" is appended last to match the extra cell. amountIds is filled in the same loop and
	 * lines up with the server's part of amountValues.
	 */
	private String[] amountIds, amountValues, savedNumbers, recentNumbers, mPrefixes;
	private String mPrefix;
	/**
	 * Written by the rate loop in every confirm handler and displayed by showConfirmDialog; it
	 * holds the value from the most recent calculation.
	 */
	private double totalCost;

	private List<String> loadedNumbers = new ArrayList<>();
	private List<Integer> mRaiId = new ArrayList<>();
	private List<Integer> mTime = new ArrayList<>();
	/**
	 * Prefixes loaded for serviceId 8 and the chosen typeCode; the list is cleared and refilled on
	 * each confirm.
	 */
	private List<String> prefixNumbers = new ArrayList<>();
	private List<String> savedNumberList = new ArrayList<>();
	/**
	 * Collects the numbers read from the saved-number table after a successful order;
	 * recentNumbers is its array copy.
	 */
	private List<String> recentNumberList = new ArrayList<>();
	
	private int user_id, userType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_request_inter_fl_activity3);

		dbHelper = new DatabaseHelper(this);
		amountItems = new ArrayList<>();
		// Session values come from the MyPref preferences. A missing key yields 0 for the ints and
		// null for the strings, and baseUrl is used unchanged as the prefix of both request URLs.
		SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		user_id = preferences.getInt("KEY_id", 0);
		userName = preferences.getString("KEY_userName", null);
		userType = preferences.getInt("KEY_type", 0);
		deviceId = preferences.getString("KEY_deviceId", null);
		brand = preferences.getString("KEY_brand", null);
		balance = preferences.getString("KEY_balance", null);
		baseUrl = preferences.getString("KEY_url", null);
		lockStatus = preferences.getInt("KEY_lock", 0);
		
		// The previous screen supplies the service, country, operator and product. serviceId 8
		// later switches rate lookup from operator rates to number-prefix rates.
		Intent intent = getIntent();
		userKey = intent.getStringExtra("KEY_userKey");
		serviceId = intent.getIntExtra("KEY_serviceId", 0);
		serviceName = intent.getStringExtra("KEY_serviceName");
		countryId = intent.getStringExtra("KEY_countryId");
		countryName = intent.getStringExtra("KEY_countryName");
		operatorCode = intent.getStringExtra("KEY_operatorCode");
		operatorName = intent.getStringExtra("KEY_operatorName");
		productId = intent.getStringExtra("KEY_pId");

		TabHost host = (TabHost)findViewById(R.id.tabHost);
		// setup() is required before addTab when a TabHost is found by id rather than hosted by a
		// TabActivity.
		host.setup();
		//Tab 1
		TabHost.TabSpec spec = host.newTabSpec(serviceName);
		spec.setContent(R.id.tab1);
		spec.setIndicator(serviceName);
		host.addTab(spec);
		//Tab 2
		TabHost.TabSpec spec3 = host.newTabSpec("Reports");
		spec3.setContent(R.id.tab2);
		spec3.setIndicator("Reports");
		host.addTab(spec3);

		toolbar = findViewById(R.id.tool_bar);
		toolbar.setTitle(brand);
		setSupportActionBar(toolbar);
		ImageView lockImageView = toolbar.findViewById(R.id.image_view_secure);
		// A lockStatus of exactly 1 shows the secure icon; any other value, including the default
		// 0, shows the other icon.
		lockImageView.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
		// Home navigation opens SecondActivity with the task cleared, so Back cannot return to
		// this screen afterwards.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(NewRequestInterFlActivity3.this, SecondActivity.class);
				intent.putExtra("KEY_userKey", userKey);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		// One non-cancelable ProgressDialog is shared by both network calls. Only the response and
		// error listeners dismiss it, so the user waits until one of them runs.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading.....");
		progressDialog.setCancelable(false);

		networkChecker = new ConnectionChecker(getApplicationContext());
		// Connectivity is checked only here. showConfirmDialog later relies on this snapshot
		// rather than checking again.
		internetConnected =	networkChecker.isConnected();

		// constructed only for their side effects
		new UserSession(NewRequestInterFlActivity3.this,userKey);
		new DeviceSession(NewRequestInterFlActivity3.this,userKey);

		// Three columns: with four server amounts plus Custom, the grid shows two rows of three
		// and two cells.
		layoutManager = new GridLayoutManager(this, 3);
		amountRecyclerView = findViewById(R.id.recycler_view_amount);
		amountRecyclerView.setHasFixedSize(true);
		amountRecyclerView.setLayoutManager(layoutManager);

		// Without a connection no request is made, amountValues stays null and the grid has no
		// cells to tap.
		if(internetConnected){
			loadAmounts();
		}else{
			Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
		}

		// A tap opens the number dialog for the tapped amount. The position indexes amountValues,
		// whose last entry "Custom" matches the extra AmountItem appended after the server list.
		amountRecyclerView.addOnItemTouchListener(new ItemClickListener(this, new ItemClickListener.OnItemClickCallback() {
			@Override
			public void onItemClick(View view, int position) {

				amount = amountValues[position];
				// The limits are read again on every tap. If the table has no row, a toast appears
				// but the dialog still opens, using whatever limits the fields already hold.
				Cursor cursor = dbHelper.getServiceLimits(String.valueOf(serviceId));
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						minAmount = cursor.getInt(0);
						maxAmount = cursor.getInt(1);
						pinRequired = cursor.getInt(2);
						nidRequired = cursor.getInt(3);
						senderRequired = cursor.getInt(4);
					}
				} else {
					Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
				}
				cursor.close();

				LayoutInflater layoutInflater = getLayoutInflater();
				// A new dialog_number view is inflated per tap. typeGroup, numberInput,
				// amountInput and their layouts are class fields reassigned here, so the
				// validators always read the most recently opened dialog.
				final View dialogView = layoutInflater.inflate(R.layout.dialog_number, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestInterFlActivity3.this);

				builder.setView(dialogView);
				builder.setCancelable(false);

				TextView opt_name = dialogView.findViewById(R.id.opt_name);
				opt_name.setText(countryName + " > " + operatorName);
				typeGroup = dialogView.findViewById(R.id.radioGroupType);
				typeRadioFirst = dialogView.findViewById(R.id.radio1);
				typeRadioSecond = dialogView.findViewById(R.id.radio2);
				typeRadioThird = dialogView.findViewById(R.id.radio3);
				// The third type option is made visible only when operatorName contains the fixed
				// text tested here; this branch never hides it.
				if(operatorName.contains("GrameenPhone")){
					typeRadioThird.setVisibility(View.VISIBLE);
				}
				numberLayout = dialogView.findViewById(R.id.input_layout_number);
				numberInput = dialogView.findViewById(R.id.input_number);
				// TYPE_CLASS_NUMBER together with DigitsKeyListener(false, false) admits only
				// unsigned digits. Integer.parseInt later still throws NumberFormatException for
				// values above 2147483647.
				numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				numberInput.addTextChangedListener(new InputWatcher(numberInput));
				numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
				amountLayout = dialogView.findViewById(R.id.input_layout_amount);
				amountInput = dialogView.findViewById(R.id.input_amount);
				amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				amountInput.addTextChangedListener(new InputWatcher(amountInput));
				amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
				TextView tvCustomNote = dialogView.findViewById(R.id.tv_custom_amount_note);

				// The Custom cell leaves the amount editable and empty. A listed amount is filled
				// in and locked, so only the number and type can change.
				if (amount.equals("Custom")) {
					amountInput.setEnabled(true);
					amountInput.setText("");
					tvCustomNote.setText("[ Make sure given amount is valid. ]");
				} else {
					amountInput.setEnabled(false);
					amountInput.setText(amount);
					tvCustomNote.setText("");
				}

				// Saved numbers are reloaded for each dialog and offered as autocomplete
				// suggestions once 5 characters are typed. savedNumbers is also read by
				// submitRequest to delete an existing copy of the number.
				savedNumberList.clear();
				Cursor rsSavedNumbers = dbHelper.getNumbers();

				if (rsSavedNumbers.getCount() > 0) {
					while (rsSavedNumbers.moveToNext()) {
						String number = rsSavedNumbers.getString(0);
						savedNumberList.add(number);
					}

					if (savedNumberList != null) {
						savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);
						ArrayAdapter<String> adapter = new ArrayAdapter<>(NewRequestInterFlActivity3.this,android.R.layout.select_dialog_item, savedNumbers);
						numberInput.setThreshold(5);
						numberInput.setAdapter(adapter);
					}

				}
				rsSavedNumbers.close();

				// The keyboard Done action on the amount field runs the same steps as the Ok
				// button below. Returning false on a failed check leaves the action to default
				// handling; true marks it consumed after processing.
				amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						// The checks run in a fixed order: number, then amount present, then
						// minimum, then maximum. The presence check must come before the min and
						// max checks, because those call Integer.parseInt, which throws on empty
						// text.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							if (!validateNumber()) {
								return false;
							}
							if(!validateAmountPresent()) {
								return false;
							}
							if (!validateMinAmount()) {
								return false;
							}

							if (!validateMaxAmount()) {
								return false;
							}
							// The dialog is closed before the rate lookup, so a missing rate ends
							// with only a toast and the user must tap an amount again.
							numberDialog.cancel();

							// typeCode is the 1-based position of the checked radio among
							// typeGroup's children. Checking the second option gives idx 1 + 1, so
							// typeCode is "2". The position counts every child of the group,
							// whether it is visible or not.
							int selectedType = typeGroup.getCheckedRadioButtonId();
							View radioButton2 = typeGroup.findViewById(selectedType);
							RadioButton radioButton = dialogView.findViewById(selectedType);
							int idx = typeGroup.indexOfChild(radioButton2) + 1;

							typeCode = String.valueOf(idx);

							if (typeCode.isEmpty()) {
								typeCode = "1";
								typeLabel = "Prepaid";
							}
							// typeLabel takes the checked button's visible text and is only
							// displayed, in the confirm dialog; typeCode is what gets sent.
							typeLabel = (String) radioButton.getText();
							number = numberInput.getText().toString();
							amount = amountInput.getText().toString();

							Cursor cursor = null;
							// Service 8 prices by number prefix. Every other service prices by
							// operator and product.
							if(serviceId == 8){
								prefixNumbers.clear();
								mPrefix = null;
								// If no prefixes exist for this service and type, cursor stays
								// null and the "Rate Not Available" branch runs.
								Cursor rsPrefixes = dbHelper.getPrefixes(String.valueOf(serviceId), typeCode);
								if(rsPrefixes.getCount() > 0){
									while (rsPrefixes.moveToNext()) {
										String prefixName = rsPrefixes.getString(0);
										prefixNumbers.add(prefixName);
									}
									mPrefixes = prefixNumbers.toArray(new String[prefixNumbers.size()]);
									Boolean found = false;
									int length = number.length();
									String value = number;
									// This is a longest-prefix search. The last digit is dropped
									// before each comparison, so the full number itself is never
									// tried. For "01712" with prefix "017", it tries "0171", then
									// "017", which matches. If nothing matches, mPrefix stays
									// null and no rate is found.
									while (length != 0 && found==false)
									{
										value = value.substring(0, value.length() -1 );

										for(int i=0;i<mPrefixes.length;i++){

											if(mPrefixes[i].equals(value)) {
												found = true;
												mPrefix = value;
												break;
											}
										}
										length--;
									}
									// getRates receives mPrefix, which is still null when the
									// search found no matching prefix.
									cursor = dbHelper.getRates(String.valueOf(serviceId), typeCode,mPrefix);

								}
								rsPrefixes.close();

							}else{
								// The rate row is keyed by service, type, operator code and
								// productId, all from the launching intent except typeCode.
								cursor = dbHelper.getOperatorRate(String.valueOf(serviceId), typeCode, operatorCode, productId);
							}

							// Cost is amount times rate, less a percentage discount, plus a
							// percentage surcharge. For rate 1.2, amount 100, discount 2 and
							// surcharge 1: calAmount 120, calDiscount 2.4, calSurcharge 1.2,
							// totalCost 118.8. With several rows, the last row's result is kept.
							if (cursor != null && cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									double rate = cursor.getDouble(0);
									double discount = cursor.getDouble(1);
									double surcharge = cursor.getDouble(2);
									int flag = cursor.getInt(3);
									double calAmount = rate * Integer.parseInt(amount);
									double calDiscount = calAmount * discount / 100;
									double calSurcharge = calAmount * surcharge / 100;
									totalCost = calAmount - calDiscount + calSurcharge;
								}
								showConfirmDialog();
							} else {
								Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
							}
							// The rate cursor is closed whether or not a rate was found; the
							// prefix cursor was already closed above.
							if (cursor != null) {
								cursor.close();
							}
							return true;
						}
						return false;
					}
				});

				// The empty listener only creates the Ok button. Its real handler is attached
				// after show(), which keeps the dialog open when a check fails instead of letting
				// AlertDialog dismiss it on every press.
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				// Cancel closes the dialog and hides the keyboard; the activity stays, so another
				// amount can be tapped.
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						numberDialog.cancel();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				});

				// getButton returns null until the dialog is shown, so show() must come before the
				// handler is attached.
				numberDialog = builder.create();
				numberDialog.show();

				// Mirrors the Done-key handler step for step. A change to the checks, the type
				// mapping or the cost formula must be made in both, and in the two copies inside
				// loadAmounts.
				numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!validateNumber()) {
							return;
						}

						if(!validateAmountPresent()) {
							return;
						}

						if(!validateMinAmount()) {
							return;
						}

						if(!validateMaxAmount()) {
							return;
						}

						numberDialog.cancel();

						int selectedType = typeGroup.getCheckedRadioButtonId();
						View radioButton2 = typeGroup.findViewById(selectedType);
						RadioButton radioButton = dialogView.findViewById(selectedType);
						int idx = typeGroup.indexOfChild(radioButton2) + 1;

						typeCode = String.valueOf(idx);

						if (typeCode.isEmpty()) {
							typeCode = "1";
							typeLabel = "Prepaid";
						}
						typeLabel = (String) radioButton.getText();
						number = numberInput.getText().toString();
						amount = amountInput.getText().toString();

						Cursor cursor = null;
						if(serviceId == 8){
							prefixNumbers.clear();
							mPrefix = null;
							Cursor rsPrefixes = dbHelper.getPrefixes(String.valueOf(serviceId), typeCode);
							if(rsPrefixes.getCount() > 0){
								while (rsPrefixes.moveToNext()) {
									String prefixName = rsPrefixes.getString(0);
									prefixNumbers.add(prefixName);
								}
								mPrefixes = prefixNumbers.toArray(new String[prefixNumbers.size()]);
								Boolean found = false;
								int length = number.length();
								String value = number;
								while (length != 0 && found==false)
								{
									value = value.substring(0, value.length() -1 );

									for(int i=0;i<mPrefixes.length;i++){

										if(mPrefixes[i].equals(value)) {
											found = true;
											mPrefix = value;
											break;
										}
									}
									length--;
								}
								cursor = dbHelper.getRates(String.valueOf(serviceId), typeCode,mPrefix);

							}
							rsPrefixes.close();

						}else{
							cursor = dbHelper.getOperatorRate(String.valueOf(serviceId), typeCode, operatorCode, productId);
						}

						if (cursor != null && cursor.getCount() > 0) {
							while (cursor.moveToNext()) {
								double rate = cursor.getDouble(0);
								double discount = cursor.getDouble(1);
								double surcharge = cursor.getDouble(2);
								int flag = cursor.getInt(3);
								double calAmount = rate * Integer.parseInt(amount);
								double calDiscount = calAmount * discount / 100;
								double calSurcharge = calAmount * surcharge / 100;
								totalCost = calAmount - calDiscount + calSurcharge;
							}
							showConfirmDialog();
						} else {
							Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
						}
						if (cursor != null) {
							cursor.close();
						}
					}
				});
			}
		}));

	}

	/**
	 * Fetches the preset amounts for this country and operator. The four-key map is turned into
	 * text with HashMap.toString, as "{key=value, ...}" in no fixed order, passed through
	 * CipherUtil, and sent as KEY_DATA beside the user key and device id.
	 */
	private void loadAmounts() {

		Map<String, String> request = new HashMap<>();
		request.put("KEY_USERNAME", String.valueOf(userName));
		request.put("KEY_USERLEVEL", String.valueOf(userType));
		request.put("KEY_COUNTRY", countryId);
		request.put("KEY_OPARATOR", operatorCode);

		try {
			CipherUtil amountCipher = new CipherUtil();
			byte[] encryptedBytes = amountCipher.encrypt(request.toString());
			encryptedAmountRequest = CipherUtil.encode(encryptedBytes);	

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
		// The progress dialog is shown before queuing; the response and error listeners each
		// dismiss it, including the exception path.
		progressDialog.show();
		StringRequest strRequest = new StringRequest(Request.Method.POST, baseUrl + "/intAmountList",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						try {
							CipherUtil decryptCipher = new CipherUtil();
							byte[] decryptedBytes = decryptCipher.decrypt(response);
							String string = new String(decryptedBytes);
							JSONObject object = new JSONObject(string);
							int status = object.getInt("success");

							// Status 1 fills the grid. amountItems is appended to, not cleared.
							// Server amounts ["50", "100"] become amountValues ["50", "100",
							// "Custom"] and three cells, where position 2 opens free entry.
							if (status == 1) {
								JSONArray jsonArray = object.getJSONArray("amount");
								amountIds = new String[jsonArray.length()];
								amountValues = new String[jsonArray.length()];
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									amountIds[i] = jsonObject.getString("id");
									amountValues[i] = jsonObject.getString("amount");
									amountItems.add(new AmountItem(amountValues[i]));
								}
								amountItems.add(new AmountItem("Custom"));
								List<String> stringsList = new ArrayList<>(Arrays.asList(amountValues));
								stringsList.add("Custom");
								amountValues = stringsList.toArray(new String[stringsList.size()]);
								amountAdapter = new AmountAdapter(NewRequestInterFlActivity3.this, amountItems);
								amountRecyclerView.setAdapter(amountAdapter);
								amountAdapter.notifyDataSetChanged();
								TextView header= findViewById(R.id.tv_amount);
								header.setText(countryName+" > "+operatorName+" > Choose Amount:");

							} else if (status == 0) {
								progressDialog.dismiss();

								Cursor cursor = dbHelper.getServiceLimits(String.valueOf(serviceId));
								if (cursor.getCount() > 0) {
									while (cursor.moveToNext()) {
										minAmount = cursor.getInt(0);
										maxAmount = cursor.getInt(1);
										pinRequired = cursor.getInt(2);
										nidRequired = cursor.getInt(3);
										senderRequired = cursor.getInt(4);
									}
								} else {
									Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
								}
								cursor.close();

								LayoutInflater layoutInflater = getLayoutInflater();
								final View dialogView = layoutInflater.inflate(R.layout.dialog_number, null);
								final AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestInterFlActivity3.this);

								builder.setView(dialogView);
								builder.setCancelable(false);

								TextView opt_name = dialogView.findViewById(R.id.opt_name);
								opt_name.setText(countryName + " > " + operatorName);
								// This copy sets up only the first two type radios and never makes
								// the third visible.
								typeGroup = dialogView.findViewById(R.id.radioGroupType);
								typeRadioFirst = dialogView.findViewById(R.id.radio1);
								typeRadioSecond = dialogView.findViewById(R.id.radio2);
								numberLayout = dialogView.findViewById(R.id.input_layout_number);
								numberInput = dialogView.findViewById(R.id.input_number);
								numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
								numberInput.addTextChangedListener(new InputWatcher(numberInput));
								numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
								amountLayout = dialogView.findViewById(R.id.input_layout_amount);
								amountInput = dialogView.findViewById(R.id.input_amount);
								amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
								amountInput.addTextChangedListener(new InputWatcher(amountInput));
								amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
								TextView tvCustomNote = dialogView.findViewById(R.id.tv_custom_amount_note);

								// The amount field is always editable here, since there is no grid
								// choice to lock it to.
								amountInput.setEnabled(true);
								amountInput.setText("");
								tvCustomNote.setText("[ Make sure given amount is valid. ]");

								savedNumberList.clear();
								Cursor rsSavedNumbers = dbHelper.getNumbers();

								if (rsSavedNumbers.getCount() > 0) {
									while (rsSavedNumbers.moveToNext()) {
										String number = rsSavedNumbers.getString(0);
										savedNumberList.add(number);
									}

									if (savedNumberList != null) {
										savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);
										ArrayAdapter<String> adapter = new ArrayAdapter<>(NewRequestInterFlActivity3.this,android.R.layout.select_dialog_item, savedNumbers);
										numberInput.setThreshold(5);
										numberInput.setAdapter(adapter);
									}

								}
								rsSavedNumbers.close();

								// Same checks, type mapping, rate lookup and cost formula as the
								// grid-tap handlers; keep all four copies in step.
								amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									@Override
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

										if (actionId == EditorInfo.IME_ACTION_DONE) {
											if (!validateNumber()) {
												return false;
											}
											if(!validateAmountPresent()) {
												return false;
											}
											if (!validateMinAmount()) {
												return false;
											}

											if (!validateMaxAmount()) {
												return false;
											}
											numberDialog.cancel();

											int selectedType = typeGroup.getCheckedRadioButtonId();
											View radioButton2 = typeGroup.findViewById(selectedType);
											RadioButton radioButton = dialogView.findViewById(selectedType);
											int idx = typeGroup.indexOfChild(radioButton2) + 1;

											typeCode = String.valueOf(idx);

											if (typeCode.isEmpty()) {
												typeCode = "1";
												typeLabel = "Prepaid";
											}
											typeLabel = (String) radioButton.getText();
											number = numberInput.getText().toString();
											amount = amountInput.getText().toString();

											Cursor cursor = null;
											if(serviceId == 8){
												prefixNumbers.clear();
												mPrefix = null;
												Cursor rsPrefixes = dbHelper.getPrefixes(String.valueOf(serviceId), typeCode);
												if(rsPrefixes.getCount() > 0){
													while (rsPrefixes.moveToNext()) {
														String prefixName = rsPrefixes.getString(0);
														prefixNumbers.add(prefixName);
													}
													mPrefixes = prefixNumbers.toArray(new String[prefixNumbers.size()]);
													Boolean found = false;
													int length = number.length();
													String value = number;
													while (length != 0 && found==false)
													{
														value = value.substring(0, value.length() -1 );

														for(int i=0;i<mPrefixes.length;i++){

															if(mPrefixes[i].equals(value)) {
																found = true;
																mPrefix = value;
																break;
															}
														}
														length--;
													}
													cursor = dbHelper.getRates(String.valueOf(serviceId), typeCode,mPrefix);

												}
												rsPrefixes.close();

											}else{
												cursor = dbHelper.getOperatorRate(String.valueOf(serviceId), typeCode, operatorCode, productId);
											}

											if (cursor != null && cursor.getCount() > 0) {
												while (cursor.moveToNext()) {
													double rate = cursor.getDouble(0);
													double discount = cursor.getDouble(1);
													double surcharge = cursor.getDouble(2);
													int flag = cursor.getInt(3);
													double calAmount = rate * Integer.parseInt(amount);
													double calDiscount = calAmount * discount / 100;
													double calSurcharge = calAmount * surcharge / 100;
													totalCost = calAmount - calDiscount + calSurcharge;
												}
												showConfirmDialog();
											} else {
												Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
											}
											if (cursor != null) {
												cursor.close();
											}
											return true;
										}
										return false;
									}
								});

								builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});

								// Unlike the grid path, Cancel here also finishes the activity,
								// because the screen has no amounts left to choose from.
								builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										numberDialog.cancel();
										getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
										finish();
									}
								});

								numberDialog = builder.create();
								numberDialog.show();

								// Attached after show() for the same reason as in the grid path: a
								// failed check must not close the dialog.
								numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (!validateNumber()) {
											return;
										}

										if(!validateAmountPresent()) {
											return;
										}

										if(!validateMinAmount()) {
											return;
										}

										if(!validateMaxAmount()) {
											return;
										}

										numberDialog.cancel();

										int selectedType = typeGroup.getCheckedRadioButtonId();
										View radioButton2 = typeGroup.findViewById(selectedType);
										RadioButton radioButton = dialogView.findViewById(selectedType);
										int idx = typeGroup.indexOfChild(radioButton2) + 1;

										typeCode = String.valueOf(idx);

										if (typeCode.isEmpty()) {
											typeCode = "1";
											typeLabel = "Prepaid";
										}
										typeLabel = (String) radioButton.getText();
										number = numberInput.getText().toString();
										amount = amountInput.getText().toString();

										Cursor cursor = null;
										if(serviceId == 8){
											prefixNumbers.clear();
											mPrefix = null;
											Cursor rsPrefixes = dbHelper.getPrefixes(String.valueOf(serviceId), typeCode);
											if(rsPrefixes.getCount() > 0){
												while (rsPrefixes.moveToNext()) {
													String prefixName = rsPrefixes.getString(0);
													prefixNumbers.add(prefixName);
												}
												mPrefixes = prefixNumbers.toArray(new String[prefixNumbers.size()]);
												Boolean found = false;
												int length = number.length();
												String value = number;
												while (length != 0 && found==false)
												{
													value = value.substring(0, value.length() -1 );

													for(int i=0;i<mPrefixes.length;i++){

														if(mPrefixes[i].equals(value)) {
															found = true;
															mPrefix = value;
															break;
														}
													}
													length--;
												}
												cursor = dbHelper.getRates(String.valueOf(serviceId), typeCode,mPrefix);

											}
											rsPrefixes.close();

										}else{
											cursor = dbHelper.getOperatorRate(String.valueOf(serviceId), typeCode, operatorCode, productId);
										}

										if (cursor != null && cursor.getCount() > 0) {
											while (cursor.moveToNext()) {
												double rate = cursor.getDouble(0);
												double discount = cursor.getDouble(1);
												double surcharge = cursor.getDouble(2);
												int flag = cursor.getInt(3);
												double calAmount = rate * Integer.parseInt(amount);
												double calDiscount = calAmount * discount / 100;
												double calSurcharge = calAmount * surcharge / 100;
												totalCost = calAmount - calDiscount + calSurcharge;
											}
											showConfirmDialog();
										} else {
											Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
										}
										if (cursor != null) {
											cursor.close();
										}
									}
								});
							} else if (status == 2) {

								Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent fakeActivity = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
								fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fakeActivity);
							} else if (status == 3) {

								Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
								Intent fakeActivity = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
								fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fakeActivity);
							} else {

								Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent fakeActivity = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
								fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fakeActivity);
							}

						} catch (Exception ex){
							progressDialog.dismiss();
							Toast.makeText(NewRequestInterFlActivity3.this, ex.toString(), Toast.LENGTH_SHORT).show();
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();

						Toast.makeText(NewRequestInterFlActivity3.this, error.toString(), Toast.LENGTH_SHORT).show();
					}
				}) {
			// Volley calls getParams when it builds the body, after loadAmounts has returned, so
			// it reads the fields' values at that moment.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("KEY_USERKEY", userKey);
				params.put("KEY_DEVICE", deviceId);
				params.put("KEY_DATA", encryptedAmountRequest);
				return params;
			}
		};

		//adding our stringrequest to queue
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
		}
		// A 120000 ms timeout with 0 retries means Volley sends each POST once and never resends
		// it on its own.
		strRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(strRequest);
	}

	/**
	 * The soft keyboard is requested only when the view actually accepts focus.
	 */
	private void focusInput(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Shows the order summary from the shared fields. It must run after a confirm handler has set
	 * number, amount, typeLabel and totalCost. The cost is printed with String.valueOf, unrounded,
	 * so 118.8 appears as "118.8".
	 */
	private void showConfirmDialog() {

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirm_international);
		dialog.setCancelable(false);
		dialog.show();

		TextView tvCountry = dialog.findViewById(R.id.text_country);
		TextView tvOperator = dialog.findViewById(R.id.text_operator);
		final TextView tvNumber = dialog.findViewById(R.id.text_number);
		final TextView tvAmount = dialog.findViewById(R.id.text_amount);
		TextView tvType = dialog.findViewById(R.id.text_type);
		TextView tvCost = dialog.findViewById(R.id.text_cost);

		tvCountry.setText(countryName);
		tvOperator.setText(operatorName);
		tvAmount.setText(amount);
		tvType.setText(typeLabel);
		tvNumber.setText(number);
		tvCost.setText(String.valueOf(totalCost));

		Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
		Button btnCancel = dialog.findViewById(R.id.btn_cancel);
		// If any of the three flags is 1, the button reads Next and opens showPinDialog. Otherwise
		// it submits directly, but only when the connectivity snapshot from onCreate was true.
		if(pinRequired==1 || nidRequired==1 || senderRequired==1){
			btnConfirm.setText("Next");
		}

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The summary is dismissed first in both branches; Cancel only dismisses it, so
				// the user starts again from the grid.
				dialog.dismiss();
				if(pinRequired==1 || nidRequired==1 || senderRequired==1){
					showPinDialog();
				}else {

					if(internetConnected) {
						submitRequest();
					}else{
						Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Asks for the PIN, ID number and sender name, showing only the sections whose flag is 1.
	 * Confirm reads only those fields, so values not required keep their earlier contents, and
	 * then calls submitRequest without a connectivity check.
	 */
	private void showPinDialog() {

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.confirm_dialog2);
		dialog.setCancelable(false);
		dialog.show();

		LinearLayout layoutPin = dialog.findViewById(R.id.ll_pin);
		LinearLayout layoutNID = dialog.findViewById(R.id.ll_v_id);
		LinearLayout layoutSender = dialog.findViewById(R.id.ll_sender_name);

		final EditText pinET = dialog.findViewById(R.id.et_pinRequired);
		final EditText nidET = dialog.findViewById(R.id.et_NID);
		final EditText senderET = dialog.findViewById(R.id.et_NID_name);

		Button btnConfirm = dialog.findViewById(R.id.btn_confirm);
		Button btnCancel = dialog.findViewById(R.id.btn_cancel);

		// The PIN and ID fields accept only unsigned digits; the sender field keeps its layout
		// input type.
		pinET.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinET.setKeyListener(DigitsKeyListener.getInstance(false, false));

		nidET.setInputType(InputType.TYPE_CLASS_NUMBER);
		nidET.setKeyListener(DigitsKeyListener.getInstance(false, false));
		pinET.requestFocus();

		if(pinRequired==1){ layoutPin.setVisibility(View.VISIBLE); }
		if(nidRequired==1){ layoutNID.setVisibility(View.VISIBLE); }
		if(senderRequired==1){ layoutSender.setVisibility(View.VISIBLE); }

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(pinRequired==1) {
					pin = pinET.getText().toString();
				}
				if(nidRequired==1) {
					nid = nidET.getText().toString();
				}
				if(senderRequired==1) {
					senderInfo = senderET.getText().toString();
				}
				dialog.dismiss();
				submitRequest();

			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sends the order. The twelve-key map comes entirely from fields set by the earlier dialogs.
	 * It is HashMap.toString text passed through CipherUtil, sent as KEY_DATA to /intRequest.
	 */
	private void submitRequest() {

		Map<String, String> request = new HashMap<>();
		request.put("KEY_USERID", String.valueOf(user_id));
		request.put("KEY_USERNAME", userName);
		request.put("KEY_USERLEVEL", String.valueOf(userType));
		request.put("KEY_SERVICE", String.valueOf(serviceId));
		request.put("KEY_NUMBER", number);
		request.put("KEY_AMOUNT", amount);
		request.put("KEY_TYPE", typeCode);
		request.put("KEY_COUNTRY", countryId);
		request.put("KEY_OPERATOR", operatorCode);
		request.put("KEY_PIN", pin);
		request.put("KEY_NID", nid);
		request.put("KEY_SENDER", senderInfo);

		try {
			CipherUtil encryptionCipher = new CipherUtil();	
			byte[] encryptedBytes = encryptionCipher.encrypt(request.toString());
			encryptedRequestData = CipherUtil.encode(encryptedBytes);	

		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}

		progressDialog.show();
		StringRequest strRequest = new StringRequest(Request.Method.POST, baseUrl + "/intRequest",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						progressDialog.dismiss();
						try {

							CipherUtil responseCipher = new CipherUtil();		
							byte[] decryptedBytes = responseCipher.decrypt(response);
							String string = new String(decryptedBytes);
							JSONObject object = new JSONObject(string);
							int status = object.getInt("success");
							// Status 1 is success. The server's "error" text is still shown. The
							// saved-number table is then updated: any copy of the number found in
							// savedNumbers is deleted, rows are counted, and one row is removed
							// when the count exceeds 49. The number is then inserted, so a full
							// table of 50 stays at 50.
							if (status == 1) {
								final String error = object.getString("error");
								Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
								if(savedNumbers != null){
									for (String s : savedNumbers) {
										if (s.equals(number)) {
											dbHelper.deleteNumber(s);
										}
									}
								}

								Cursor rsNumbers = dbHelper.getNumbers(); 
								if(rsNumbers.getCount() > 0){ 
									while (rsNumbers.moveToNext()) { 
										String numName = rsNumbers.getString(0); 
										recentNumberList.add(numName); 
									} 
									recentNumbers = recentNumberList.toArray(new String[recentNumberList.size()]); 
									savedCount = recentNumbers.length; 
								} 
								rsNumbers.close();

								// recentNumbers[0] is the first row the cursor returned; with 50
								// rows counted, it is deleted before the insert.
								if (savedCount > 49) { 
									dbHelper.deleteNumber(recentNumbers[0]); 
								} 

								dbHelper.insertNumber(number); 

								// After success, the app returns to SecondActivity with the task
								// cleared, carrying only the user key.
								Intent intent = new Intent(NewRequestInterFlActivity3.this, SecondActivity.class);
								intent.putExtra("KEY_userKey", userKey);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}else if(status== 0){
								final String error = object.getString("error");
								Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
							}else if (status == 2) {

								Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent fakeActivity = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
								fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fakeActivity);
							} else if (status == 3) {

								Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
								Intent fakeActivity = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
								fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fakeActivity);
							} else {

								Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
								Intent fakeActivity = new Intent(NewRequestInterFlActivity3.this, FakeActivity.class);
								fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(fakeActivity);
							}

						} catch (Exception ex) {
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progressDialog.dismiss();

						Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("KEY_USERKEY", userKey);
				params.put("KEY_DEVICE", deviceId);
				params.put("KEY_DATA", encryptedRequestData);
				return params;
			}
		};

		//adding our stringrequest to queue
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
		}
		strRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(strRequest);
	}

	/**
	 * Accepts 9 to 16 digits, each optionally followed by -, +, / or whitespace, with such
	 * separators also allowed in front. "017123456" (9 digits) passes; 8 or 17 digits fail and set
	 * the same error text. It also runs on every keystroke through InputWatcher, so the error
	 * appears and clears while the user types.
	 */
	private boolean validateNumber() {

		Matcher matcher;
		final String NUM_PATTERN = "^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$";
		final Pattern pattern = Pattern.compile(NUM_PATTERN);

		matcher = pattern.matcher(numberInput.getText().toString());

		if (!matcher.matches()) {
			numberLayout.setError("Minimum 9 digit");
			focusInput(numberInput);
			return false;
		} else {
			numberLayout.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * Requires validateAmountPresent to have passed, because parseInt throws on empty text. The
	 * comparison is strict: with minAmount 10, 10 passes and 9 fails.
	 */
	private boolean validateMinAmount() {

		if (Integer.parseInt(amountInput.getText().toString()) < minAmount) {

			amountLayout.setError("Minimum Amount "+minAmount);
			focusInput(amountInput);
			return false;
		} else {
			amountLayout.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * Also strict: with maxAmount 500, 500 passes and 501 fails. When the limits lookup found no
	 * row, maxAmount is 0 and any amount above 0 fails here.
	 */
	private boolean validateMaxAmount() {
		if (Integer.parseInt(amountInput.getText().toString()) > maxAmount) {

			amountLayout.setError("Maximum Amount "+maxAmount);
			focusInput(amountInput);

			return false;
		} else {
			amountLayout.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * An empty amount fails here, which guards the parseInt calls in the min and max checks that
	 * follow it.
	 */
	private boolean validateAmountPresent() {
		if (amountInput.getText().toString().trim().isEmpty()) {
			amountLayout.setError(getString(R.string.err_msg_amount));
			focusInput(amountInput);
			return false;
		} else {
			amountLayout.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * One watcher class serves both inputs; the stored view tells afterTextChanged which field
	 * changed.
	 */
	private class InputWatcher implements TextWatcher {

		private View view;

		private InputWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		/**
		 * Validation is triggered only for the number field, input_number. Other watched fields do
		 * nothing on change.
		 */
		public void afterTextChanged(Editable editable) {
			switch (view.getId()) {
				case R.id.input_number:
					validateNumber();
					break;
					}
		}
	}

	@Override
	protected void onDestroy() {
		// the one request queue of this screen stops its threads with it
		if (queue != null) {
			queue.stop();
		}
		super.onDestroy();
	}
}
