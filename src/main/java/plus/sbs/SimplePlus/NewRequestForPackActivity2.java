/*
 * Lets a logged-in user buy a pack: it downloads the operator's pack amounts from the server,
 * shows them as a grid, takes a phone number for the tapped amount, prices it from local rate
 * tables and sends the purchase. Both server calls encrypt a map of fields with CipherUtil, post
 * it as KEY_DATA with the user key and device id, decrypt the reply and branch on its "success"
 * code. onCreate reads settings from shared preferences and the launching intent, then the
 * service's flags from DatabaseHelper; those flags decide whether showConfirmDialog leads straight
 * to submitRequest or through showPinDialog. Activity fields carry state between these steps:
 * amounts from fetchAmounts, the number and cost from the number dialog, and the extra fields from
 * the PIN dialog.
 */
package plus.sbs.SimplePlus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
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
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate rebuilds all state from preferences, intent extras and the database; savedInstanceState
 * is handed only to the superclass, and no field is saved or restored.
 */
public class NewRequestForPackActivity2 extends AppCompatActivity {


    /**
     * Filled from each entry's "id" in the amount reply, in the same order as amounts.
     */
    private String[] amountIds;
    /**
     * Amount strings from the server, indexed by grid position; the tap handler reads
     * amounts[position], so this array and amountItems must keep the same order.
     */
    private String[] amounts;
    private String[] amountDescriptions;
    /**
     * Array copy of prefixList, rebuilt at every number lookup and searched by the longest-prefix
     * loop.
     */
    private String[] prefixes;

    private TextInputLayout numberLayout;
    private EditText numberInput;

    private List<String> pendingStrings = new ArrayList<>();
    private List<Integer> pendingIntegers = new ArrayList<>();
    private List<Integer> pendingIds = new ArrayList<>();

    /**
     * Cost from the last rate row of the most recent lookup; showConfirmDialog prints it.
     */
    private double amountToPay;
    /**
     * Set once in onCreate and never refreshed, so it reflects connectivity when the screen
     * opened.
     */
    private Boolean isOnline = false;
    /**
     * Shared by both requests: shown before each one is queued and dismissed by every listener
     * branch.
     */
    private ProgressDialog progressDialog;
    /**
     * Created by whichever request runs first and reused after that; onDestroy stops it.
     */
    private RequestQueue requestQueue;
    /**
     * The number dialog of the most recent tap; the Done and Ok handlers cancel it through this
     * field, which is assigned before the user can trigger them.
     */
    private AlertDialog numberDialog;
    private ConnectionChecker networkChecker;
    private DatabaseHelper dbHelper;
    private RecyclerView recyclerView;
    private AmountAdapter2 amountAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Backing list for AmountAdapter2; fetchAmounts appends to it without clearing it first.
     */
    private ArrayList<AmountItem2> amountItems;
    private int lockStatus;
    private String brand;
    private String balance;
    /**
     * Emptied before each number lookup, then filled with this service's prefixes.
     */
    private List<String> prefixList = new ArrayList<>();
    private Toolbar toolbar;
    private int serviceId;
    private int serviceCode;
    private int serviceGroup;
    /**
     * Loaded by getServiceFlags at the end of onCreate; a value of 1 in pinRequired, nidRequired
     * or senderNameRequired adds that input to the PIN dialog. Without a matching row all stay 0.
     */
    private int pinRequired;
    private int nidRequired;
    private int senderNameRequired;
    private String userKey;
    private String operatorId;
    private String operatorName;
    private String serviceName;
    private String amount;
    /**
     * Sent as KEY_TYPE and used to filter both prefix and rate lookups; no shown code changes it
     * from "1".
     */
    private String type = "1";
    /**
     * Set from the input only after validateNumber has passed.
     */
    private String number = "";

    /**
     * Stay empty unless the PIN dialog collects them; always sent, as KEY_PIN, KEY_NID and
     * KEY_SENDER.
     */
    private String pin = "";
    private String nid = "";
    private String senderName = "";
    /**
     * Reset at each lookup: null when the number matches no prefix, so no rate is found.
     */
    private String matchedPrefix;

    private int userId;
    private String userName;
    private String deviceId;

    private String baseUrl;
    /**
     * The encrypted, encoded payloads live in fields so the getParams overrides can read them when
     * Volley builds the request body.
     */
    private String amountRequestData;
    private String purchaseRequestData;
    private int userLevel;

