/*
 * Shows an edit form for one reseller, fills it from an encrypted POST to the server's rsDetails
 * endpoint, and sends the edited values to rsUpdate. onCreate reads session values from shared
 * preferences and the reseller id and name from the intent, then builds the tabs and toolbar. It
 * calls loadReseller only if a connection was seen at startup. The load response fills the text
 * fields and builds one checkbox per service from the local service table, checking those the
 * server lists. editReseller reads the form back into shared fields, computes permission and
 * validates before calling updateReseller. Both requests share one lazily created Volley queue,
 * which is stopped in onDestroy.
 */
package plus.sbs.SimplePlus;

import android.app.ProgressDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ResellerEditActivity extends AppCompatActivity {

    private TextInputLayout passLayout, pinLayout;
    /**
     * Minimum PIN length taken from the server's pin_len; it stays 0 until a load succeeds, so
     * until then validatePin's length check can never fail.
     */
    private int pinLength;
    private TextView resellerNameText;
    private EditText passInput, pinInput, nameInput, mobileInput, emailInput, noteInput;
    private CheckBox activeCheckBox;
    private Toolbar toolbar;
    /**
     * lockState 1 picks the secure toolbar icon. selectedTypes holds the service type ids the
     * server returns for this reseller.
     */
    private int lockState, selectedTypes[];
    /**
     * encryptedData is overwritten by each request builder and read later in getParams, when
     * Volley builds the body, so it always carries the most recently built payload.
     */
    private String brand, userName, deviceId, userKey, url, encryptedData, rsId, rsName;
    /**
     * serviceIds starts empty, so if no services were loaded, editReseller's loop runs zero times
     * and never touches the still-null serviceCheckBoxes; permission stays 0 and the user gets the
     * permission toast.
     */
    private Integer[] serviceEnabled, serviceIds = new Integer[0];
    private String[] serviceNames, tbNames = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    /**
     * Set once in onCreate; editReseller relies on this snapshot rather than checking the
     * connection again.
     */
    private Boolean hasInternet = false;
    private int userLevel;
    private ConnectionChecker connectionChecker;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private DatabaseHelper dbHelper;
    /**
     * Index-aligned with serviceIds, serviceNames and serviceEnabled: entry i of each describes
     * the same service.
     */
    private AppCompatCheckBox[] serviceCheckBoxes;
    private List<String> serviceNameList = new ArrayList<>();
    private List<Integer> serviceIdList = new ArrayList<>(), enableList = new ArrayList<>();
    /**
     * Filled from the server in loadReseller and from the inputs in editReseller; updateReseller
     * reads them when building its payload.
     */
    private String password = "", pin = "", fullName = "", mobile = "", email = "", note = "";
    /**
     * status is 1 when the active box is checked, else 0; permission is the checked-service total
     * built in editReseller.
     */
    private int status = 0, permission = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_edit);

        dbHelper = new DatabaseHelper(this);

        // A TabHost looked up by id must have setup() called before any tab is added.
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        tabs.setup();

        TabHost.TabSpec spec1 = tabs.newTabSpec("Edit Reseller");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Edit Reseller");
        tabs.addTab(spec1);

        TabHost.TabSpec spec2 = tabs.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabs.addTab(spec2);

        // Session values saved under MyPref; url is the base that both endpoint paths are appended
        // to.
        SharedPreferences sh = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sh.getString("KEY_brand", null);
        userName = sh.getString("KEY_userName", null);
        userLevel = sh.getInt("KEY_type", 0);
        deviceId = sh.getString("KEY_deviceId", null);
        url = sh.getString("KEY_url", null);
        lockState = sh.getInt("KEY_lock", 0);

        // The reseller's id and name come from the caller and are sent with both requests.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        rsId = intent.getStringExtra("KEY_rsId");
        rsName = intent.getStringExtra("KEY_rsName");


        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);
        ImageView mImgViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        mImgViewSecure.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home icon opens SecondActivity with the task cleared, dropping this screen and its
        // back stack while passing the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent menuIntent = new Intent(ResellerEditActivity.this,
                        SecondActivity.class);
                menuIntent.putExtra("KEY_userKey", userKey);
                menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(menuIntent);
            }
        });

        // A single non-cancelable dialog covers each request; every response and error path
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new ConnectionChecker(getApplicationContext());
        hasInternet = connectionChecker.isConnected();

        // Built only for its constructor's effect; the instance is not kept.
        new UserSession(this, userKey);

        passLayout = (TextInputLayout) findViewById(R.id.input_layout_pass);
        pinLayout = (TextInputLayout) findViewById(R.id.input_layout_pin);
        resellerNameText = (TextView) findViewById(R.id.tv_rsUserName);
        passInput = (EditText) findViewById(R.id.input_pass);
        pinInput = (EditText) findViewById(R.id.input_pin);
        nameInput = (EditText) findViewById(R.id.et_name);
        mobileInput = (EditText) findViewById(R.id.et_mobile);
        emailInput = (EditText) findViewById(R.id.et_email);
        noteInput = (EditText) findViewById(R.id.et_note);
        activeCheckBox = (CheckBox) findViewById(R.id.checkBox_active);

        // Each field is revalidated on every edit, so an error appears while typing and clears
        // once the text is long enough.
        passInput.addTextChangedListener(new FieldValidationWatcher(passInput));
        pinInput.addTextChangedListener(new FieldValidationWatcher(pinInput));


        if (hasInternet)
            loadReseller();
        else
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only when the view actually takes focus is the soft keyboard forced visible, so the user can
     * fix the flagged field at once.
     */
    private void requestFocusWithKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The text is trimmed, and an empty field passes, so only 1 to 4 characters fail: "abc" fails,
     * while "" and "abcde" pass.
     */
    private boolean validatePassword() {
        String password = passInput.getText().toString().trim();

        if (password.length() < 5 && password.length() > 0) {
            passLayout.setError("Minimum Length 5 character.");
            requestFocusWithKeyboard(passInput);
            return false;
        } else {
            passLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same rule against the server's pin_len: with pin_len 4, "12" fails, "" and "1234" pass.
     */
    private boolean validatePin() {
        String pin = pinInput.getText().toString().trim();
        if (pin.length() < pinLength && pin.length() > 0) {
            pinLayout.setError("Minimum Length " + pinLength + " character.");
            requestFocusWithKeyboard(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }

        return true;
    }

    private void loadReseller() {

        // The map's toString form ({KEY=value, ...}) is what gets encrypted; HashMap gives no
        // fixed key order.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("KEY_USERNAME", userName);
        dataMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        dataMap.put("RSID", rsId);
        dataMap.put("RSUSERNAME", rsName);
        try {
            CipherUtil cipherUtil = new CipherUtil();
            String plainData = dataMap.toString();
            byte[] byteData = cipherUtil.encrypt(plainData);
            encryptedData = CipherUtil.encode(byteData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        // The response body is encrypted too, so it is decrypted with CipherUtil before being
        // parsed as JSON.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url + "/rsDetails",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        progressDialog.dismiss();
                        try {
                            CipherUtil cipherUtil = new CipherUtil();
                            byte[] data = cipherUtil.decrypt(s);
                            s = new String(data);
                            JSONObject jsonMainNode = new JSONObject(s);
                            // Codes: 1 carries the data, 0 means no record, 2 time out, 3 IP
                            // blocked; 2, 3 and any other value clear the task and open
                            // FakeActivity.
                            int success = jsonMainNode.getInt("success");
                            if (success == 1) {
                                pinLength = jsonMainNode.getInt("pin_len");

                                JSONObject jsonChildNode = jsonMainNode.getJSONObject("details");
                                fullName = jsonChildNode.getString("fullname");
                                mobile = jsonChildNode.getString("mobile");
                                email = jsonChildNode.getString("email");
                                note = jsonChildNode.getString("note");
                                status = jsonChildNode.getInt("status");


                                resellerNameText.setText(rsName);
                                nameInput.setText(fullName);
                                mobileInput.setText(mobile);
                                emailInput.setText(email);
                                noteInput.setText(note);
                                if (status == 1)
                                    activeCheckBox.setChecked(true);
                                else
                                    activeCheckBox.setChecked(false);

                                String serviceName = "";
                                int serviceId = 0, serviceEnable = 0;
                                // Columns are read by position: 0 name, 1 id, 2 enabled flag. Each
                                // row is appended to all three lists, keeping index i for one
                                // service.
                                Cursor serviceCursor = dbHelper.getServices();
                                if (serviceCursor.getCount() > 0) {
                                    while (serviceCursor.moveToNext()) {
                                        serviceName = serviceCursor.getString(0);
                                        serviceId = serviceCursor.getInt(1);
                                        serviceEnable = serviceCursor.getInt(2);
                                        serviceNameList.add(serviceName);
                                        serviceIdList.add(serviceId);
                                        enableList.add(serviceEnable);
                                    }

                                    // The arrays are rebuilt only when rows exist; otherwise
                                    // serviceIds keeps its earlier value, the empty array on a
                                    // first load.
                                    serviceNames = serviceNameList.toArray(new
                                            String[serviceNameList.size()]);
                                    serviceIds = serviceIdList.toArray(new
                                            Integer[serviceIdList.size()]);
                                    serviceEnabled = enableList.toArray(new
                                            Integer[enableList.size()]);


                                } else {
                                    Toast.makeText(getApplicationContext(), "Service Not Available.",
                                            Toast.LENGTH_SHORT).show();
                                }
                                serviceCursor.close();

                                ViewGroup container = (ViewGroup) findViewById(R.id.checkbox_container);
                                // Sized by the local service count, not by the server's service
                                // array.
                                serviceCheckBoxes = new AppCompatCheckBox[serviceIds.length];
                                // The server's service array lists the types the reseller already
                                // holds.
                                JSONArray jsonArray = jsonMainNode.getJSONArray("service");
                                selectedTypes = new int[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    selectedTypes[i] = jsonObject.getInt("type");
                                }
                                for (int i = 0; i < serviceIds.length; i++) {
                                    serviceCheckBoxes[i] = new AppCompatCheckBox(ResellerEditActivity.this);
                                    serviceCheckBoxes[i].setLayoutParams(new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                    serviceCheckBoxes[i].setText(serviceNames[i]);
                                    // The service id doubles as the view id; editReseller reads it
                                    // back with getId to build permission.
                                    serviceCheckBoxes[i].setId(serviceIds[i]);

                                    // Integer serviceIds[i] unboxes, so this compares values.
                                    // Example: ids {1,2,4} and types {2} check only the second
                                    // box.
                                    for (int types : selectedTypes) {
                                        if (types == serviceIds[i])
                                            serviceCheckBoxes[i].setChecked(true);
                                    }

                                    // A box with an enabled flag of 0 or less is disabled, but it
                                    // keeps its checked state, so a preselected disabled service
                                    // still counts in editReseller's sum.
                                    if (serviceEnabled[i] > 0) {
                                        serviceCheckBoxes[i].setEnabled(true);
                                    } else {
                                        serviceCheckBoxes[i].setEnabled(false);
                                    }

                                    container.addView(serviceCheckBoxes[i]);
                                }
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), "No record is found.",
                                        Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ",
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ",
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ",
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
                Toast.makeText(getApplicationContext(), error.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls this when the request is sent; the user key and device id go in plain
            // form, and only KEY_DATA is encrypted.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // The queue is created on first use and shared by both requests, so onDestroy has one
        // queue to stop.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // Two-minute timeout with 0 retries: a slow server gets a single attempt and the request
        // is never resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * PASSWORD and PIN may be empty strings, since validation accepts blank fields. STATUS and PER
     * go as decimal strings.
     */
    private void updateReseller() {

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("KEY_USERNAME", userName);
        dataMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        dataMap.put("RSID", rsId);
        dataMap.put("RSUSERNAME", rsName);
        dataMap.put("PASSWORD", password);
        dataMap.put("PIN", pin);
        dataMap.put("FULLNAME", fullName);
        dataMap.put("MOBILE", mobile);
        dataMap.put("EMAIL", email);
        dataMap.put("NOTE", note);
        dataMap.put("STATUS", String.valueOf(status));
        dataMap.put("PER", String.valueOf(permission));

        try {
            CipherUtil cipherUtil = new CipherUtil();
            String plainData = dataMap.toString();
            byte[] byteData = cipherUtil.encrypt(plainData);
            encryptedData = CipherUtil.encode(byteData);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url + "/rsUpdate",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        progressDialog.dismiss();
                        // Reset on every response before parsing; editReseller recomputes it from
                        // the checkboxes before any later send.
                        permission = 0;
                        try {
                            CipherUtil cipherUtil = new CipherUtil();
                            byte[] data = cipherUtil.decrypt(s);
                            s = new String(data);
                            JSONObject jsonObject = new JSONObject(s);
                            int success = jsonObject.getInt("success");
                            // On success the server's message arrives under the "error" key. The
                            // app then returns to ResellersActivity with the task cleared.
                            if (success == 1) {
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, ResellersActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (success == 0) {
                                progressDialog.dismiss();
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ",
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ",
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ",
                                        Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ResellerEditActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
                Toast.makeText(getApplicationContext(), "Not add reseller something is error please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    //Cancel reseller edit
    public void cancelAdd(View view) {
        // Closes the screen without sending anything.
        finish();
    }

    //Collect form data and send the update to the server
    public void editReseller(View view) {

        // Mirrors the server's status value: checked becomes 1, unchecked 0.
        if (activeCheckBox.isChecked())
            status = 1;
        else
            status = 0;

        // Permission is the sum of the ids of all checked services
        permission = 0;
        // Example: with the boxes for ids 1 and 4 checked, permission becomes 5.
        for (int i = 0; i < serviceIds.length; i++) {
            if (serviceCheckBoxes[i].isChecked()) {
                int serviceId = serviceCheckBoxes[i].getId();
                permission = permission + serviceId;
            }
        }

        // With no service checked, nothing is validated or sent; only the permission toast
        // appears.
        if (permission > 0) {
            // A failing validator has already shown the error and focused its field, so returning
            // here is enough.
            if (!validatePassword())
                return;

            if (!validatePin())
                return;

            // The raw, untrimmed text is sent, although validation measured the trimmed length.
            password = passInput.getText().toString();
            pin = pinInput.getText().toString();
            fullName = nameInput.getText().toString();
            mobile = mobileInput.getText().toString();
            email = emailInput.getText().toString();
            note = noteInput.getText().toString();

            if (hasInternet)
                updateReseller();
            else
                Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(getApplicationContext(), "Please Select Permission. ",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each instance is tied to one field and, after every change, runs the validator that matches
     * that field's view id.
     */
    private class FieldValidationWatcher implements TextWatcher {
        private View view;

        private FieldValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int
                after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Ids other than the two input fields fall through and nothing is validated.
            int id = view.getId();

            if (id == R.id.input_pass) {
                validatePassword();
            } else if (id == R.id.input_pin) {
                validatePin();
            }
        }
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
