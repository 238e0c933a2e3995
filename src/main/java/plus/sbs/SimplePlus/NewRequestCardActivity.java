/*
 * Lets a signed-in user buy a prepaid card: it fetches the operators, then the amounts for the
 * chosen operator, asks for a PIN, posts an encrypted purchase request and shows the returned card
 * to dismiss, print or share. onCreate reads stored session values and intent extras, builds the
 * tabs and toolbar, and starts the operator load. The operator spinner's selection triggers
 * loadAmounts, and the amount spinner's selection fills selectedAmount. submitBuyCard opens a PIN
 * dialog whose Done key and Yes button both validate the PIN before calling buyCard. The three
 * POST requests share one Volley queue, one progress dialog and the same handling of the decrypted
 * reply's success code, and the card fields saved by buyCard feed the share and print actions.
 */
package plus.sbs.SimplePlus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestCardActivity extends AppCompatActivity {
    // Database helper
    private DatabaseHelper dbHelper;

    /**
     * Wraps the PIN field of the most recently built PIN dialog; validatePin sets or clears its
     * error, and submitBuyCard replaces it each time it builds a dialog.
     */
    private TextInputLayout pinLayout;

    /**
     * deviceId, baseUrl and brand come from preferences, while userKey and serviceName come from
     * the launching intent. baseUrl prefixes all three endpoints, and userKey and deviceId are
     * posted with every request.
     */
    private String deviceId, baseUrl, userKey, serviceName, brand;

    /**
     * userType is sent as the user level in the purchase payload, and lockState picks the
     * toolbar's security icon.
     */
    private int userId, userType, lockState;

    /**
     * Sent as KEY_USERNAME inside the encrypted purchase payload.
     */
    private String userName;

    private List<String> labelList = new ArrayList<String>();
    private List<Integer> idList = new ArrayList<Integer>();
    private List<Integer> codeList = new ArrayList<Integer>();

    /**
     * "0" means no operator is chosen, and submitBuyCard refuses to continue until this parses to
     * 1 or more. selectedAmount stays null until the amount spinner reports a selection and is
     * reset to null on every operator change.
     */
    private String selectedOperatorId = "0", selectedAmount;


    /**
     * pinDialog and pinField belong to the dialog built by the latest submitBuyCard call;
     * validatePin and the dialog's listeners read them, so validatePin can only run once such a
     * dialog exists.
     */
    private AlertDialog pinDialog;
    private EditText pinField;

    // Show Dialog
    private ProgressDialog progressDialog;
    /**
     * Created on first use by whichever request method runs first, reused by the later ones, and
     * stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    private ConnectionChecker connectionChecker;

    /**
     * A snapshot rather than a live value: it is refreshed only in onCreate and at the start of
     * submitBuyCard, and the PIN handlers read that snapshot.
     */
    private Boolean internetAvailable = false;

    /**
     * pin is taken from the dialog just before buyCard runs, and encryptedData is built in buyCard
     * and read later by that request's getParams.
     */
    private String pin, encryptedData;

    private String[] tabNames = {"History", "SMS", "Prepaid", "BillPay", "Report"};

    /**
     * operatorIds and operatorTitles are parallel, and after loadOperators index 0 of both is the
     * placeholder. amountIds and amountLabels are parallel with no placeholder and are indexed by
     * the amount spinner's position.
     */
    private String[] operatorIds, operatorTitles, amountIds, amountLabels;

    // Widgets
    private Spinner operatorSpinner, amountSpinner;


    private Toolbar toolbar;

    /**
     * Filled from a successful purchase reply and kept as fields because the share and print
     * actions read them after that callback has returned.
     */
    private String cardOperator, cardType, cardAmount, cardSerial, cardPin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepaid);

        dbHelper = new DatabaseHelper(this);

        //instance of SharedPref
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);


        // Values are saved under MyPref by other screens; when a key is absent, ints fall back to
        // 0 and strings to null.
        userId = pref.getInt("KEY_id", 0); //0 is the default value
        userName = pref.getString("KEY_userName", null);
        userType = pref.getInt("KEY_type", 0); //0 is the default value
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        baseUrl = pref.getString("KEY_url", null);
        lockState = pref.getInt("KEY_lock", 0); //0 is the default value

        //Get Intent data
        final Intent intent = getIntent();
        // userKey is posted with every request and handed back to SecondActivity whenever this
        // screen navigates home.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceName = intent.getStringExtra("KEY_serviceName");


        //Tab
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        // A TabHost found by id, rather than one hosted by a TabActivity, needs setup() before any
        // addTab call.
        tabs.setup();

        // Service tab
        TabHost.TabSpec spec = tabs.newTabSpec(serviceName);
        // The first tab takes the service name from the intent as both its tag and its label.
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        tabs.addTab(spec);

        // Reports tab
        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        // use the toolbar as the action bar
        setSupportActionBar(toolbar);

        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);

        // Only a lockState of 1 shows the secure icon; 0, the default, or any other value shows
        // no_security.
        imageView.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);

        // show the home button on the action bar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getSupportActionBar returns a bar only after setSupportActionBar above, so these calls
        // must come after it.
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        //To navigate to backhome page
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Back to home
                Intent backHomeActivity = new Intent(NewRequestCardActivity.this, SecondActivity.class);
                backHomeActivity.putExtra("KEY_userKey", userKey);
                // NEW_TASK together with CLEAR_TASK empties the current task, so SecondActivity
                // becomes its only activity and Back cannot return here.
                backHomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(backHomeActivity);
            }
        });
        // Show Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancellable, so the user cannot dismiss it while a request is in flight; every
        // response and error path of the three requests dismisses it.
        progressDialog.setCancelable(false);


        // Widgets
        operatorSpinner = (Spinner) findViewById(R.id.spinnerOperator);
        amountSpinner = (Spinner) findViewById(R.id.spinnerAmount);

        // ConnectionChecker
        connectionChecker = new ConnectionChecker(getApplicationContext());
        // Connectivity is checked once here; a connection that drops or returns later is not
        // noticed until submitBuyCard checks again.
        internetAvailable = connectionChecker.isConnected();

        // Both objects are built for whatever their constructors do with this context and key; the
        // instances themselves are not kept.
        new UserSession(this, userKey);
        new DeviceSession(this, userKey);


        // Offline, no operators load, operatorIds stays null and the operator spinner gets no
        // adapter.
        if (internetAvailable) {
            loadOperators();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // Spinner item selection Listener
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes operatorIds, which has the same layout as the adapter's
                // titles, placeholder included. Every choice replaces selectedOperatorId, so the
                // placeholder clears the earlier one, and drops the earlier operator's amounts;
                // only ids above zero trigger an amount load.
                // parseInt throws if the server sends an id that is not a number.
                selectedOperatorId = operatorIds[position];
                selectedAmount = null;
                amountSpinner.setAdapter(null);
                if (Integer.parseInt(operatorIds[position]) > 0) {
                    if (internetAvailable) {
                        loadAmounts();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Spinner item selection Listener
        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes amountIds, the array built in parallel with the adapter's
                // labels. With no placeholder, a Spinner that receives a non-empty adapter reports
                // position 0 once laid out, so the first amount becomes selectedAmount without a
                // tap.
                selectedAmount = amountIds[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * The keyboard is forced visible only when the view actually accepted focus.
     */
    private void focusInputField(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // Print the content of the WebView
    private void printWebView(WebView webView) {
        // The WebView's print adapter is handed to the system print framework under the app name
        // plus "Print"; the default attributes leave paper size and similar choices to the system
        // print dialog.
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + "Print";
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    // Load Operators
    private void loadOperators() {
        // Shown before the request is queued; the response and error callbacks dismiss it.
        progressDialog.show();

        StringRequest strreq = new StringRequest(Request.Method.POST,
                baseUrl + "/getCardOpt", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismiss Dialog box
                progressDialog.dismiss();
                try {

                    CipherUtil cipher = new CipherUtil();
                    // The reply body is ciphertext that CipherUtil turns back into JSON text; a
                    // decryption failure, bad JSON or a missing key all land in the catch below,
                    // which toasts the exception text.
                    response = new String(cipher.decrypt(response));
                    JSONObject jObj = new JSONObject(response);

                    // success or failure?
                    int success = jObj.getInt("success");
                    if (success == 1) {
                        // Operator Arrays
                        JSONArray operators = jObj.getJSONArray("opList");

                        // Each opList entry supplies an "id" and a "title", copied into two arrays
                        // of the same length.
                        operatorIds = new String[operators.length()];
                        operatorTitles = new String[operators.length()];
                        for (int i = 0; i < operators.length(); i++) {
                            JSONObject obj = operators.getJSONObject(i);
                            operatorIds[i] = obj.getString("id");
                            operatorTitles[i] = obj.getString("title");
                        }

                        // Inserting "0" and "- Select Operator -" at the front of both lists keeps
                        // positions aligned. For example, opList
                        // [{id:"5",title:"A"},{id:"7",title:"B"}] gives operatorIds ["0","5","7"]
                        // and titles ["- Select Operator -","A","B"], so spinner position 2
                        // selects operator "7".
                        List<String> list = new LinkedList<>(Arrays.asList(operatorIds));

                        list.add(0, "0");
                        operatorIds = list.toArray(new String[list.size()]);

                        List<String> listData = new LinkedList<>(Arrays.asList(operatorTitles));

                        listData.add(0, "- Select Operator -");
                        operatorTitles = listData.toArray(new String[listData.size()]);

                        // Adapter for the operator titles
                        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(NewRequestCardActivity.this,
                                android.R.layout.simple_spinner_item, operatorTitles);
                        operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // attaching data adapter to spinner
                        operatorSpinner.setAdapter(operatorAdapter);


                    } else {

                        // Code 0 carries a readable message under "error"; it is toasted and the
                        // user stays on this screen.
                        if (success == 0) {
                            // Message
                            String message = jObj.getString("error");

                            Toast.makeText(getApplicationContext(),
                                    message, Toast.LENGTH_SHORT).show();
                        } else if (success == 2) {

                            // Code 2, code 3 and any code other than 0 to 3 each show a toast and
                            // then replace the whole task with FakeActivity; only the toast text
                            // differs for code 3.
                            Toast.makeText(getApplicationContext(),
                                    " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        } else if (success == 3) {

                            Toast.makeText(getApplicationContext(),
                                    " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        } else {

                            Toast.makeText(getApplicationContext(),
                                    " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        }

                    }
                } catch (Exception e) {
                    // The progress dialog was already dismissed at the top of onResponse, so this
                    // call has no further visible effect.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers Volley failures such as no connection, an HTTP error status or the 120
                // second timeout expiring.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();

                // Sent as plain form fields; only the purchase request wraps its fields in
                // encrypted data.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                return params;
            }
        };
        // Whichever of the three request methods runs first creates the queue, so the activity
        // keeps a single queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        //Set the timeout in milliseconds
        strreq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The policy set above gives a 120000 ms timeout and zero retries, so Volley never
        // re-sends a slow or failed POST, which matters most for the purchase; the backoff
        // multiplier has no effect with no retries.
        requestQueue.add(strreq);
    }

    // Load Amounts
    private void loadAmounts() {
        // Called only from the operator listener after selectedOperatorId has been set to an id
        // above zero.
        progressDialog.show();

        StringRequest strreq = new StringRequest(Request.Method.POST,
                baseUrl + "/getcardAmount", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismiss Dialog box
                progressDialog.dismiss();
                try {

                    CipherUtil cipher = new CipherUtil();
                    response = new String(cipher.decrypt(response));
                    JSONObject jObj = new JSONObject(response);

                    // success or failure?
                    int success = jObj.getInt("success");
                    if (success == 1) {
                        // Amount Arrays
                        JSONArray amounts = jObj.getJSONArray("amount");

                        // Each entry's "id" becomes the value stored in selectedAmount and its
                        // "amount" becomes the visible label. For example, [{id:"3",amount:"50"}]
                        // lists "50", and selecting it sets selectedAmount to "3".
                        amountIds = new String[amounts.length()];
                        amountLabels = new String[amounts.length()];
                        for (int i = 0; i < amounts.length(); i++) {
                            JSONObject obj = amounts.getJSONObject(i);
                            amountIds[i] = obj.getString("id");
                            amountLabels[i] = obj.getString("amount");
                        }
                        // Adapter for the amount labels
                        ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(NewRequestCardActivity.this,
                                android.R.layout.simple_spinner_item, amountLabels);
                        // Replaces the adapter cleared by the operator listener; nothing is
                        // prepended, so the first amount is the default selection.
                        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // attaching data adapter to spinner
                        amountSpinner.setAdapter(amountAdapter);

                    } else {

                        if (success == 0) {
                            // Message
                            String message = jObj.getString("error");

                            Toast.makeText(getApplicationContext(),
                                    message, Toast.LENGTH_SHORT).show();
                        } else if (success == 2) {

                            Toast.makeText(getApplicationContext(),
                                    " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        } else if (success == 3) {

                            Toast.makeText(getApplicationContext(),
                                    " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        } else {

                            Toast.makeText(getApplicationContext(),
                                    " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        }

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
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                // getParams runs when Volley builds the request body, so it sends the value of
                // selectedOperatorId at that moment.
                params.put("KEY_OPERATOR", selectedOperatorId);
                return params;
            }
        };
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        //Set the timeout in milliseconds
        strreq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(strreq);
    }

    // Buy Card
    private void buyCard() {
        // Add Parameters to key,values HashMap
        Map<String, String> params = new HashMap<String, String>();
        // These fields travel only inside the encrypted KEY_DATA value; the request itself carries
        // just userKey, deviceId and that ciphertext in the clear. KEY_SERVICE is always "2".
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("KEY_SERVICE", "2");
        params.put("KEY_OPERATOR", selectedOperatorId);
        params.put("KEY_AMOUNT", selectedAmount);
        params.put("KEY_PIN", pin);


        // Encrypt body
        try {
            CipherUtil cipher = new CipherUtil();
            // The plaintext is HashMap.toString(), which has the form "{KEY_PIN=1234,
            // KEY_OPERATOR=7, ...}" in an unspecified order. It is encrypted and then encoded into
            // a string by CipherUtil.
            encryptedData = CipherUtil.encode(cipher.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Show Dialog
        progressDialog.show();

        StringRequest strreq = new StringRequest(Request.Method.POST,
                baseUrl + "/buyCard", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismiss Dialog box
                progressDialog.dismiss();
                try {

                    CipherUtil cipher = new CipherUtil();
                    response = new String(cipher.decrypt(response));
                    JSONObject jObj = new JSONObject(response);

                    // success or failure?
                    int success = jObj.getInt("success");
                    // optJSONObject returns null when "card" is missing or is not an object; the
                    // getString calls below then throw, and the catch block toasts the exception.
                    if (success == 1) {
                        // Card details
                        JSONObject card = jObj.optJSONObject("card");

                        // Assigning these fields here is what lets the later share and print
                        // actions, which run outside this callback, show the card.
                        cardOperator = card.getString("operator");
                        cardType = card.getString("type");
                        cardAmount = card.getString("amount");
                        cardSerial = card.getString("serial");
                        cardPin = card.getString("pin");

                        // Show the card in a dialog

                        final Dialog dialog = new Dialog(NewRequestCardActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_prepaidcard);

                        // Not cancelable, so only the OK, Print or Send buttons close it.
                        dialog.setCancelable(false);
                        dialog.show();

                        TextView txtOperator = (TextView) dialog.findViewById(R.id.text_operator);
                        TextView txtType = (TextView) dialog.findViewById(R.id.text_type);
                        TextView txtAmount = (TextView) dialog.findViewById(R.id.text_amount);
                        TextView txtSerial = (TextView) dialog.findViewById(R.id.text_serial);
                        TextView txtPin = (TextView) dialog.findViewById(R.id.text_pin);

                        txtOperator.setText(cardOperator);
                        txtType.setText(cardType);
                        txtAmount.setText(cardAmount);
                        txtSerial.setText(cardSerial);
                        txtPin.setText(cardPin);

                        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
                        Button btnPrint = (Button) dialog.findViewById(R.id.btn_print);
                        Button btnSend = (Button) dialog.findViewById(R.id.btn_send);

                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // OK returns home the same way as the toolbar, clearing the task
                                // and passing userKey.
                                dialog.dismiss();
                                Intent okActivity = new Intent(NewRequestCardActivity.this, SecondActivity.class);
                                okActivity.putExtra("KEY_userKey", userKey);
                                okActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(okActivity);
                            }
                        });

                        btnPrint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Print closes the card dialog and builds an off-screen page; the
                                // print dialog only appears once that page has finished loading.
                                NewRequestCardActivity.this.preparePrintView();
                            }
                        });

                        btnSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {


                                dialog.dismiss();
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                // The text lists the brand and every card field, one per line, and
                                // the chooser lets the user pick any app that accepts plain text.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "Brand: " + brand + "\nOperator: " + cardOperator + "\nType: " + cardType + "\nAmount: " + cardAmount + "\nSerial: " + cardSerial + "\nPIN: " + cardPin);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, "Share"));
                            }
                        });


                    } else {

                        if (success == 0) {
                            // Message
                            String message = jObj.getString("error");

                            Toast.makeText(getApplicationContext(),
                                    message, Toast.LENGTH_SHORT).show();
                        } else if (success == 2) {

                            Toast.makeText(getApplicationContext(),
                                    " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        } else if (success == 3) {

                            Toast.makeText(getApplicationContext(),
                                    " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        } else {

                            Toast.makeText(getApplicationContext(),
                                    " Time Out. ", Toast.LENGTH_SHORT).show();
                            Intent fakeActivity = new Intent(NewRequestCardActivity.this, FakeActivity.class);
                            fakeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(fakeActivity);
                        }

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
                Toast.makeText(getApplicationContext(),
                        error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params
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
        //Set the timeout in milliseconds
        strreq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(strreq);
    }

    /**
     * Holds the WebView built by preparePrintView from its creation until its page has loaded and
     * been sent to printing.
     */
    private WebView printWebView;

    // Here we call the WebView
    private void preparePrintView() {
        // The WebView is never added to a layout; it only renders the HTML below for the print
        // adapter.
        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false lets the WebView load any navigation itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NewRequestCardActivity.this.printWebView(view);
                // Cleared once the print job has been handed to the system, ending this screen's
                // hold on the WebView.
                printWebView = null;
            }
        });
        // One heading per card field, in the same order as the shared text.
        String htmlDocument = "<html><body><h1>Brand: " + brand + "</h1><h1>Operator: " + cardOperator + "</h1><h1>Type: " + cardType + "</h1><h1>Amount: " + cardAmount + "</h1><h1>Serial: " + cardSerial + "</h1><h1>PIN: " + cardPin + "</h1></body></html>";
        // With a null base URL the page is rendered from the string alone, and onPageFinished
        // above fires when it is done.
        wv.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null);

        printWebView = wv;
    }

    /**
     * Connectivity is rechecked on every tap, refreshing the snapshot that the PIN handlers later
     * read.
     */
    public void submitBuyCard(View v) {
        // ConnectionChecker
        connectionChecker = new ConnectionChecker(getApplicationContext());
        internetAvailable = connectionChecker.isConnected();
        // selectedOperatorId is "0" until a real operator is chosen and again on the placeholder,
        // so purchase is blocked then. The amount is not checked here; it comes from
        // the amount spinner's selection.
        if (Integer.parseInt(selectedOperatorId) < 1) {
            Toast.makeText(getApplicationContext(), "Please Select Operator.", Toast.LENGTH_SHORT).show();
        } else if (internetAvailable) {
            View pinView = getLayoutInflater().inflate(R.layout.dialog_pin, null);

            AlertDialog.Builder pinAlert = new AlertDialog.Builder(this);
            pinAlert.setView(pinView);
            pinAlert.setCancelable(false);

            pinField = (EditText) pinView.findViewById(R.id.et_pin);
            pinLayout = (TextInputLayout) pinView.findViewById(R.id.input_layout_pin);

            // Validation reruns on every edit, so the error disappears as soon as any text is
            // typed.
            pinField.addTextChangedListener(new PinTextWatcher(pinField));
            // force the soft keyboard to be shown
            pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posting defers the keyboard request until the UI thread has finished
                    // handling the focus change.
                    pinField.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            // force focus on the pin field
            pinField.requestFocus();

            // listen to the enter key press; Check if the field is empty
            pinField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // done stuff
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // The Done key follows the same steps as the Yes button. pinDialog is
                        // assigned below before show(), so it is set by the time any key can be
                        // pressed.
                        if (!validatePin()) {
                            return false;
                        }

                        // The text is read before the dialog is cancelled, and buyCard reads this
                        // field when it builds its payload.
                        pin = pinField.getText().toString();

                        // dismiss the pin dialog
                        pinDialog.cancel();

                        // hide the soft keyboard once the pin has been entered
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        if (internetAvailable) {
                            buyCard();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }


                        return true;
                    }

                    return false;
                }
            });

            // No closes the dialog without purchasing, and the snapshot of selections is left
            // unchanged.
            pinAlert.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            pinDialog.cancel();

                            // Hide keyboard
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        }
                    });

            pinAlert.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Handled by the click listener set on the button after show()
                        }
                    });

            // Showing Alert Message
            pinDialog = pinAlert.create();
            pinDialog.show();

            // getButton returns null before show(), so this must follow it. Replacing the button's
            // own click listener stops the automatic dismiss AlertDialog applies to its buttons,
            // so an empty PIN keeps the dialog open and shows the error.
            Button okButton = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!validatePin()) {
                        return;
                    }

                    pin = pinField.getText().toString();

                    // close the dialog
                    pinDialog.cancel();

                    // hide keyboard
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Uses the connectivity snapshot taken at the start of submitBuyCard rather
                    // than checking again.
                    if (internetAvailable) {
                        buyCard();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends this activity without starting another, so the previous activity in the task, if any,
     * comes back.
     */
    public void cancelBuyCard(View v) {

        finish();
    }

    // Validate Pin
    private boolean validatePin() {
        // A PIN made only of spaces counts as empty, while the value later copied into pin is the
        // untrimmed text.
        if (pinField.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter PIN");
            focusInputField(pinField);
            return false;
        } else {
            // Disabling the error both hides the message and removes the space kept for it under
            // the field.
            pinLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Attached only to the PIN field; afterTextChanged checks the view id, so it validates only
     * when that view is et_pin.
     */
    private class PinTextWatcher implements TextWatcher {

        private View view;

        private PinTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_pin:
                    validatePin();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // the one request queue of this screen stops its threads with it
        if (requestQueue != null) {
            // The queue exists only if at least one request method has run, which is why it is
            // checked for null first.
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
