/*
 * Runs a screen where the signed-in user creates a reseller account. onCreate reads session values
 * from shared preferences and the intent, builds one permission checkbox per row of the local
 * services table and, when online, posts to the options endpoint. That reply gives the PIN length
 * and triggers filling the form with a random password and PIN. The add button validates the
 * fields, sums the ids of the checked permission boxes, encrypts all reseller values into one
 * string and posts it to resellerAdd. Both requests share one lazily created Volley queue, the
 * progress dialog and the same success-code handling, and the queue is stopped in onDestroy.
 */
package plus.sbs.SimplePlus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Form state lives in fields so the validators, the personal info dialog and the Volley callbacks,
 * which Volley delivers on the main thread, all read and write the same values.
 */
public class ResellerAddActivity extends AppCompatActivity {

    private ConnectionChecker connectivity;
    private DatabaseHelper dbHelper;
    /**
     * onCreate overwrites this with the stored preference, which is null when that key was never
     * saved.
     */
    private String userName = "";
    private String brand;
    private String deviceId;
    private String userKey;
    private String baseUrl;

    /**
     * Set once in onCreate and never refreshed, so addReseller acts on the connection state at the
     * time the screen opened.
     */
    private Boolean isOnline = false;

    private ProgressDialog progressDialog;
    /**
     * Created by whichever request runs first, then reused by the other and stopped in onDestroy.
     */
    private RequestQueue queue;

    private TextInputLayout userLayout,
            passLayout, balanceLayout, pinLayout;

    private EditText userInput, passInput, balanceInput, pinInput;
    private CheckBox activeCheckBox;

    /**
     * Filled at submit time from the form and from the personal info dialog, then packed into the
     * encrypted map; balance also seeds the balance field once the options reply arrives.
     */
    private String resellerUsername = "", resellerPassword = "",
            resellerPin = "", balance = "0.00", fullName = "", mobile = "",
            email = "", note = "";

    private String[] menuItems = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private String[] permissionNames;
    /**
     * Starts as an empty array so the checkbox loop in onCreate and the sum loop in addReseller
     * run zero times when the services table has no rows.
     */
    private Integer[] permissionIds = new Integer[0];
    private Integer[] permissionEnabled;
    /**
     * Three parallel lists filled row by row from the cursor, so index i in each describes the
     * same permission.
     */
    private List<String> permissionNameList = new ArrayList<>();
    private List<Integer> permissionIdList = new ArrayList<>();
    private List<Integer> permissionEnabledList = new ArrayList<>();
    /**
     * Stays 0 until the options reply arrives, so before then validatePin accepts any non-empty
     * PIN.
     */
    private int pinLength;
    private int userLevel;
    /**
     * Written by submitReseller before the request is queued, and read later in getParams when
     * Volley builds the request body.
     */
    private String encryptedData;
    private int status = 0;
    /**
     * Sum of the ids of the checked boxes, rebuilt in addReseller before each submit.
     */
    private int permissionMask = 0;

    private Toolbar toolbar;
    private int lockState;

    /**
     * Index i matches permissionIds[i], and each box's view id is that permission id.
     */
    private AppCompatCheckBox[] permissionBoxes;