    /**
     * The keyboard is forced visible for the window only when the view actually takes focus.
     */
    private void showKeyboardOn(View view) {
        if (view.requestFocus()) getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Posts the encrypted user name, level and operator id to /pkgAmountList. On code 1 it builds
     * one AmountItem2 per returned entry and installs a new adapter; code 0 only shows a toast;
     * codes 2, 3 and any unknown code restart at FakeActivity in a fresh task.
     */
    private void fetchAmounts() {
        String url = baseUrl + "/pkgAmountList";
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", String.valueOf(userName));
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_OPARATOR", operatorId);
        // HashMap.toString gives the brace form {key=value, ...}; that text, not JSON, is what
        // gets encrypted, and its entry order is not fixed.
        String plainData = data.toString();
        try {
            CipherUtil cipherRequest = new CipherUtil();
            // If encryption throws, the toast appears but the request still goes out. KEY_DATA
            // then carries whatever amountRequestData held before, which is null on the first
            // call.
            amountRequestData = CipherUtil.encode(cipherRequest.encrypt(plainData));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CipherUtil cipherResponse = new CipherUtil();
                    // The reply body is ciphertext too; a decryption or JSON failure lands in the
                    // catch below and only shows a toast.
                    byte[] decipher = cipherResponse.decrypt(response);
                    String plainText = new String(decipher);
                    JSONObject jsonResponse = new JSONObject(plainText);
                    int code = jsonResponse.getInt("success");
                    Intent intent;
                    if (code == 1) {
                        // The three arrays are sized from the reply, so an empty array gives an
                        // empty grid while the label below is still set.
                        JSONArray amounts = jsonResponse.getJSONArray("amount");
                        amountIds = new String[amounts.length()];
                        NewRequestForPackActivity2.this.amounts = new String[amounts.length()];
                        amountDescriptions = new String[amounts.length()];
                        for (int i = 0; i < amounts.length(); i++) {
                            JSONObject details = amounts.getJSONObject(i);
                            amountIds[i] = details.getString("id");
                            NewRequestForPackActivity2.this.amounts[i] = details.getString("amount");
                            amountDescriptions[i] = details.getString("description");
                            amountItems.add(new AmountItem2(NewRequestForPackActivity2.this.amounts[i], amountDescriptions[i]));
                        }
                        // A new adapter over amountItems replaces any earlier one instead of
                        // updating it.
                        amountAdapter = new AmountAdapter2(NewRequestForPackActivity2.this, amountItems);
                        recyclerView.setAdapter(amountAdapter);
                        amountAdapter.notifyDataSetChanged();
                        TextView tv_amount = findViewById(R.id.tv_amount);
                        tv_amount.setText(operatorName + " > Choose Amount:");
                    } else if (code == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(NewRequestForPackActivity2.this, "No Amount", Toast.LENGTH_SHORT).show();
                    } else if (code == 2) {
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        // NEW_TASK with CLEAR_TASK drops this screen and everything under it, so
                        // Back cannot return here.
                        intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (code == 3) {
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // Any code other than 0 to 3 is treated like code 2.
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestForPackActivity2.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(NewRequestForPackActivity2.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                // The encrypted payload travels in the KEY_DATA field alongside the user key and
                // device id; these values are read when the request is built for sending.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", amountRequestData);
                return params;
            }
        };

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        int socketTimeout = 120000; // 2 minutes
        // A maxRetries of 0 makes Volley send the request once and wait up to two minutes for it.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the chosen number, operator, amount and computed cost in a dialog that only its
     * buttons can close; the type line is always Prepaid. Confirm goes on to showPinDialog when
     * any extra field is required, otherwise submits if isOnline; Cancel only closes, and the next
     * tap overwrites amount and number.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_pack);
        dialog.setCancelable(false);
        dialog.show();

        TextView numberTV = (TextView) dialog.findViewById(R.id.text_number);
        TextView operatorTV = (TextView) dialog.findViewById(R.id.text_operator);
        TextView amountTV = (TextView) dialog.findViewById(R.id.text_amount);
        TextView typeTV = (TextView) dialog.findViewById(R.id.text_type);
        TextView costTV = (TextView) dialog.findViewById(R.id.text_cost);

        operatorTV.setText(operatorName);
        amountTV.setText(amount);
        typeTV.setText("Prepaid");
        numberTV.setText(number);
        // amountToPay is shown as the raw double, for example 103.0 or 97.5, with no rounding or
        // currency format.
        costTV.setText(String.valueOf(amountToPay));

        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // The same three-flag test picks the label here and the branch in the click handler, so
        // both must change together.
        if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
            btnConfirm.setText("Next");
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {
                    showPinDialog();
                } else {
                    if (isOnline) {
                        submitRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Collects PIN, NID and sender name, making visible only the sections whose flag is 1. Confirm
     * copies just the required inputs into the activity fields and calls submitRequest at once;
     * Cancel drops the purchase with no request sent.
     */
    private void showPinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        final LinearLayout llPin = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        final LinearLayout llNid = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        final LinearLayout llSenderName = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText et_pin = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText et_nid = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText et_sender_name = (EditText) dialog.findViewById(R.id.et_NID_name);

        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        et_pin.setInputType(InputType.TYPE_CLASS_NUMBER);
        // With sign and decimal both false the listener admits only the digits 0 to 9; it is set
        // after setInputType so it governs which keys are accepted.
        et_pin.setKeyListener(DigitsKeyListener.getInstance(false, false));
        et_nid.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_nid.setKeyListener(DigitsKeyListener.getInstance(false, false));

        et_pin.requestFocus();

        if (pinRequired == 1) {
            llPin.setVisibility(View.VISIBLE);
        }

        if (nidRequired == 1) {
            llNid.setVisibility(View.VISIBLE);
        }

        if (senderNameRequired == 1) {
            llSenderName.setVisibility(View.VISIBLE);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is accepted here; no length or format check runs before the request
                // is sent.
                if (pinRequired == 1) {
                    pin = et_pin.getText().toString();
                }
                if (nidRequired == 1) {
                    nid = et_nid.getText().toString();
                }
                if (senderNameRequired == 1) {
                    senderName = et_sender_name.getText().toString();
                }
                // The dialog closes before the request starts, so the progress dialog takes its
                // place.
                dialog.dismiss();
                submitRequest();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }

        });
    }

    /**
     * Sends the purchase to /request as an encrypted map of user, service, number, amount, type
     * and the optional PIN, NID and sender name. Code 1 shows the server's message and returns to
     * SecondActivity in a fresh task; code 0 shows the message and keeps the user here; codes 2, 3
     * and others go to FakeActivity as in fetchAmounts.
     */
    private void submitRequest() {
        String url = baseUrl + "/request";
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERID", String.valueOf(userId));
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_SERVICE", String.valueOf(serviceId));
        data.put("KEY_NUMBER", number);
        data.put("KEY_AMOUNT", amount);
        data.put("KEY_TYPE", type);
        data.put("KEY_PIN", pin);
        data.put("KEY_NID", nid);
        data.put("KEY_SENDER", senderName);
        String plainData = data.toString();
        try {
            CipherUtil cipherRequest = new CipherUtil();
            // As with the amount request, a failure here leaves the previous payload, null before
            // the first success, to be sent.
            purchaseRequestData = CipherUtil.encode(cipherRequest.encrypt(plainData));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CipherUtil cipherResponse = new CipherUtil();
                    byte[] decipher = cipherResponse.decrypt(response);
                    String plainText = new String(decipher);
                    JSONObject jsonResponse = new JSONObject(plainText);
                    int code = jsonResponse.getInt("success");
                    String msg;
                    Intent intent;
                    if (code == 1) { //successful
                        // Both the success and the failure text come from the reply's "error"
                        // field.
                        msg = jsonResponse.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity2.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (code == 0) { //request failed
                        msg = jsonResponse.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } else if (code == 2) { //time out
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (code == 3) {
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else { //time out
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity2.this, FakeActivity.class);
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
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", purchaseRequestData);
                return params;
            }
        };

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        int socketTimeout = 120000; // 2 minutes
        // With no retries Volley does not resend a purchase that timed out; the error toast is
        // shown instead.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Revalidates after every edit so the error hint follows typing; the view id selects the
     * check, and only et_number has one.
     */
    private class NumberTextWatcher implements TextWatcher {
        private View view;

        private NumberTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Validation errors also refocus the field and force the keyboard up, through
            // validateNumber.
            switch (view.getId()) {
                case R.id.et_number:
                    validateNumber();
                    break;
            }
        }
    }


    /**
     * Checks the current dialog's numberInput: the pattern wants 9 to 16 digits, each optionally
     * followed by -, +, / or whitespace, with such characters also allowed in front. Since the key
     * listener admits only digits, 0123456789 (10 digits) passes and 12345678 (8) fails. On
     * failure it sets the layout error and returns false; on success it clears the error.
     */
    private boolean validateNumber() {
        String pattern = "^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$";
        // validating mobile
        if (!Pattern.compile(pattern).matcher(numberInput.getText().toString()).matches()) {
            numberLayout.setError(getString(R.string.err_msg_number));
            showKeyboardOn(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }

        return true;
    }


    /**
     * Order matters: settings and extras are read before the views that use them, the progress
     * dialog exists before fetchAmounts shows it, and the service flags load synchronously before
     * any tap can reach the dialogs that read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity2);

        dbHelper = new DatabaseHelper(this);
        amountItems = new ArrayList<>();

        // Missing keys fall back to 0 or null.
        SharedPreferences prefs = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        balance = prefs.getString("KEY_balance", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // userKey is passed on each time this screen returns to SecondActivity.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        operatorId = intent.getStringExtra("KEY_operatorId");
        operatorName = intent.getStringExtra("KEY_operatorName");

        TabHost mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();

        // The first tab is titled with the service name and shows tab1; the second, Reports, shows
        // tab2.
        TabSpec mSpec = mTabHost.newTabSpec(serviceName);
        mSpec.setContent(R.id.tab1);
        mSpec.setIndicator(serviceName);
        mTabHost.addTab(mSpec);

        TabSpec mSpec3 = mTabHost.newTabSpec("Reports");
        mSpec3.setContent(R.id.tab2);
        mSpec3.setIndicator("Reports");
        mTabHost.addTab(mSpec3);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageViewSecure = toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 picks the secure icon; any other value, including the default 0, picks
        // the other one.
        if (lockStatus == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Home replaces the whole task with SecondActivity, carrying the user key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewRequestForPackActivity2.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new ConnectionChecker(getApplicationContext());
        // Checked once here; the result gates fetchAmounts below and the direct submit in
        // showConfirmDialog.
        isOnline = networkChecker.isConnected();

        // Both session objects are built with this activity and the user key; the references are
        // not kept.
        new UserSession(this, userKey);

        new DeviceSession(this, userKey);

        // Two columns of amount tiles.
        layoutManager = new GridLayoutManager(this, 2);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_amount_pack);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        if (isOnline) {
            fetchAmounts();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // A tap on a tile opens a number dialog for amounts[position]; the index lines up because
        // amountItems was filled in the same loop as amounts.
        recyclerView.addOnItemTouchListener(new ItemClickListener(this, new ItemClickListener.OnItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                amount = amounts[position];
                String desc = amountDescriptions[position];

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_number_pack, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestForPackActivity2.this);
                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView optionName = dialogView.findViewById(R.id.opt_name);
                TextView descriptionText = dialogView.findViewById(R.id.desc);
                optionName.setText(operatorName + " > Amount: " + amount);
                descriptionText.setText(desc);

                // The activity-wide numberLayout and numberInput now point at this dialog's views,
                // so validateNumber checks the newest dialog.
                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (EditText) dialogView.findViewById(R.id.et_number);

                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                // The keyboard's Done action runs the same lookup as the Ok button below;
                // returning false on invalid input leaves the action to the input method.
                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!validateNumber()) {
                                return false;
                            }
                            numberDialog.cancel();
                            number = numberInput.getText().toString();

                            prefixList.clear();
                            // Each row's first column is one prefix for this service and type.
                            Cursor cursor = dbHelper.getPrefixes(String.valueOf(serviceId), type);
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {  // loop for all rows
                                    String prefix = cursor.getString(0);
                                    prefixList.add(prefix);
                                }
                                prefixes = prefixList.toArray(new String[prefixList.size()]);

                                // Longest-prefix search: each pass drops the last digit and
                                // compares the shorter string with every prefix, and stops
                                // trimming at the first hit. For 0123456789 with prefixes 012 and
                                // 01 stored, candidates run 012345678, 01234567 and so on down to
                                // 012, which matches, so 01 is never reached. The full number
                                // itself is never compared.
                                int len = number.length();
                                int find = 0;
                                String currentPrefix = number;
                                matchedPrefix = null;
                                for (int i = 0; i < len; i++) {
                                    if (find == 0) {
                                        currentPrefix = currentPrefix.substring(0, currentPrefix.length() - 1);
                                        for (int j = 0; j < prefixes.length; j++) {
                                            String prefix = prefixes[j];
                                            if (prefix.equals(currentPrefix)) {
                                                find = 1;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (find == 1) {
                                    matchedPrefix = currentPrefix;
                                }

                                // The rate row is chosen by service, type and the matched prefix.
                                Cursor rateCursor = dbHelper.getRates(String.valueOf(serviceId), type, matchedPrefix);
                                if (rateCursor.getCount() > 0) {
                                    // If several rows come back, each overwrites amountToPay, so
                                    // the last row's cost is the one shown.
                                    while (rateCursor.moveToNext()) {  // loop for all rows
                                        double rate = rateCursor.getDouble(0);
                                        double discount = rateCursor.getDouble(1);
                                        double taxAndVat = rateCursor.getDouble(2);
                                        // The flag is read but not used here.
                                        int flag = rateCursor.getInt(3);

                                        // amount must parse as a whole number. Discount is
                                        // subtracted and tax added, both as percentages of amount
                                        // times rate: amount 100, rate 1.0, discount 2 and tax 5
                                        // give 100 - 2 + 5 = 103.
                                        double baseCost = Integer.parseInt(amount) * rate;
                                        double cost = baseCost - (discount * baseCost) / 100 + (taxAndVat * baseCost) / 100;

                                        amountToPay = cost;
                                    }
                                    showConfirmDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                                }
                                // Both cursors are closed on every branch once the lookup ends.
                                rateCursor.close();
                            } else {
                                Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            cursor.close();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel also hides the keyboard that validateNumber may have forced
                        // visible.
                        numberDialog.cancel();
                        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                // The empty listener only makes the builder add an Ok button; its real handler is
                // attached after show.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                numberDialog = builder.create();
                numberDialog.show();

                // getButton returns the button only once the dialog is shown; replacing its click
                // listener keeps the dialog open when validation fails, where the builder's
                // listener would close it.
                Button btn = numberDialog.getButton(Dialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same steps as the Done handler above; the two copies must be kept in
                        // step.
                        if (!validateNumber()) {
                            return;
                        }
                        numberDialog.cancel();
                        number = numberInput.getText().toString();

                        prefixList.clear();
                        Cursor cursor = dbHelper.getPrefixes(String.valueOf(serviceId), type);
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {  // loop for all rows
                                String prefix = cursor.getString(0);
                                prefixList.add(prefix);
                            }
                            prefixes = prefixList.toArray(new String[prefixList.size()]);

                            int len = number.length();
                            int find = 0;
                            String currentPrefix = number;
                            matchedPrefix = null;
                            for (int i = 0; i < len; i++) {
                                if (find == 0) {
                                    currentPrefix = currentPrefix.substring(0, currentPrefix.length() - 1);
                                    for (int j = 0; j < prefixes.length; j++) {
                                        String prefix = prefixes[j];
                                        if (prefix.equals(currentPrefix)) {
                                            find = 1;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (find == 1) {
                                matchedPrefix = currentPrefix;
                            }

                            Cursor rateCursor = dbHelper.getRates(String.valueOf(serviceId), type, matchedPrefix);
                            if (rateCursor.getCount() > 0) {
                                while (rateCursor.moveToNext()) {  // loop for all rows
                                    double rate = rateCursor.getDouble(0);
                                    double discount = rateCursor.getDouble(1);
                                    double taxAndVat = rateCursor.getDouble(2);
                                    int flag = rateCursor.getInt(3);

                                    double baseCost = Integer.parseInt(amount) * rate;
                                    double cost = baseCost - (discount * baseCost) / 100 + (taxAndVat * baseCost) / 100;

                                    amountToPay = cost;
                                }
                                showConfirmDialog();
                            } else {
                                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            rateCursor.close();
                        } else {
                            Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                        }
                        cursor.close();
                    }
                });
            }
        }));

        // Read last in onCreate; if several rows match, the last row's flags win.
        Cursor cursor = dbHelper.getServiceFlags(String.valueOf(serviceId));
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {  // loop for all rows
                serviceCode = cursor.getInt(0);
                serviceGroup = cursor.getInt(1);
                pinRequired = cursor.getInt(2);
                nidRequired = cursor.getInt(3);
                senderNameRequired = cursor.getInt(4);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        cursor.close();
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
