/*
 * Runs a bill payment screen: it fetches a provider list from the server, collects account details
 * and an amount, confirms them with the user and posts a payment request. onCreate reads the
 * stored session values and the launching intent, builds the tabs and toolbar, and loads providers
 * if the device is online. It also reads this service's flags from the local database. A submit
 * goes through submitBillPay, then showConfirmDialog, then optionally showPinDialog, and finally
 * submitBillPayRequest. Both server calls encrypt the text form of a parameter map into the shared
 * encryptedData field, which getParams sends along with userKey and deviceId. Each decrypted JSON
 * reply is acted on according to its "success" code.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestBillPayActivity extends AppCompatActivity {

    /**
     * Shown just before each request is queued and dismissed in both the success and error
     * listeners, so its non-cancelable state blocks input while a request is in flight.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily by whichever request runs first, reused by later requests, and stopped in
     * onDestroy.
     */
    private RequestQueue requestQueue;
    private ConnectionChecker connectionChecker;
    private DatabaseHelper dbHelper;
    /**
     * Parallel to providerIds after loading: index 0 holds the placeholder title, and each later
     * index matches the id at the same position.
     */
    private String[] providerTitles;
    /**
     * Index 0 is always "0" once loaded, which submitBillPay treats as "no provider chosen".
     */
    private String[] providerIds;
    private Spinner providerSpinner;
    private TextInputLayout accNoLayout, accNameLayout, areaNameLayout, amountLayout, descLayout;
    private EditText accNoInput, accNameInput, areaNameInput, amountInput, descInput;
    /**
     * encryptedData is written just before a request is queued and is read later by getParams when
     * Volley builds the body, so it carries the payload of the most recent call.
     */
    private String baseUrl, encryptedData;
    private String userKey, deviceId;
    private String userName;
    private int userId, userLevel;
    private Toolbar toolbar;
    private List<String> pendingTitleList = new ArrayList<>();
    private List<Integer> pendingIdList = new ArrayList<>();
    private List<Integer> pendingTypeList = new ArrayList<>();
    private String[] activityNames = {"History", "SMS", "Prepaid", "BillPay", "Report"};
    private int serviceId;
    private String serviceName;
    private String brand, balance;
    /**
     * Flags where 1 means enabled; pinRequired, nidRequired and senderRequired come from the
     * database row and decide whether the extra input dialog is shown.
     */
    private int lockStatus, historyEnabled, smsEnabled, pinRequired, nidRequired, senderRequired;
    /**
     * Start empty so submitBillPayRequest sends empty strings for any extra field the pin dialog
     * never asked for; values entered earlier are kept across later submits.
     */
    private String nidValue = "", senderNameValue = "", pinValue = "";
    private String selectedProviderId, selectedProviderTitle;
    /**
     * Snapshots taken by submitBillPay after validation; the confirm dialog displays them and the
     * request sends them, so edits made while a dialog is open are not picked up.
     */
    private String accNoValue, accNameValue,areaNameValue, amountValue, noteValue;
    private Button submitButton;
    /**
     * Captured once in onCreate and not refreshed afterwards.
     */
    private Boolean isOnline = false;

    /**
     * Method to show keyboard
     */
    private void showKeyboardFor(final View view) {
        // requestFocus returns false if the view cannot take focus; only when it succeeds is the
        // window asked to keep the soft keyboard visible.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Method to load bill payment provider list from server
     */
    private void loadBillProviders() {
        //Creating parameters
        Map<String, String> prams = new HashMap<>();

        //Adding parameters
        prams.put("KEY_USERID", String.valueOf(userId));
        prams.put("KEY_USERNAME", userName);
        prams.put("KEY_USERLEVEL", String.valueOf(userLevel));

        // HashMap.toString yields text of the form "{KEY_A=x, KEY_B=y}" in no guaranteed key
        // order; that text, not JSON, is what gets encrypted.
        String stringMap = prams.toString();
        try {
            CipherUtil cu = new CipherUtil();
            // The encrypted bytes are encoded into a string for form transport; if either step
            // throws, the exception text is toasted and the method carries on to queue the
            // request.
            byte[] encResult = cu.encrypt(stringMap);
            encryptedData=CipherUtil.encode(encResult);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        // POSTs to the server's "/billTitel" path; the form fields come from getParams below, not
        // from prams.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/billTitel",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {

                            CipherUtil cu = new CipherUtil();
                            // The response body is treated as ciphertext; the decrypted bytes
                            // become a String in the platform charset and are then parsed as JSON.
                            String decResult = new String(cu.decrypt(response));
                            //Creating a json object
                            JSONObject jsonObject = new JSONObject(decResult);

                            // Code 1 fills the spinner, 0 only toasts, and 2, 3 or any other value
                            // toasts and restarts at FakeActivity.
                            int result = jsonObject.getInt("success");

                            if (result == 1) {
                                JSONArray jArray = jsonObject.getJSONArray("billPay");

                                // Both arrays are sized to the JSON array, and each entry's id and
                                // title go into the same index, which keeps the arrays parallel.
                                providerIds = new String[jArray.length()];
                                providerTitles = new String[jArray.length()];

                                // Extract provider ids and titles from json
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jBranchObject = jArray.getJSONObject(i);
                                    providerIds[i] = jBranchObject.getString("id");
                                    providerTitles[i] = jBranchObject.getString("title");
                                }

                                // A placeholder is put in front by copying into a LinkedList; for
                                // example, server ids ["5","7"] become ["0","5","7"], and titles
                                // [A,B] become ["- Select Provider -",A,B], so spinner position 2
                                // maps to id "7".
                                List<String> idList = new LinkedList<String>(Arrays.asList(providerIds));
                                idList.add(0, "0");
                                providerIds = idList.toArray(new String[idList.size()]);

                                List<String> titleList = new LinkedList<String>(Arrays.asList(providerTitles));
                                titleList.add(0, "- Select Provider -");
                                providerTitles = titleList.toArray(new String[titleList.size()]);

                                // The adapter shows providerTitles, so a spinner position is also
                                // an index into providerIds.
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestBillPayActivity.this, android.R.layout.simple_spinner_item, providerTitles); //selected item will look like a spinner set from XML
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                providerSpinner.setAdapter(adapter);
                            } else if (result == 0) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                            } else if (result == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // Back cannot return the user to this screen.
                                Intent i = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (result == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception e) {
                            // Reached when decryption, JSON parsing or a missing key throws; the
                            // exception text is shown and the spinner keeps whatever adapter it
                            // had.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Covers network failures and the 120-second timeout; the dialog is closed
                        // and the Volley error text is toasted.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Volley calls this when it builds the request body, so encryptedData is read at send
            // time rather than when the request object is created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                //Creating parameters
                Map<String, String> params = new HashMap<>();
                //Adding parameters
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        //Adding the string request to the queue
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // The timeout is 120000 ms, which is two minutes. With 0 retries the POST is sent once, so
        // the backoff multiplier has no effect.
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Method to show confirmation dialog
     */
    private void showConfirmDialog() {
        // Non-cancelable, so only its two buttons close it; it shows the values snapshotted by
        // submitBillPay.
        final Dialog dialog = new Dialog(NewRequestBillPayActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_bill_dialog1);
        dialog.setCancelable(false);
        dialog.show();

        TextView providerText = (TextView) dialog.findViewById(R.id.text_provider);
        TextView accNoText = (TextView) dialog.findViewById(R.id.text_acc_number);
        TextView accNameText = (TextView) dialog.findViewById(R.id.text_acc_name);
        TextView areaNameText = (TextView) dialog.findViewById(R.id.text_area_name);
        TextView amountText = (TextView) dialog.findViewById(R.id.text_amount);
        TextView descText = (TextView) dialog.findViewById(R.id.text_desc);

        Button confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);

        providerText.setText(selectedProviderTitle);
        accNoText.setText(accNoValue);
        accNameText.setText(accNameValue);
        areaNameText.setText(areaNameValue);
        amountText.setText(amountValue);
        descText.setText(noteValue);

        // The label becomes "Next" when any extra field is needed, because confirm then opens the
        // pin dialog instead of sending.
        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            confirm.setText("Next");
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // This check must match the one above: with no flag set the request goes straight
                // out, otherwise showPinDialog collects the extras and sends.
                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showPinDialog();
                } else {
                    submitBillPayRequest();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Method to show pin input dialog
     */
    private void showPinDialog() {
        // Collects the PIN, NID and sender name, each only if its flag is 1, and then sends the
        // request; cancel drops the whole submit.
        final Dialog dialog = new Dialog(NewRequestBillPayActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout senderNameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);

        final EditText pinInput = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidInput = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameInput = (EditText) dialog.findViewById(R.id.et_NID_name);
        Button confirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // DigitsKeyListener.getInstance(false, false) accepts plain digits only, with no sign and
        // no decimal point, on top of the numeric keyboard.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        nidInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

        pinInput.requestFocus();

        // Sections are made visible only for flags equal to 1; the layout decides how they start,
        // and this code never hides them.
        if (pinRequired == 1) {
            pinLayout.setVisibility(View.VISIBLE);
        }
        if (nidRequired == 1) {
            nidLayout.setVisibility(View.VISIBLE);
        }
        if (senderRequired == 1) {
            senderNameLayout.setVisibility(View.VISIBLE);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the fields for enabled flags are read; the others keep their earlier
                // values, which start as empty strings.
                if (pinRequired == 1) {
                    pinValue = pinInput.getText().toString();
                }

                if (nidRequired == 1) {
                    nidValue = nidInput.getText().toString();
                }

                if (senderRequired == 1) {
                    senderNameValue = senderNameInput.getText().toString();
                }

                dialog.dismiss();
                // The dialog is dismissed before sending so the progress dialog shown by
                // submitBillPayRequest is not behind it.
                submitBillPayRequest();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Method to make request for new bill pay
     */
    private void submitBillPayRequest() {

        // Unlike the provider load, this map carries no user id; the service is fixed at "4" and
        // the provider id comes from the spinner choice.
        Map<String, String> prams = new HashMap<>();
        //Adding parameters
        prams.put("KEY_USERNAME", userName);
        prams.put("KEY_USERLEVEL", String.valueOf(userLevel));
        prams.put("KEY_SERVICE", "4");
        prams.put("KEY_PROVIDER", selectedProviderId);
        prams.put("KEY_AC_TITLE", accNameValue);
        prams.put("KEY_AC_AREA", areaNameValue);
        prams.put("KEY_RECEIVER", accNoValue);
        prams.put("KEY_AMOUNT", amountValue);
        prams.put("KEY_NOTE", noteValue);
        prams.put("KEY_PIN", pinValue);
        prams.put("KEY_NID", nidValue);
        prams.put("KEY_SENDER", senderNameValue);

        // The same "{key=value, ...}" text form as in loadBillProviders is encrypted; a value that
        // itself contains ", " or "=" is not escaped.
        String stringMap = prams.toString();

        try {
            CipherUtil cu = new CipherUtil();
            byte[] encResult = cu.encrypt(stringMap);
            encryptedData=CipherUtil.encode(encResult);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        progressDialog.show();

        // POSTs to "/billPayReq" with the same three form fields, timeout and zero-retry policy as
        // the provider load.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/billPayReq",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CipherUtil cu = new CipherUtil();
                            String decResult = new String(cu.decrypt(response));
                            //Creating a json object
                            JSONObject jsonObject = new JSONObject(decResult);

                            int result = jsonObject.getInt("success");

                            // On code 1 the server's "error" field is still used as the message to
                            // show, and the user is then sent to SecondActivity with userKey on a
                            // cleared task.
                            if(result==1){
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                Intent i = new Intent(NewRequestBillPayActivity.this, SecondActivity.class);
                                i.putExtra("KEY_userKey", userKey);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }else if(result==0){
                                // On code 0 the server message is shown and the user stays here
                                // with the form intact, so they can correct it and submit again.
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                            }else if (result == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (result == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(NewRequestBillPayActivity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                //Creating parameters
                Map<String, String> params = new HashMap<>();
                //Adding parameters
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        //Adding the string request to the queue
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * A value that is only whitespace counts as empty after trim. On failure the layout shows an
     * error and the field gets focus and the keyboard; on success the error is cleared by turning
     * off error display.
     */
    private boolean validateAccNo() {
        if (accNoInput.getText().toString().trim().isEmpty()) {
            accNoLayout.setError("Enter Account Number/ID");
            showKeyboardFor(accNoInput);
            return false;
        } else {
            accNoLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same empty-after-trim rule and error handling as validateAccNo, applied to the account name.
     */
    private boolean validateAccName() {
        if (accNameInput.getText().toString().trim().isEmpty()) {
            accNameLayout.setError("Enter Account Name");
            showKeyboardFor(accNameInput);
            return false;
        } else {
            accNameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same rule applied to the area name.
     */
    private boolean validateAreaName() {
        if (areaNameInput.getText().toString().trim().isEmpty()) {
            areaNameLayout.setError("Enter Area Name");
            showKeyboardFor(areaNameInput);
            return false;
        } else {
            areaNameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only emptiness is checked here, so any non-blank text passes this method, including "0".
     */
    private boolean validateAmount() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            amountLayout.setError("Enter Amount");
            showKeyboardFor(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Its public void method(View) signature is the form that a layout's onClick attribute can
     * call; it just closes the screen.
     */
    public void cancelBillPay(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_pay);

        dbHelper = new DatabaseHelper(this);

        //Getting shared preference
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);

        //Getting values from share preference
        userId = pref.getInt("KEY_id", 0);
        // Missing preference keys yield null for strings and 0 for ints; baseUrl and deviceId are
        // then used as they are in requests.
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        balance = pref.getString("KEY_balance", null);
        baseUrl = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);

        //Receiving data from previous activity
        Intent i = getIntent();
        // userKey comes from the launching intent and is passed back to SecondActivity whenever
        // this screen navigates there.
        userKey = i.getStringExtra("KEY_userKey");
        serviceId = i.getIntExtra("KEY_serviceId", 0);
        serviceName = i.getStringExtra("KEY_serviceName");

        //Set up tabs
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() is required before addTab when a TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        // The first tab's tag and label are the service name passed in by the caller.
        TabHost.TabSpec spec = tabHost.newTabSpec(serviceName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        tabHost.addTab(spec);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        // Finding the Toolbar and setting it as the Action Bar for this activity
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        // Find the ImageView in the Toolbar.
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only a lock value of exactly 1 shows the secure icon; any other value, including the
        // default 0, shows the other one.
        if (lockStatus == 1) {
            //Show secure icon
            imageView.setImageResource(R.drawable.secure);
        } else {
            //Show no security icon
            imageView.setImageResource(R.drawable.no_security);
        }

        //Action bar set up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        //Toolbar init
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Home navigation starts SecondActivity on a cleared task instead of simply
                // finishing, so earlier screens are dropped.
                Intent i = new Intent(NewRequestBillPayActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        //Progress dialog
        progressDialog = new ProgressDialog(this);
        // Must exist before loadBillProviders runs further down, because that method shows it
        // right away.
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //Getting spinner
        providerSpinner = (Spinner) findViewById(R.id.spinnerProvider);

        //Initialize connection status
        connectionChecker = new ConnectionChecker(getApplicationContext());

        //Checking Connection Status
        isOnline = connectionChecker.isConnected();

        //TextInputLayout
        accNoLayout = (TextInputLayout) findViewById(R.id.input_layout_acc_no);
        accNameLayout = (TextInputLayout) findViewById(R.id.input_layout_acc_name);
        areaNameLayout = (TextInputLayout) findViewById(R.id.input_layout_area_name);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        descLayout = (TextInputLayout) findViewById(R.id.input_layout_desc);

        //Initializing edittext fields
        accNoInput = (EditText) findViewById(R.id.input_acc_no);
        accNameInput = (EditText) findViewById(R.id.input_acc_name);
        areaNameInput = (EditText) findViewById(R.id.input_area_name);
        amountInput = (EditText) findViewById(R.id.input_amount);
        descInput = (EditText) findViewById(R.id.input_desc);

        submitButton = (Button) findViewById(R.id.btn_bill_pay);

        //Input fields listener
        accNoInput.addTextChangedListener(new FieldWatcher(accNoInput));
        accNameInput.addTextChangedListener(new FieldWatcher(accNameInput));
        areaNameInput.addTextChangedListener(new FieldWatcher(areaNameInput));
        amountInput.addTextChangedListener(new FieldWatcher(amountInput));

        //Func opening action after click done button on keyboard
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the amount field clicks the submit button, which runs the same handler a
                // tap would; any other action returns false so the default handling still happens.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //go
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        //Start user and device verification
        new UserSession(this,userKey);
        new DeviceSession(this, userKey);

        //Checking Connection Status
        if (isOnline) {
            //Fetch bill payment providers
            loadBillProviders();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        //Getting service info from db
        Cursor cursor=dbHelper.getServiceById(String.valueOf(serviceId));
        // Columns 0 to 4 are read in this fixed order. If several rows come back, the last row's
        // values stay; if none do, all flags stay 0 and confirm sends directly.
        if (cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                historyEnabled = cursor.getInt(0);
                smsEnabled = cursor.getInt(1);
                pinRequired = cursor.getInt(2);
                nidRequired = cursor.getInt(3);
                senderRequired = cursor.getInt(4);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        cursor.close();

        //Spinner on item click listener
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // The position indexes both parallel arrays, so position 0 yields the placeholder
                // id "0".
                selectedProviderId = providerIds[i];
                selectedProviderTitle = providerTitles[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public void submitBillPay(View view) {
        // Null means no selection event has arrived yet. Ids must parse as integers, and the
        // placeholder "0" is rejected by the < 1 test.
        if (selectedProviderId == null || Integer.parseInt(selectedProviderId) < 1) {
            Toast.makeText(getApplicationContext(), "Please Select Provider.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validators run in screen order and stop at the first failure, so only the first empty
        // field shows an error and takes focus.
        if (!validateAccNo()) {
            return;
        }
        if (!validateAccName()) {
            return;
        }
        if (!validateAreaName()) {
            return;
        }
        if (!validateAmount()) {
            return;
        }

        // The values are stored untrimmed, so " 123 " passes validation and is sent with its
        // spaces; the note is taken even when empty.
        accNoValue = accNoInput.getText().toString();
        accNameValue = accNameInput.getText().toString();
        areaNameValue = areaNameInput.getText().toString();
        amountValue = amountInput.getText().toString();
        noteValue = descInput.getText().toString();

        showConfirmDialog();
    }

    /**
     * One watcher per input; it remembers its view so it can pick the validator by view id.
     */
    private class FieldWatcher implements TextWatcher {

        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Views with ids not listed here, such as the description field, trigger no
            // validation.
            switch (view.getId()) {
                case R.id.input_acc_no:
                    validateAccNo();
                    break;
                case R.id.input_acc_name:
                    validateAccName();
                    break;
                case R.id.input_area_name:
                    validateAreaName();
                    break;
                case R.id.input_amount:
                    validateAmount();
                    break;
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
