/*
 * Shows one sub-reseller's report: onCreate reads session values from the "MyPref" shared
 * preferences and from the launching intent, builds a two-tab screen and the table header, then,
 * if ConnectionChecker reports a connection, calls loadTotalReport. That method sends one
 * encrypted POST to baseUrl + "/totalReport", and its callback decrypts the reply, parses it as
 * JSON, appends one row per service entry and fills the summary views. The fields hold session
 * data and totals shared between onCreate, the request's getParams and its callbacks. The request
 * queue is created on first use and stopped in onDestroy.
 */
package plus.sbs.SimplePlus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResellerActivity extends AppCompatActivity {
    private TextView cBalanceView, totalView, totalReceiveView, totalReturnView, balanceView, resellerNameView, totalCostView, balanceSummaryView;
    private Toolbar toolbar;
    private LinearLayout balanceLayout;
    private ConnectionChecker networkChecker;
    private Boolean online = false;
    private TableLayout reportTable;
    private DatabaseHelper dbHelper;
    private ProgressDialog progressDialog;
    private RequestQueue rQueue;
    /**
     * Totals filled from the response: transfer, return and balance come from the server, and
     * totalCost is summed from the report rows; the rest are derived from these in the response
     * callback.
     */
    private int balance, totalTransfer, totalReturn, netTransfer, totalDebit, totalCost;
    private String userName, subUserName, serviceName, brand, deviceId, baseUrl;
    private int userType, lockType, userLevel;
    /**
     * serviceIds, amounts and costs are parallel arrays sized to the report array, so index i in
     * each describes the same table row.
     */
    private int[] serviceIds;
    private int[] amounts;
    private int[] costs;
    /**
     * requestData is set in loadTotalReport before the request is queued and read later by
     * getParams when Volley builds the POST body; userKey comes from the intent.
     */
    private String requestData, userKey;

    /**
     * Adds the bold header row to the report table and stores the table in reportTable; it must
     * run before loadTotalReport so that data rows land below the header and reportTable is not
     * null when rows are added.
     */
    public void setupTableHeader() {
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        // The table background uses the same color as odd data rows, so the header row, which sets
        // no color of its own, shows that color.
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(this);
        text.setText("Service Name");
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setTypeface(null, Typeface.BOLD);
        text.setPadding(10, 5, 10, 5);
        tableRow.addView(text);
        TextView text2 = new TextView(this);
        text2.setText("Amount");
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text2.setTypeface(null, Typeface.BOLD);
        // Only the Amount header is right-aligned; the Cost header gets a wider left padding of 20
        // instead.
        text2.setGravity(Gravity.RIGHT);
        text2.setPadding(10, 5, 10, 5);
        tableRow.addView(text2);
        TextView text3 = new TextView(this);
        text3.setText("Cost");
        text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text3.setTypeface(null, Typeface.BOLD);
        text3.setPadding(20, 5, 10, 5);
        tableRow.addView(text3);
        reportTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_reseller);
        // The database helper is kept for the whole screen because each response row needs a
        // service-name lookup.
        dbHelper = new DatabaseHelper(this);
        //tab setup
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() must be called before addTab when the TabHost is found with findViewById rather
        // than hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Reseller Report");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Reseller Report");
        tabHost.addTab(tabSpec);
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");
        tabHost.addTab(tabSpec2);

        //End tab setup

        //session get info
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        // Missing keys fall back to null for strings and 0 for ints, so a missing KEY_lock shows
        // the no_security icon.
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockType = sharedPreferences.getInt("KEY_lock", 0);
        //end session...
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        subUserName = intent.getStringExtra("KEY_subUserName");
        //toolbar setup
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        imageView.setImageResource(lockType == 1 ? R.drawable.secure : R.drawable.no_security);
        // action bar: home button shown with the home icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home button starts SecondActivity in a cleared task, passing the same userKey, so
        // this screen and everything under it is removed from the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportResellerActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //toolbar setup end

        //initialize views
        resellerNameView = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        cBalanceView = (TextView)findViewById(R.id.tv_cBalance);
        totalView = (TextView) findViewById(R.id.tv_total);
        totalReceiveView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        balanceSummaryView = (TextView) findViewById(R.id.tv_balance_summery);
        balanceLayout = (LinearLayout) findViewById(R.id.balance_layout);
        // The level sent to the server and shown is one less than the stored type; for example,
        // KEY_type 3 gives level 2 and the label "Reseller: name(2)".
        userLevel = userType - 1;
        resellerNameView.setText("Reseller: " + subUserName + "(" + userLevel + ")");
        //end initialize views

        // progress dialog

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be dismissed by the user; it is closed only by the response or error
        // callbacks.
        progressDialog.setCancelable(false);
        //end progress dialog

        //Internet Checked
        networkChecker = new ConnectionChecker(getApplicationContext());
        online = networkChecker.isConnected();
        // The UserSession object is built with this activity and the key, and the reference is not
        // kept.
        new UserSession(ReportResellerActivity.this, userKey);
        //end internet check
        setupTableHeader();
        // When there is no connection, only the header row is shown along with a toast, and no
        // request is made.
        if(online){
            loadTotalReport();
        }else{
            Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();
        }


    }

    private void loadTotalReport() {
        // The three values are sent as the map's toString text, encrypted and then encoded, and
        // this text becomes KEY_DATA in getParams.
        Map<String, String> postParam = new HashMap<>();
        postParam.put("KEY_USERNAME", userName);
        postParam.put("KEY_USERLEVEL", String.valueOf(userLevel));
        postParam.put("RS_USERNAME", subUserName);
        try {
            CipherUtil cipherUtil = new CipherUtil();
            byte[] encryptedBytes = cipherUtil.encrypt(postParam.toString());
            requestData = CipherUtil.encode(encryptedBytes);
        } catch (Exception e) {
            // If encryption throws, only a toast is shown; execution continues and the request is
            // still queued.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        //progress dialog load
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/totalReport", new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                //progress dialog dismiss
                progressDialog.dismiss();
                try {
                    CipherUtil cipherUtil = new CipherUtil();
                    byte[] outputByte = cipherUtil.decrypt(s);
                    String original = new String(outputByte);
                    JSONObject object = new JSONObject(original);
                    int status = object.getInt("success");
                    if (status == 1){
                        totalTransfer = object.getInt("transfer");
                        totalReturn = object.getInt("return");
                        balance = object.getInt("balance");
                        JSONArray jsonArray = object.getJSONArray("report");
                        // A JSONArray compared with equals(null) yields false, so this block runs
                        // whenever getJSONArray returned; a missing "report" key throws and lands
                        // in the catch.
                        if(!jsonArray.equals(null)){
                            serviceIds = new int[jsonArray.length()];
                            amounts = new int[jsonArray.length()];
                            costs = new int[jsonArray.length()];
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject object1 = jsonArray.getJSONObject(i);
                                serviceIds[i] = object1.getInt("service_id");
                                amounts[i] = object1.getInt("amount");
                                costs[i] = object1.getInt("cost");
                                // totalCost is a field added to here and never reset in this
                                // class, so it starts from 0 only on a fresh activity.
                                totalCost += costs[i];
                                //service name lookup
                                serviceName = "";
                                Cursor cursor = dbHelper.queryServiceName(String.valueOf(serviceIds[i]));
                                if(cursor.getCount()>0){
                                    // If the query returns several rows, the loop keeps the last
                                    // one's first column.
                                    while(cursor.moveToNext()){
                                        serviceName = cursor.getString(0);
                                    }
                                }
                                cursor.close();
                                TableRow row1 = new TableRow(ReportResellerActivity.this);
                                row1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                // Rows alternate colors by index: i = 0 is white, i = 1 uses the
                                // odd-row color, and so on.
                                if(i % 2 != 0) row1.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                else row1.setBackgroundColor(Color.WHITE);
                                TextView op1 = new TextView(ReportResellerActivity.this);
                                op1.setText(serviceName);
                                op1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                op1.setPadding(10, 5, 10, 5);
                                row1.addView(op1);
                                TextView op2 = new TextView(ReportResellerActivity.this);
                                op2.setText(String.valueOf(amounts[i]));
                                op2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                op2.setPadding(10, 5, 10, 5);
                                op2.setGravity(Gravity.RIGHT);
                                row1.addView(op2);
                                TextView op3 = new TextView(ReportResellerActivity.this);
                                op3.setText(String.valueOf(costs[i]));
                                op3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                op3.setPadding(10, 5, 10, 5);
                                op3.setGravity(Gravity.RIGHT);
                                row1.addView(op3);
                                reportTable.addView(row1, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                        // Worked example: transfer 500, return 50, balance 100, costs 200 and 100
                        // give totalCost 300, totalDebit 400, netTransfer 450 and remSummery 50,
                        // which is positive and gets the first color pair.
                        totalDebit = totalCost + balance;
                        netTransfer = totalTransfer - totalReturn;
                        int remSummery = netTransfer - totalDebit;
                        totalCostView.setText(String.valueOf(totalCost));
                        cBalanceView.setText(String.valueOf(balance));
                        totalView.setText(String.valueOf(totalDebit));
                        totalReceiveView.setText(String.valueOf(totalTransfer));
                        totalReturnView.setText(String.valueOf(totalReturn));
                        balanceView.setText(String.valueOf(netTransfer));
                        balanceSummaryView.setText(String.valueOf(remSummery));
                        // Only positive or negative summaries recolor the layout; exactly zero
                        // keeps the layout's existing colors.
                        if(remSummery > 0) {
                            balanceLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));
                            balanceSummaryView.setTextColor(Color.parseColor("#01579B"));
                        }
                        if(remSummery < 0) {
                            balanceLayout.setBackgroundColor(Color.parseColor("#FFCDD2"));
                            balanceSummaryView.setTextColor(Color.parseColor("#B71C1C"));
                        }

                    }else if(status == 0){
                        // status 0: nothing is shown
                    }else if(status == 2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportResellerActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(status == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportResellerActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportResellerActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Covers decryption, JSON and lookup failures; the dialog is already
                    // dismissed, so this second call has no visible effect.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Failure Callback
                progressDialog.dismiss();
                // Network, timeout and HTTP errors arrive here with the dialog still showing, so
                // it is dismissed before the toast.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        })
        {

            @Override
            protected Map<String, String> getParams() {
                //Pass the parameters...
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestData);
                return params;
            }
        };
        //Adding the request to the request queue
        if (rQueue == null) {
            rQueue = Volley.newRequestQueue(ReportResellerActivity.this);
        }
        // A 120000 ms timeout with zero retries means exactly one attempt; the backoff multiplier
        // has no effect with zero retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000, // 120 seconds
                0, // no retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        rQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // the one request queue of this screen stops its threads with it
        if (rQueue != null) {
            rQueue.stop();
        }
        super.onDestroy();
    }
}
