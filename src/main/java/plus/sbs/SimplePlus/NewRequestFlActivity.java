/*
 * Runs a request screen for one service: it collects a number and an amount, checks them against
 * regexes and locally stored limits, prices the request from stored prefixes and rates, confirms
 * it in dialogs, and posts it encrypted to the server. onCreate reads the session from shared
 * preferences and the service id from the launching intent, then shapes the form by service id and
 * loads saved numbers and the service's limits through DatabaseHelper. The click handler
 * clickContinueButton starts a chain: validateAndLookupRate, showConfirmDialog, optionally
 * showPinDialog, then submitRequest. Each step hands values to the next through fields such as
 * number, amount, typeCode, pin and totalCost. On a successful reply the number is stored in the
 * history and the activity restarts itself with an empty form.
 */
package plus.sbs.SimplePlus;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so it can be registered on the partner spinner; its two
 * callbacks do nothing, because the selection is read when the button is clicked.
 */
public class NewRequestFlActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Toolbar toolbar;
    private TextView typeLabel;
    private RadioGroup typeGroup;
    private RadioButton cashInButton, cashOutButton, thirdOptionButton;
    private Spinner partnerSpinner;
    private TextInputLayout numberLayout, amountLayout;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private Button flexiButton;
    private LinearLayout radioLayout, partnerLayout;
    /**
     * userKey comes from the launching intent, while deviceId, brand and serverUrl come from
     * shared preferences. encryptedData holds the encrypted payload, which getParams reads when
     * Volley builds the form body.
     */
    private String userKey, deviceId, brand, balance, serverUrl, serviceName, encryptedData;
    /**
     * serviceId chooses the form layout, the number regex and where the type code comes from.
     * lockState only switches the toolbar icon, and userLevel is sent with each request.
     */
    private int userId, serviceId, lockState, userLevel;
    /**
     * typeCode is the 1-based position of the chosen radio button or spinner item, as a string,
     * and stays empty until set. pin, nid and senderName stay empty unless the second dialog fills
     * them.
     */
    private String prefix, typeCode = "", typeName = "", number, amount = "", pin = "", nid = "", senderName = "", userName;
    /**
     * Written by the rate lookup and shown in the confirm dialog; it is not part of the submitted
     * data.
     */
    private double totalCost;
    /**
     * Loaded from the service limits row in onCreate. Each of the three flags turns on its extra
     * field only when it equals 1.
     */
    private int minAmount, maxAmount, pinRequired, nidRequired, senderRequired;
    /**
     * prefixes is rebuilt on each lookup. contactNumbers holds the stored numbers as of creation
     * and serves both autocomplete and the cleanup after a success. recentNumbers is filled only
     * after a success.
     */
    private String[] prefixes, contactNumbers, recentNumbers;

    private DatabaseHelper database;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private List<String> typeNames = new ArrayList<String>();
    private List<Integer> typeIds = new ArrayList<Integer>();
    private List<Integer> selectedIds = new ArrayList<Integer>();
    private List<String> prefixList = new ArrayList<>();
    private List<String> numberList = new ArrayList<>();
    private List<String> recentNumberList = new ArrayList<>();
    /**
     * Stays 0 until a successful request finds rows in the numbers table.
     */
    private int recentCount = 0;
    /**
     * Spinner labels for service 128. A label's position plus one becomes the type code, so
     * reordering the array changes the codes sent and the rates looked up.
     */
    private String[] bankPartners = {"FSIBL", "BCBL", "JBL", "RBL"};
    /**
     * Spinner labels for service 256, which follow the same position-to-code rule as bankPartners.
     */
    private String[] walletPartners = {"DBBL", "mCash", "UCash", "MYCash", "IFIC", "OK Banking"};
    private ConnectionChecker networkChecker;
    /**
     * Set once in onCreate, so the checks that read it see connectivity as it was when the screen
     * opened.
     */
    private Boolean online = false;


    /**
     * Raises the soft keyboard only if the view actually took focus, so a failing validator brings
     * the user to the bad field.
     */
    private void focusWithKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * One watcher is attached to each input, and the view it was built with decides which
     * validator runs after each edit, so errors appear while typing.
     */
    private class FieldTextWatcher implements TextWatcher {
        private View view;

        private FieldTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs for edits in either field but always shows the number field's length; after
            // eleven digits the hint ends in 11, and the padding spaces push that count to the
            // right.
            numberLayout.setHint("Mobile Number                                  " + numberInput.getText().toString().length());
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_number:
                    validateNumber();
                    break;
                case R.id.input_amount:
                    validateAmount();
                    break;
            }
        }
    }

    /**
     * The validators run in order and stop at the first failure, so only one field gets the error
     * focus. The min and max checks parse amount and rely on validateAmount having already
     * rejected a blank field.
     */
    private void validateAndLookupRate() {
        if (!validateNumber()) {
            return;
        }

        if (!validateAmount()) {
            return;
        }

        if (!validateMinAmount()) {
            return;
        }
        if (!validateMaxAmount()) {
            return;
        }

        // Services with neither a radio group nor a spinner never set typeCode, so they are priced
        // and submitted as type 1.
        if (typeCode.isEmpty()) {
            typeCode = "1";
        }

        // Emptied for each lookup, so only this service's and type's prefixes are matched.
        prefixList.clear();

        // Prefixes are filtered by service and type code; an empty result skips pricing and the
        // confirmation entirely.
        Cursor checkPrefix = database.getPrefixes(String.valueOf(serviceId), typeCode);
        if (checkPrefix.getCount() > 0) {
            while (checkPrefix.moveToNext()) {
                String prefix = checkPrefix.getString(0);
                prefixList.add(prefix);
            }
            prefixes = prefixList.toArray(new String[prefixList.size()]);

            // Find the longest known prefix of the number by trimming one digit at a time
            int digits = number.length();
            String currentNumber = number;
            boolean kill = false;
            prefix = null;

            // For 01712345678 the candidates are 0171234567, then 017123456, and so on; if 017 is
            // stored, it is the first hit and ends both loops. The full number is never tried,
            // because the first pass already drops its last digit.
            for (int digitsTrimmed = 0; digitsTrimmed < digits && kill == false; digitsTrimmed++) {
                currentNumber = currentNumber.substring(0, currentNumber.length() - 1);
                for (int arraySearch = 0; arraySearch < prefixes.length; arraySearch++) {
                    if (prefixes[arraySearch].equals(currentNumber)) {
                        kill = true;
                        // This writes the field, which is reset above: if no candidate matches,
                        // null is passed to getRates and no rate is found.
                        prefix = currentNumber;
                        break;
                    }
                }
            }

            // Rate columns, in order: unit rate, discount percent, commission percent and a flag,
            // which is read but not used.
            Cursor checkRate = database.getRates(String.valueOf(serviceId), typeCode, prefix);
            if (checkRate.getCount() > 0) {
                while (checkRate.moveToNext()) {
                    double sR = checkRate.getDouble(0);
                    double tDisRate = checkRate.getDouble(1);
                    double tComRate = checkRate.getDouble(2);
                    int flag = checkRate.getInt(3);

                    // With amount 100, rate 1.0, discount 2 and commission 0.5: subtotal 100,
                    // discount 2, commission 0.5, totalCost 98.5. If the cursor returns several
                    // rows, only the last row's result is kept.
                    int ia = Integer.parseInt(amount);
                    double subTotal = ia * sR;
                    double tDis = (subTotal * tDisRate) / 100;
                    double tCom = (subTotal * tComRate) / 100;
                    totalCost = subTotal - tDis + tCom;
                }
                // Opened once after the loop, however many rate rows there were.
                showConfirmDialog();
            } else
                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_LONG).show();
            checkRate.close();
        } else
            Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_LONG).show();
        checkPrefix.close();

    }

    /**
     * First confirmation. Cancel only closes it and leaves the form as filled; confirm either
     * opens the detail dialog or submits.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(NewRequestFlActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog1);
        // Not cancelable, so the back key cannot dismiss it; only its two buttons do.
        dialog.setCancelable(false);
        dialog.show();

        TextView text_number = (TextView) dialog.findViewById(R.id.text_number);
        TextView text_amount = (TextView) dialog.findViewById(R.id.text_amount);
        TextView text_type = (TextView) dialog.findViewById(R.id.text_type);
        TextView text_cost = (TextView) dialog.findViewById(R.id.text_cost);
        Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        text_number.setText(number);
        text_amount.setText(amount);
        text_type.setText(typeName);
        // String.valueOf on a double shows 98.5 as 98.5 and a whole cost such as 100 as 100.0.
        text_cost.setText(String.valueOf(totalCost));

        // The button reads Next whenever an extra detail may be asked for, which matches the
        // branch in its click handler.
        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            btn_confirm.setText("Next");
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showPinDialog();
                } else if (online) {
                    submitRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Second dialog, for the PIN, NID and sender name the service limits ask for. Its values are
     * copied into fields only on confirm, and submitRequest then runs if the screen was online at
     * creation.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(NewRequestFlActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout layout_pin = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout layout_v_id = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout layout_sender_name = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        EditText editTextPin = (EditText) dialog.findViewById(R.id.et_pinRequired);
        EditText editTextNid = (EditText) dialog.findViewById(R.id.et_NID);
        EditText editTextName = (EditText) dialog.findViewById(R.id.et_NID_name);
        Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        editTextPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextPin.setKeyListener(DigitsKeyListener.getInstance(false, false));
        editTextNid.setInputType(InputType.TYPE_CLASS_NUMBER);
        editTextNid.setKeyListener(DigitsKeyListener.getInstance(false, false));
        editTextPin.requestFocus();
        // The NID and sender rows appear only for amounts of 5000 and up; at 4999, for example, at
        // most the PIN row shows, even when nidRequired is 1.
        final int ia = Integer.parseInt(amount);
        if (pinRequired == 1) {
            layout_pin.setVisibility(View.VISIBLE);
        }
        // On two booleans, & evaluates both sides but gives the same truth value as &&.
        if ((ia > 4999) & (nidRequired == 1)) {
            layout_v_id.setVisibility(View.VISIBLE);
        }
        if ((ia > 4999) & (senderRequired == 1)) {
            layout_sender_name.setVisibility(View.VISIBLE);
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same conditions as the visibility checks decide which inputs are read, so a
                // hidden input is never read and its field keeps its previous value.
                if (pinRequired == 1) {
                    pin = editTextPin.getText().toString();
                }

                if ((ia > 4999) & (nidRequired == 1)) {
                    nid = editTextNid.getText().toString();
                }
                if ((ia > 4999) & (senderRequired == 1)) {
                    senderName = editTextName.getText().toString();
                }
                dialog.dismiss();
                if (online) {
                    submitRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Builds the request fields, encrypts their map text with CipherUtil, and posts only that blob
     * together with userKey and deviceId. The result arrives later on the listeners below.
     */
    private void submitRequest() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERID", String.valueOf(userId));
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_SERVICE", String.valueOf(serviceId));
        data.put("KEY_NUMBER", number);
        data.put("KEY_AMOUNT", amount);
        data.put("KEY_TYPE", typeCode);
        data.put("KEY_PIN", pin);
        data.put("KEY_NID", nid);
        data.put("KEY_SENDER", senderName);
        try {
            CipherUtil c = new CipherUtil();
            // HashMap.toString produces text like {KEY_AMOUNT=100, KEY_NUMBER=...}, with the entry
            // order set by hashing, not by the order of the puts above.
            byte[] dataEncrypt = c.encrypt(data.toString());
            encryptedData = CipherUtil.encode(dataEncrypt);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();

        }
        // Non-cancelable; it is dismissed in the success listener, the error listener and the
        // catch block.
        progressDialog.show();
        // Only userKey, deviceId and the encrypted blob go in the form body, supplied by the
        // getParams override below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/request", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CipherUtil c = new CipherUtil();
                    // The reply body is expected to be encrypted JSON; a failure to decrypt or
                    // parse lands in the catch block and is shown as a toast.
                    String dataDecrypt = new String(c.decrypt(response));
                    JSONObject obj = new JSONObject(dataDecrypt);
                    // Codes: 1 means done, and 0 means an error with the server's message. Codes 2
                    // and 3 and any other value send the user to FakeActivity in a new, cleared
                    // task.
                    int success = obj.getInt("success");
                    if (success == 1) {
                        // The server returns its success message under the error key as well.
                        String success_message = obj.getString("error");
                        Toast.makeText(getApplicationContext(), success_message, Toast.LENGTH_SHORT).show();
                        // Deletes any stored entry equal to the submitted number before
                        // insertNumber below adds it again.
                        if (contactNumbers != null) {
                            for (String name : contactNumbers) {
                                if (name.equals(number)) {
                                    database.deleteNumber(name);
                                }
                            }
                        }
                        // recentNumberList only ever grows. recentCount is refreshed only when
                        // the table has rows.
                        Cursor checkRecentNumber = database.getNumbers();
                        if (checkRecentNumber.getCount() > 0) {
                            while (checkRecentNumber.moveToNext()) {
                                String recentName = checkRecentNumber.getString(0);
                                recentNumberList.add(recentName);
                            }
                            recentNumbers = recentNumberList.toArray(new String[recentNumberList.size()]);
                            recentCount = recentNumbers.length;
                        }
                        checkRecentNumber.close();
                        // From 50 rows up, the first row getNumbers returned is deleted before the
                        // insert, which keeps the stored list near 50 entries.
                        if (recentCount > 49) {
                            database.deleteNumber(recentNumbers[0]);
                        }
                        database.insertNumber(number);
                        // Restarts this screen with the same user key and service, so the form is
                        // empty and the new number shows up in autocomplete; finish removes the
                        // old instance.
                        Intent intent = new Intent(NewRequestFlActivity.this, NewRequestFlActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_serviceId", serviceId);
                        intent.putExtra("KEY_serviceName", serviceName);
                        startActivity(intent);
                        finish();
                    } else if (success == 0) {
                        final String error_message = obj.getString("error");
                        Toast.makeText(getApplicationContext(), error_message, Toast.LENGTH_LONG).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        // NEW_TASK together with CLEAR_TASK removes this activity and every
                        // activity below it in the task.
                        Intent fakeActivity = new Intent(NewRequestFlActivity.this, FakeActivity.class);
                        fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeActivity);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        Intent fakeActivity = new Intent(NewRequestFlActivity.this, FakeActivity.class);
                        fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeActivity);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent fakeActivity = new Intent(NewRequestFlActivity.this, FakeActivity.class);
                        fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(fakeActivity);
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley calls this when it builds the body, after submitRequest has returned, so it
            // sends whatever encryptedData holds at that time.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to request post url
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // Created lazily, at most once per activity, and stopped in onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(NewRequestFlActivity.this);
        }
        int socketTimeout = 120000; // 120 seconds
        // A 120000 ms timeout with zero retries means a slow POST fails once, into the error
        // listener, rather than being sent a second time.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Regex by service. Above 256 it takes 9 to 16 digits, with -, +, / or spaces allowed around
     * them. Service 64 takes 01, a digit 1-9, then 8 or 9 more digits, for 11 or 12 in all. All
     * others need exactly 11, e.g. 01712345678. The watcher also calls this on every edit.
     */
    private boolean validateNumber() {
        String numberPattern;
        if (serviceId > 256) {
            numberPattern = "^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$";
        } else if (serviceId == 64) {
            numberPattern = "^?01[1-9]\\d{8,9}$";
        } else {
            numberPattern = "^?01[1-9]\\d{8}$";
        }

        CharSequence inputString = numberInput.getText().toString();
        Pattern pattern = Pattern.compile(numberPattern);
        Matcher matcher = pattern.matcher(inputString);
        if (matcher.matches()) {
            numberLayout.setErrorEnabled(false);
        } else {
            numberLayout.setError(getString(R.string.err_msg_number));
            focusWithKeyboard(numberInput);
            return false;
        }
        return true;
    }

    /**
     * Only rejects a blank or whitespace-only field; the range checks follow in validateMinAmount
     * and validateMaxAmount.
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError(getString(R.string.err_msg_amount));
            focusWithKeyboard(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * amount must already hold an integer. The bound is inclusive: with minAmount 10, an amount of
     * 10 passes and 9 fails.
     */
    private boolean validateMinAmount() {
        if (Integer.parseInt(amount) < minAmount) {
            amountLayout.setError("Minimum Amount " + minAmount);
            focusWithKeyboard(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * If no limits row was loaded, maxAmount stays 0, so every amount above 0 fails here.
     */
    private boolean validateMaxAmount() {
        if (Integer.parseInt(amount) > maxAmount) {
            amountLayout.setError("Maximum Amount " + maxAmount);
            focusWithKeyboard(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Services 8, 32 and 64 take the type from the checked radio button's position, so the second
     * button gives "2". Services 128 and 256 use the spinner position plus one. The text fields
     * are copied into number and amount before validation reads them.
     */
    public void clickContinueButton(View v) {
        if (serviceId == 8 || serviceId == 32 || serviceId == 64) {
            int selectedId = typeGroup.getCheckedRadioButtonId();
            View radioButton = typeGroup.findViewById(selectedId);
            int idx = typeGroup.indexOfChild(radioButton);
            typeCode = String.valueOf(idx + 1);
            RadioButton r = (RadioButton) findViewById(selectedId);
            typeName = (String) r.getText();
        }
        if (serviceId == 128 || serviceId == 256) {
            typeCode = String.valueOf(partnerSpinner.getSelectedItemPosition() + 1);
            typeName = partnerSpinner.getSelectedItem().toString();
        }
        number = numberInput.getText().toString();
        amount = amountInput.getText().toString();
        // online reflects the connectivity check made in onCreate, not the current state.
        if (online) {
            validateAndLookupRate();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs in this order: layout, database and progress dialog, session values, tabs, toolbar,
     * connectivity, form setup by service, then saved numbers and limits. The form setup must
     * follow the findViewById calls that fill the view fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request);

        database = new DatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Missing preference values fall back to 0 for the ints and null for the strings.
        SharedPreferences loginUserSession = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = loginUserSession.getInt("KEY_id", 0);
        userName = loginUserSession.getString("KEY_userName", null);
        userLevel = loginUserSession.getInt("KEY_type", 0);
        deviceId = loginUserSession.getString("KEY_deviceId", null);
        brand = loginUserSession.getString("KEY_brand", null);
        balance = loginUserSession.getString("KEY_balance", null);
        serverUrl = loginUserSession.getString("KEY_url", null);
        lockState = loginUserSession.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        // Defaults to 0 when the extra is absent; 0 matches no branch below and uses the 11-digit
        // number rule.
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        //Create Tab
        TabHost tabHost1 = (TabHost) findViewById(R.id.tabHost);
        tabHost1.setup();
        // The first tab, titled with the service name, holds the form; the second holds the
        // reports content from the layout.
        TabHost.TabSpec tabHost1Tab1 = tabHost1.newTabSpec(serviceName);
        tabHost1Tab1.setContent(R.id.tab1);
        tabHost1Tab1.setIndicator(serviceName);
        tabHost1.addTab(tabHost1Tab1);
        TabHost.TabSpec tabHost1Tab2 = tabHost1.newTabSpec("Reports");
        tabHost1Tab2.setContent(R.id.tab2);
        tabHost1Tab2.setIndicator("Reports");
        tabHost1.addTab(tabHost1Tab2);
        //Toolbar Section
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockState == 1) {
            secure.setImageResource(R.drawable.secure);
        } else {
            secure.setImageResource(R.drawable.no_security);
        }
        //---support toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home icon opens SecondActivity with the user key in a fresh, cleared task, so this
        // screen does not stay behind it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent secondActivity = new Intent(NewRequestFlActivity.this, SecondActivity.class);
                secondActivity.putExtra("KEY_userKey", userKey);
                secondActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(secondActivity);
            }
        });

        //       Check Network Connection
        networkChecker = new ConnectionChecker(getApplicationContext());
        // Checked once here; the value is not refreshed while the screen stays open.
        online = networkChecker.isConnected();

        // Session class instance
        new UserSession(NewRequestFlActivity.this, userKey);

        // Application Field Section Declare
        typeLabel = (TextView) findViewById(R.id.type_text);
        partnerSpinner = (Spinner) findViewById(R.id.spinnerType);
        typeGroup = (RadioGroup) findViewById(R.id.radioGroupType);
        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        numberInput = (AutoCompleteTextView) findViewById(R.id.input_number);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput = (EditText) findViewById(R.id.input_amount);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        flexiButton = (Button) findViewById(R.id.btn_flexi);
        radioLayout = (LinearLayout) findViewById(R.id.layout_radio);
        partnerLayout = (LinearLayout) findViewById(R.id.layout_spring);
        numberInput.addTextChangedListener(new FieldTextWatcher(numberInput));
        amountInput.addTextChangedListener(new FieldTextWatcher(amountInput));
        // Done on the amount keyboard clicks flexiButton, the same as tapping it. Other actions
        // return false, so default handling continues.
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    flexiButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        // Above 256 the type row is hidden and no type is chosen, so typeCode falls back to 1 at
        // lookup.
        if (serviceId > 256) {
            typeLabel.setVisibility(View.GONE);
            typeGroup.setVisibility(View.GONE);
        }
        // Services 32 and 64 get the same three-option radio group: the first two buttons are
        // relabelled, and the third is shown with its layout text.
        if (serviceId == 32) {
            cashInButton = (RadioButton) findViewById(R.id.radio1);
            cashInButton.setText("Cash In");
            cashOutButton = (RadioButton) findViewById(R.id.radio2);
            cashOutButton.setText("Cash Out");
            thirdOptionButton = (RadioButton) findViewById(R.id.radio3);
            thirdOptionButton.setVisibility(View.VISIBLE);
        }
        if (serviceId == 64) {
            cashInButton = (RadioButton) findViewById(R.id.radio1);
            cashInButton.setText("Cash In");
            cashOutButton = (RadioButton) findViewById(R.id.radio2);
            cashOutButton.setText("Cash Out");
            thirdOptionButton = (RadioButton) findViewById(R.id.radio3);
            thirdOptionButton.setVisibility(View.VISIBLE);
        }
        // Services 128 and 256 swap the radio row for a partner spinner. The activity is
        // registered as its listener, but the selection is only read at click time.
        if (serviceId == 128) {
            radioLayout.setVisibility(View.GONE);
            partnerLayout.setVisibility(View.VISIBLE);
            typeLabel.setText("Select Partner : ");
            partnerSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bankPartners);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(adapter);
        }
        if (serviceId == 256) {
            radioLayout.setVisibility(View.GONE);
            partnerLayout.setVisibility(View.VISIBLE);
            typeLabel.setText("Select Partner : ");
            partnerSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, walletPartners);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(adapter);
        }


        // Session class instance
        new UserSession(NewRequestFlActivity.this, userKey);

        new DeviceSession(NewRequestFlActivity.this, userKey);

        //   Get Contact List
        Cursor numberCursor = database.getNumbers();
        if (numberCursor.getCount() > 0) {
            while (numberCursor.moveToNext()) {
                String name = numberCursor.getString(0);
                numberList.add(name);
            }
            if (numberList != null) {
                contactNumbers = numberList.toArray(new String[numberList.size()]);
                ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, contactNumbers);
                numberInput.setThreshold(5);
                numberInput.setAdapter(autoCompleteAdapter);
            }
        }
        numberCursor.close();

        // Service List
        Cursor limitCursor = database.getServiceLimits(String.valueOf(serviceId));
        // If several rows exist, only the last one's values are kept. With no row, the limits and
        // flags all stay 0, so the detail dialog never appears.
        if (limitCursor.getCount() > 0) {
            while (limitCursor.moveToNext()) {
                minAmount = limitCursor.getInt(0);
                maxAmount = limitCursor.getInt(1);
                pinRequired = limitCursor.getInt(2);
                nidRequired = limitCursor.getInt(3);
                senderRequired = limitCursor.getInt(4);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        limitCursor.close();
    }

    /**
     * Left empty because clickContinueButton reads the spinner directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onDestroy() {
        // the one request queue of this screen stops its threads with it
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