    /**
     * Shows the keyboard only when the view actually took focus.
     */
    private void focusField(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Length is checked on the trimmed text, so "abcd" fails while " abcde " passes.
     */
    private boolean validateUser() {
        String st = userInput.getText().toString().trim();

        if (st.isEmpty()) {
            userLayout.setError("Enter User Name");
            focusField(userInput);
            return false;
        } else if (st.length() < 5) {
            userLayout.setError("Minimum Length 5 character.");
            focusField(userInput);
            return false;
        } else {
            userLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePassword() {
        String st = passInput.getText().toString().trim();

        if (st.isEmpty()) {
            passLayout.setError("Enter Password");
            focusField(passInput);
            return false;
        } else if (st.length() < 5) {
            passLayout.setError("Minimum Length 5 character.");
            focusField(passInput);
            return false;
        } else {
            passLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The minimum comes from the server; with pinLength 4, "123" fails and "1234" passes.
     */
    private boolean validatePin() {
        String st = pinInput.getText().toString().trim();

        if (st.isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusField(pinInput);
            return false;
        } else if (st.length() < pinLength) {
            pinLayout.setError("Minimum Length " + pinLength + " character.");
            focusField(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only emptiness is checked here; the text is sent exactly as typed.
     */
    private boolean validateBalance() {
        String st = balanceInput.getText().toString().trim();

        if (st.isEmpty()) {
            balanceLayout.setError("Enter Starting Balance");
            focusField(balanceInput);
            return false;
        } else {
            balanceLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Posts only the session key, device id and option name, and fills the password, PIN and
     * balance fields from the reply.
     */
    private void loadPinLength() {
        progressDialog.show();

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                baseUrl + "/options", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CipherUtil cipherUtil = new CipherUtil();
                    byte[] decryptedBytes = cipherUtil.decrypt(response);
                    String decryptedData = new String(decryptedBytes);
                    JSONObject jsonObject = new JSONObject(decryptedData);
                    // Code 1 carries the options, 0 carries a message in "error", and every other
                    // value ends the session.
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        pinLength = jsonObject.getInt("options");
                        // generate pin
                        Random rand = new SecureRandom();
                        // nextInt(9) returns 0 to 8, so adding 1 keeps the first digit in 1 to 9
                        // and the PIN never starts with zero; with pinLength 4 the result looks
                        // like "7039". A reply with options 0 makes pin[0] throw, and the catch
                        // below shows it as a toast.
                        int upperbound = 9;
                        // first digit 1-9, the rest 0-9

                        char[] pin = new char[pinLength];

                        int int_random = rand.nextInt(upperbound) + 1;
                        pin[0] = Character.forDigit(int_random, 10);

                        for (int n = 1; n < pinLength; n++) {
                            int_random = rand.nextInt(10);
                            pin[n] = Character.forDigit(int_random, 10);
                        }

                        //generate random password
                        SecureRandom rnd = new SecureRandom();

                        StringBuilder sb = new StringBuilder();
                        int length = 5;
                        while (sb.length() < length) { // length of the random string.
                            // Draws any char code from 0 to 65534 and keeps only ASCII letters,
                            // digits and the ten listed symbols, 72 codes in all, so the loop
                            // keeps drawing until five are accepted.
                            char c = (char) rnd.nextInt(Character.MAX_VALUE);
                            if ((c >= 'a' && c <= 'z') ||
                                    (c >= 'A' && c <= 'Z') ||
                                    (c >= '0' && c <= '9') ||
                                    "!#&*()_-+=".contains(String.valueOf(c))) {
                                sb.append(c);
                            }
                        }
                        String password = sb.toString();
                        //end generate random password

                        passInput.setText(password);
                        // setText fires each field's FieldWatcher, so the filled values are
                        // validated at once and earlier errors are cleared.
                        pinInput.setText(new String(pin));
                        balanceInput.setText(balance);
                    } else if (success == 0) {
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        // Codes 2, 3 and any unknown value all open FakeActivity on a cleared
                        // task, so Back cannot return to this form.
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Catches failures in decryption, JSON parsing or a missing key and shows the
                    // exception text.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Options are requested through these form fields alone. KEY_OPTION "pin_len"
                // asks the server for the PIN length, and the reply's "options" field is read as
                // an int.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_OPTION", "pin_len");
                return params;
            }
        };

        // setting timeout 120s, no retries
        if (queue == null) {
            queue = Volley.newRequestQueue(ResellerAddActivity.this);
        }
        // 4 × 30000 = 120000 ms; with zero retries the backoff multiplier is never applied.
        int timeoutMilli = 4 * 30000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeoutMilli,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * Packs every reseller value into one map, encrypts its text form and posts it with the
     * session key and device id.
     */
    private void submitReseller() {
        final Map<String, String> postParam = new HashMap<>();
        postParam.put("KEY_USERNAME", userName);
        postParam.put("KEY_USERLEVEL", String.valueOf(userLevel));
        postParam.put("RSUSERNAME", resellerUsername);
        postParam.put("PASSWORD", resellerPassword);
        postParam.put("FULLNAME", fullName);
        postParam.put("MOBILE", mobile);
        postParam.put("EMAIL", email);
        postParam.put("NOTE", note);
        postParam.put("BALANCE", balance);
        postParam.put("PIN", resellerPin);
        // Status and the permission sum travel as decimal strings, for example "1" and "10".
        postParam.put("STATUS", String.valueOf(status));
        postParam.put("PER", String.valueOf(permissionMask));

        try {
            CipherUtil cipherUtil = new CipherUtil();
            // HashMap.toString yields "{KEY=value, ...}" in the map's iteration order, and that
            // text is what gets encrypted.
            byte[] encryptedBytes = cipherUtil.encrypt(postParam.toString());
            // If encryption throws, encryptedData still holds null or the previous value, and the
            // request below is sent anyway with that KEY_DATA field.
            this.encryptedData = CipherUtil.encode(encryptedBytes);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so the form cannot be sent again until a reply or an error
        // dismisses it.
        progressDialog.show();

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                baseUrl + "/resellerAdd", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Cleared on every reply, whatever the code; addReseller recomputes it from the
                // boxes before the next submit anyway.
                permissionMask = 0;
                try {
                    CipherUtil cipherUtil = new CipherUtil();
                    byte[] decryptedBytes = cipherUtil.decrypt(response);
                    String decryptedData = new String(decryptedBytes);
                    JSONObject jsonObject = new JSONObject(decryptedData);
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // On success the server's message is still read from the "error" key and
                        // shown.
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        // Opens the reseller list with the same session key; finish removes this
                        // form from the back stack.
                        Intent intent = new Intent(ResellerAddActivity.this,
                                ResellersActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);
                        finish();
                    } else if (success == 0) {
                        progressDialog.dismiss();
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ResellerAddActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Network failures show a fixed message rather than the Volley error, and the mask
                // is left as it was.
                Toast.makeText(getApplicationContext(),
                        "Not add reseller something is error please try again.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // The reseller data goes only in this encrypted field. The server
                // reads KEY_DATA and decrypts it with the same CipherUtil scheme.
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // setting timeout 120s, no retries
        if (queue == null) {
            queue = Volley.newRequestQueue(ResellerAddActivity.this);
        }
        int timeoutMilli = 4 * 30000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(timeoutMilli,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    // add reseller button clicked
    public void addReseller(View view) {
        // The active checkbox maps to status 1 when checked and 0 otherwise.
        if (activeCheckBox.isChecked()) {
            status = 1;
        } else {
            status = 0;
        }

        // Each checkbox id is summed in, so the server gets a sum of row ids from
        // the permissions table, not separate flags.
        permissionMask = 0;
        for (int i = 0; i < permissionIds.length; i++) {
            if (permissionBoxes[i].isChecked()) {
                // Reads back the permission id stored as the view id in onCreate; with boxes 2 and
                // 8 checked the sum is 10.
                int id = permissionBoxes[i].getId();
                permissionMask += id;
            }
        }
        // Fields are checked only once at least one permission is chosen, in the order user,
        // password, PIN, balance, and the first failure stops the submit.
        if (permissionMask > 0) {
            if (!validateUser()) {
                return;
            }
            if (!validatePassword()) {
                return;
            }
            if (!validatePin()) {
                return;
            }
            if (!validateBalance()) {
                return;
            }

            // The untrimmed text is stored, so surrounding spaces are sent as typed even though
            // the validators trimmed.
            resellerUsername = userInput.getText().toString();
            resellerPassword = passInput.getText().toString();
            resellerPin = pinInput.getText().toString();
            balance = balanceInput.getText().toString();
            // Uses the connection state captured in onCreate.
            if (isOnline) {
                submitReseller();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please Select Permission. ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaves without sending anything.
     */
    public void cancelAdd(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_add);
        dbHelper = new DatabaseHelper(this);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec specs = tabHost.newTabSpec("Add Reseller");
        specs.setContent(R.id.tab1);
        specs.setIndicator("Add Reseller");
        tabHost.addTab(specs);
        specs = tabHost.newTabSpec("Reports");
        specs.setContent(R.id.tab2);
        specs.setIndicator("Reports");
        tabHost.addTab(specs);

        // Missing string keys come back null and missing int keys come back 0.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        // The session key arrives with the intent and is passed on to every screen this one opens.
        userKey = getIntent().getStringExtra("KEY_userKey");
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A stored lock value of exactly 1 shows the secure icon; any other value shows the other
        // one.
        imageView.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow goes to SecondActivity on a cleared task instead of simply closing this
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResellerAddActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so taps cannot reach the form while a request is in flight.
        progressDialog.setCancelable(false);

        connectivity = new ConnectionChecker(getApplicationContext());
        isOnline = connectivity.isConnected();

        new UserSession(ResellerAddActivity.this, userKey);

        userLayout = (TextInputLayout) findViewById(R.id.input_layout_user);
        passLayout = (TextInputLayout) findViewById(R.id.input_layout_pass);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        balanceLayout = (TextInputLayout) findViewById(R.id.input_layout_balance);

        userInput = (EditText) findViewById(R.id.input_user);
        passInput = (EditText) findViewById(R.id.input_pass);
        pinInput = (EditText) findViewById(R.id.input_pin);
        balanceInput = (EditText) findViewById(R.id.input_balance);

        activeCheckBox = (CheckBox) findViewById(R.id.checkBox_active);

        // Column 0 is the permission name, 1 its id and 2 an active flag.
        Cursor cursor = dbHelper.getServices();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String menu = cursor.getString(0);
                int id = cursor.getInt(1);
                int active = cursor.getInt(2);
                permissionNameList.add(menu);
                permissionIdList.add(id);
                permissionEnabledList.add(active);
            }
            permissionNames = permissionNameList.toArray(new String[permissionNameList.size()]);
            permissionIds = permissionIdList.toArray(new Integer[permissionIdList.size()]);
            permissionEnabled = permissionEnabledList.toArray(new Integer[permissionEnabledList.size()]);
        } else {
            Toast.makeText(getApplicationContext(),
                    "Service Not Available.", Toast.LENGTH_SHORT).show();
        }
        cursor.close();

        ViewGroup checkboxContainer = (ViewGroup) findViewById(R.id.checkbox_container);
        // permissionIds is set only when the cursor has rows. With an empty permissions table it
        // stays empty, so no box is built and nothing can be sent.
        permissionBoxes = new AppCompatCheckBox[permissionIds.length];

        for (int i = 0; i < permissionIds.length; i++) {
            permissionBoxes[i] = new AppCompatCheckBox(this);
            permissionBoxes[i].setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            permissionBoxes[i].setText(permissionNames[i]);
            // The permission id becomes the view id so addReseller can read it back from the box.
            permissionBoxes[i].setId(permissionIds[i]);
            // Rows with a positive flag start checked and stay editable; the rest are disabled and
            // unchecked, so they never add to the sum.
            if (permissionEnabled[i] > 0) {
                permissionBoxes[i].setEnabled(true);
                permissionBoxes[i].setChecked(true);
            } else {
                permissionBoxes[i].setEnabled(false);
                permissionBoxes[i].setChecked(false);
            }
            checkboxContainer.addView(permissionBoxes[i]);
        }

        // Each field gets its own watcher, so every edit re-runs that field's validator.
        userInput.addTextChangedListener(new FieldWatcher(userInput));
        passInput.addTextChangedListener(new FieldWatcher(passInput));
        pinInput.addTextChangedListener(new FieldWatcher(pinInput));
        balanceInput.addTextChangedListener(new FieldWatcher(balanceInput));

        //load random pin and password
        if (isOnline) {
            // When offline this is skipped, so the fields stay empty and pinLength stays 0.
            loadPinLength();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects optional personal details that are held in fields until the next submit.
     */
    public void personalInfo(View view) {
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.dialog_personal_data, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);
        final EditText name = (EditText) dialogView.findViewById(R.id.et_name);
        final EditText mobile = (EditText) dialogView.findViewById(R.id.et_mobile);
        final EditText email = (EditText) dialogView.findViewById(R.id.et_email);
        final EditText note = (EditText) dialogView.findViewById(R.id.et_note);
        dialog.setNegativeButton("Cancel", null);
        dialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                fullName = name.getText().toString();
                // The local EditText names shadow the fields, hence the qualified
                // ResellerAddActivity.this access.
                ResellerAddActivity.this.mobile = mobile.getText().toString();
                ResellerAddActivity.this.email = email.getText().toString();
                ResellerAddActivity.this.note = note.getText().toString();
                // Cancel keeps the previous values, and these fields are never validated.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Links one input to its validator through the watched view's id.
     */
    private class FieldWatcher implements TextWatcher {

        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // The id picks the validator; a view whose id is not listed is ignored.
            switch (view.getId()) {
                case R.id.input_user:
                    validateUser();
                    break;
                case R.id.input_pass:
                    validatePassword();
                    break;
                case R.id.input_pin:
                    validatePin();
                    break;
                case R.id.input_balance:
                    validateBalance();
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
