/*
 * Shows a user's transaction history as a paged, pull-to-refresh list, filled from an encrypted
 * POST to the server, with floating buttons to filter by number or by date range. onCreate reads
 * the account settings from shared preferences and the filters from the starting intent, wires up
 * the tabs, toolbar, list and dialogs, then posts the first loadHistory call. loadHistory encrypts
 * the filters and the row limit, and its Volley callbacks decrypt the reply and rebuild the items
 * list that the adapter shows. Paging and refresh work through shared fields: onLoadMore raises
 * page and limit, onRefresh resets limit and sets refreshing, and the reply handler reads all
 * three to decide how to change the list. Applying a filter does not reload in place: it starts a
 * fresh copy of this activity with new extras and finishes the current one.
 */
package plus.sbs.SimplePlus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFlexiActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private Toolbar toolbar;
    /**
     * Read from preferences in onCreate; 1 selects the secure toolbar icon and any other value
     * selects the no-security icon.
     */
    private int lockState;
    private ConnectionChecker networkChecker;
    /**
     * Loaded from shared preferences in onCreate. baseUrl is the prefix of the "/history"
     * endpoint, and deviceId is sent as a form field with every request.
     */
    private String baseUrl,brand,userName,deviceId;
    /**
     * The list the adapter shows. A null entry stands for the loading row at the bottom while a
     * later page is being fetched.
     */
    private ArrayList<HistoryItem> items;
    private HistoryAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog progressDialog;
    /**
     * Number of rows asked for in each request. It starts at 20, grows by 20 on each load-more,
     * and goes back to 20 on a pull-to-refresh.
     */
    private int limit = 20 ;
    /**
     * Set once in onCreate from the connection checker; every later load call tests this stored
     * value.
     */
    private Boolean connected = false;
    /**
     * Parallel per-row arrays, reallocated to the reply's row count on every successful reply and
     * then copied into HistoryItem objects.
     */
    private String[] senders, receivers, amounts, ids,types, costs, balances, transactionIds, lastUpdates, times,ips,requestTimes;
    private int[] serviceIds,statuses;
    /**
     * requestData holds the encrypted and encoded parameters built by loadHistory, and getParams
     * reads it when the request is sent. serviceName is per-row scratch.
     */
    private String requestData,serviceName;
    /**
     * userLevel comes from the "KEY_type" preference, defaulting to 0. onCreate sets page to 1.
     * Values below 2 mean the first page, which shows or dismisses the dialog, and values above 1
     * mean load-more pages.
     */
    private int userLevel,page = 0;
    /**
     * Set by a pull-to-refresh so that the reply replaces the list; cleared again by the next
     * load-more.
     */
    private Boolean refreshing = false;
    private DatabaseHelper databaseHelper;
    /**
     * onCreate overwrites these defaults with the intent extras, and each filter button passes its
     * own values to the new activity.
     */
    private String numberFilter = "0",fromDate = "0",toDate = "0";
    private EditText numberInput;
    private FloatingActionMenu actionMenu;
    private FloatingActionButton allFab, numberFab, dateFab;
    /**
     * Set from the intent in onCreate, sent as KEY_USERKEY in every request, and passed on in
     * every intent this screen starts.
     */
    public static String userKey;
    private Calendar calendar;
    private EditText fromDateInput,toDateInput;
    /**
     * Kept in fields so that each dialog's Cancel handler can cancel its own dialog.
     */
    private AlertDialog numberDialog,dateDialog;
    /**
     * Today's date at the moment a picker opens; it is the picker's starting date.
     */
    private DatePickerDialog datePicker;
    private int year;
    private String yearText,monthText,dayText;
    private int month,dayOfMonth;
    /**
     * Delays each load-more request by 2000 ms.
     */
    protected Handler handler;
    /**
     * Created on the first loadHistory call, reused for later calls, and stopped in onDestroy.
     */
    private RequestQueue queue;

    /**
     * Sets the soft input mode to always visible only when the view actually takes focus, so the
     * keyboard comes up on the field that holds the error.
     */
    private void requestFocusWithKeyboard(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Posts the current filters and limit to baseUrl + "/history" and fills items from the
     * decrypted JSON reply. The limit grows by 20 per page (20, 40, 60, ...), so each call asks
     * for every row up to the current page, and the reply replaces the list.
     */
    private void loadHistory() {
        // The map is turned into text with map.toString() before encryption, so the server
        // receives HashMap's "{key=value, ...}" form, in HashMap iteration order.
        final Map<String, String> map = new HashMap<>();
        map.put("KEY_USERNAME", this.userName);
        map.put("KEY_USERLEVEL", String.valueOf(this.userLevel));
        map.put("KEY_LIMIT",String.valueOf(this.limit));
        map.put("KEY_NUMBER", this.numberFilter);
        map.put("KEY_FROM", this.fromDate);
        map.put("KEY_TO", this.toDate);
        // If encryption throws, a toast shows the error and requestData keeps its earlier value
        // (null on the first call), and the request below is still sent.
        try {
            // the request parameters are sent encrypted
            CipherUtil cipher = new CipherUtil();
            byte[] encrypted = cipher.encrypt(map.toString());
            this.requestData = CipherUtil.encode(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // Only a first-page load that is not a refresh shows the blocking dialog. Load-more pages
        // rely on the loading row instead.
        if(page < 2 && refreshing == false ) {
            progressDialog.show();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/history",
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        // Runs for every first-page reply, including a refresh where the dialog
                        // was never shown.
                        if(page < 2 ){
                            progressDialog.dismiss();
                        }
                        try {
                            CipherUtil decipher = new CipherUtil();
                            byte[] decrypted =  decipher.decrypt(response);
                            String decryptedText = new String(decrypted);
                            JSONObject jObj = new JSONObject(decryptedText);
                            // "success" codes: 1 means a normal reply whose "data" flag says
                            // whether rows follow, and 0 means no rows. 2, 3 and any other value
                            // leave this screen for FakeActivity.
                            switch (jObj.getInt("success")){
                                case 1:
                                    // A "data" flag of 1 means the "history" array is present.
                                    switch (jObj.getInt("data")){
                                        case 1:
                                            JSONArray data = jObj.getJSONArray("history");
                                            // Every array is sized to the reply's row count. With
                                            // 0 rows the arrays are empty and the loop below adds
                                            // nothing.
                                            senders = new String[data.length()];
                                            ids  = new String[data.length()];
                                            receivers  = new String[data.length()];
                                            amounts  = new String[data.length()];
                                            types  = new String[data.length()];
                                            costs  = new String[data.length()];
                                            balances = new String[data.length()];
                                            transactionIds  = new String[data.length()];
                                            lastUpdates  = new String[data.length()];
                                            times  = new String[data.length()];
                                            serviceIds  = new int [data.length()];
                                            statuses  = new int [data.length()];
                                            ips  = new String[data.length()];
                                            requestTimes  = new String[data.length()];
                                            // On later pages, the last item is the null loading
                                            // row that onLoadMore added. It has to be removed
                                            // before the new rows are added.
                                            if(page > 1){
                                               // After the removal, items.size() equals the index
                                               // the loading row had. For example, with 40 rows
                                               // plus the loader at index 40, removing it leaves
                                               // size 40, and index 40 is reported as removed.
                                               items.remove(items.size() - 1);
                                               adapter.notifyItemRemoved(items.size());
                                            }
                                            // A refresh or a later page rebuilds the list from
                                            // scratch, since the reply holds every row up to the
                                            // limit, so the old rows are dropped first.
                                            if(refreshing || page > 1){
                                               items.clear();
                                            }
                                            // Each field is read with getString or getInt. A
                                            // missing key throws JSONException, which the catch
                                            // below handles; rows added before that point stay in
                                            // the list.
                                            for (int i = 0; i < data.length(); i++) {
                                                JSONObject history = data.getJSONObject(i);
                                                senders[i] = history.getString("sender");
                                                ids[i] = history.getString("id");
                                                receivers[i] = history.getString("receiver");
                                                amounts[i] = history.getString("amount");
                                                types[i] = history.getString("type");
                                                costs[i] = history.getString("cost");
                                                balances[i] = history.getString("bal");
                                                transactionIds[i] = history.getString("transactionid");
                                                lastUpdates[i] = history.getString("last_update");
                                                times[i] = history.getString("time");
                                                serviceIds[i] = history.getInt("service_id");
                                                statuses[i] = history.getInt("status");
                                                ips[i] = history.getString("ip");
                                                requestTimes[i] = history.getString("req_time");
                                                // The service name comes from the local database by
                                                // service id. If there is no row for the id, it is
                                                // left empty.
                                                serviceName = "";
                                                // Looks up one service row per history row. If the
                                                // cursor holds several rows, the last one's first
                                                // column wins.
                                                Cursor result = databaseHelper.queryServiceName(String.valueOf(serviceIds[i]));
                                                if(result.getCount() > 0){
                                                    while (result.moveToNext()) {
                                                        serviceName = result.getString(0);
                                                    }
                                                }
                                                result.close();
                                                // The arguments are positional: sender, receiver,
                                                // amount, cost, balance, transaction id, time,
                                                // service name, type, last update, ip, service id,
                                                // status and request time. Their order has to match
                                                // the HistoryItem constructor.
                                                items.add(
                                                        new HistoryItem(senders[i],receivers[i], amounts[i],costs[i], balances[i],
                                                                transactionIds[i],times[i],serviceName,types[i],lastUpdates[i],ips[i], serviceIds[i],statuses[i],requestTimes[i])
                                                );
                                                // On later pages each inserted row is also reported
                                                // one by one; the notifyDataSetChanged after the
                                                // loop redraws the whole list anyway.
                                                if(page > 1){
                                                    adapter.notifyItemInserted(items.size());
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                            if(page > 1){
                                                // setLoaded is called after every later page, the
                                                // same as in both failure paths below.
                                                adapter.setLoaded();
                                            }
                                            break;
                                        // "data" being 0 means no rows. A refresh empties the
                                        // list; otherwise the trailing item, normally the loading
                                        // row, is removed so the spinner does not stay.
                                        case 0:
                                            if (refreshing){
                                               items.clear();
                                            }else if (items.size() > 0){
                                               items.remove(items.size() - 1);
                                            }
                                            adapter.notifyDataSetChanged();
                                            break;
                                    }
                                    break;
                                // Handled the same way as "data" 0 above.
                                case 0:
                                    if (refreshing){
                                        items.clear();
                                    }else if (items.size() > 0){
                                        items.remove(items.size() - 1);
                                    }
                                    adapter.notifyDataSetChanged();
                                    break;
                                // Leaves for FakeActivity. CLEAR_TASK together with NEW_TASK
                                // finishes every activity in the task, so Back cannot return to
                                // this list.
                                case 2:
                                    Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent i1 = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                    i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i1);
                                    break;
                                // A blocked-IP reply does the same redirect, with its own message.
                                case 3:
                                    Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent i2 = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                    i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i2);
                                    break;
                                // Any unknown success code is treated like a time-out.
                                default:
                                    Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent i3 = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                                    i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i3);
                                    break;
                            }
                        }catch (Exception e) {
                            // A decrypt or JSON failure still has to dismiss the first-page
                            // dialog, because it is not cancelable and would otherwise block the
                            // screen. On a later page the loading row goes and paging is re-armed.
                            if(page < 2 ){
                                progressDialog.dismiss();
                            }else if(items.remove(null)){
                                adapter.notifyDataSetChanged();
                            }
                            adapter.setLoaded();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network or server failures get the same cleanup as a parse failure.
                    // items.remove(null) drops the first null entry, the loading row, and returns
                    // true only if there was one.
                    public void onErrorResponse(VolleyError error) {
                        if(page < 2 ){
                            progressDialog.dismiss();
                        }else if(items.remove(null)){
                            adapter.notifyDataSetChanged();
                        }
                        adapter.setLoaded();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Volley calls this when it builds the POST body, so the form carries the user key,
            // the device id and the encrypted blob made earlier in this call.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA", requestData);
                return params;
            }
        };
        // The queue is created on the first call only, so repeated loads share one queue.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        // Gives each request a 120000 ms timeout and 0 retries, so a slow server is never sent the
        // same request twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Builds the menu icon's toggle animation: the icon shrinks to 0.2 scale in 50 ms, then grows
     * back in 150 ms. The set is handed to the menu, which plays it on each open and close.
     */
    private void setupFabAnimation() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);
        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(actionMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);
        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);
        scaleInX.setDuration(150);
        scaleInY.setDuration(150);
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The image is swapped at the moment the icon starts to grow again, so the change
                // is hidden while the icon is small. It shows close when the menu reports open and
                // filter otherwise.
                actionMenu.getMenuIconView().setImageResource(actionMenu.isOpened() ? R.drawable.close : R.drawable.filter);
            }
        });
        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) makes the grow pair start only once the shrink pair has finished.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Overshoot tension 2 applies to every child animation, so the icon briefly passes full
        // size before it settles at 1.0.
        set.setInterpolator(new OvershootInterpolator(2));
        actionMenu.setIconToggleAnimatorSet(set);
    }
    /**
     * Accepts only text that is all digits, at least three long: "12" and "" fail, and "123"
     * passes. On failure it sets the field error and focuses the field with the keyboard; on
     * success it clears the error. The text watcher calls it on every edit, and the Done key and
     * the OK button call it before applying the filter.
     */
    private boolean validateNumber() {
        Pattern p = Pattern.compile("^[0-9]{3,}$");
        Matcher m = p.matcher(numberInput.getText().toString());
        if (m.matches() == false) {
            numberInput.setError("Minimum 3 digit");
            requestFocusWithKeyboard(numberInput);
            return false;
        } else {
            numberInput.setError(null);
        }
        return true;
    }
    /**
     * Opens a picker at today's date, not at the date already in the field, and writes the choice
     * into fromDateInput as year-month-day. The picker's month is 0-based, so it is raised by 1.
     * Month and day are padded to two digits: month 2 and day 5 become "-03-05".
     */
    public void showFromDatePicker() {
        calendar = Calendar.getInstance();
        dayOfMonth = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        datePicker = new DatePickerDialog(HistoryFlexiActivity.this,R.style.MyDatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                yearText = String.valueOf(year);
                monthText = String.valueOf(month + 1);
                dayText = String.valueOf(day);
                if (monthText.length() < 2) {
                    monthText = "0" + monthText;
                }
                if (dayText.length() < 2) {
                    dayText = "0" + dayText;
                }
                fromDateInput.setText(yearText + "-" + monthText + "-" + dayText);
            }
        }, year, month, dayOfMonth);
        datePicker.show();
    }
    /**
     * Works the same way as showFromDatePicker, but writes into toDateInput.
     */
    public void showToDatePicker() {
        calendar = Calendar.getInstance();
        dayOfMonth = calendar.get(Calendar.DATE);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        datePicker = new DatePickerDialog(HistoryFlexiActivity.this,R.style.MyDatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                yearText = String.valueOf(year);
                monthText = String.valueOf(month + 1);
                dayText = String.valueOf(day);
                if (monthText.length() < 2) {
                    monthText = "0" + monthText;
                }
                if (dayText.length() < 2) {
                    dayText = "0" + dayText;
                }
                toDateInput.setText(yearText + "-" + monthText + "-" + dayText);
            }
        }, year, month, dayOfMonth);
        datePicker.show();
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        databaseHelper = new DatabaseHelper(this);
        handler = new Handler();
        items = new ArrayList<>();
        // page starts at 1, so the first load counts as the first page for the dialog and the list
        // handling.
        page = 1;
        TabHost tabhost = (TabHost)findViewById(R.id.tabHost);
        tabhost.setup();
        TabHost.TabSpec tabSpec1= tabhost.newTabSpec("Recharge History");
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator("Recharge History");
        tabhost.addTab(tabSpec1);
        TabHost.TabSpec tabSpec2 = tabhost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");
        tabhost.addTab(tabSpec2);
        // Every account value used in requests comes from the private "MyPref" preferences;
        // missing strings are null and missing ints are 0.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        baseUrl = pref.getString("KEY_url", null);
        lockState = pref.getInt("KEY_lock", 0);
        // The filters always come from the intent extras, which the filter buttons set before they
        // restart this activity.
        Intent i = getIntent();
        userKey = i.getStringExtra("KEY_userKey");
        numberFilter = i.getStringExtra("KEY_number");
        fromDate = i.getStringExtra("KEY_from");
        toDate = i.getStringExtra("KEY_to");
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // use the toolbar as the action bar
        setSupportActionBar(toolbar);
        ImageView imageSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        imageSecure.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow starts SecondActivity as the root of a cleared task, passing the user key
        // on.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               Intent i = new Intent(HistoryFlexiActivity.this, SecondActivity.class);
               i.putExtra("KEY_userKey", userKey);
               i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
               Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(i);
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so only the reply and failure handlers can close it.
        progressDialog.setCancelable(false);
        networkChecker = new ConnectionChecker(getApplicationContext());
        // Connectivity is checked only here. Later refreshes and load-mores reuse this value.
        connected = networkChecker.isConnected();
        new UserSession(this,userKey);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_history);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new HistoryAdapter(HistoryFlexiActivity.this,items,recyclerView);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_fl_history);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load until after onCreate returns, so the adapter and the
        // dialog are already in place.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(connected){
                   loadHistory();
                }else{
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A load-more first adds the null loading row, then after 2000 ms moves to the next page.
        // On the first load-more, page goes from 1 to 2 and limit from 20 to 40.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // a null item shows the loading row until the next page arrives
                items.add(null);
                adapter.notifyItemInserted(items.size()-1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // page and limit change only when the delayed runnable runs, right before
                        // the request is built.
                        page = page + 1;
                        limit = limit + 20;
                        // A load-more is not a pull-to-refresh: clear the flag an earlier one set.
                        refreshing = false;
                        if(connected){
                            loadHistory();
                        }else{
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
        actionMenu = (FloatingActionMenu) findViewById(R.id.menu_action_history);
        // A touch outside the open menu closes it.
        actionMenu.setClosedOnTouchOutside(true);
        setupFabAnimation();
        allFab = (FloatingActionButton) findViewById(R.id.fab_all_history);
        numberFab = (FloatingActionButton) findViewById(R.id.fab_by_number);
        dateFab = (FloatingActionButton) findViewById(R.id.fab_by_date);
        // Clears every filter: it restarts this activity with number "0" and empty date extras,
        // then finishes this one.
        allFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.putExtra("KEY_number", "0");
                i.putExtra("KEY_from", "");
                i.putExtra("KEY_to", "");
                startActivity(i);
                finish();
            }
        });
        // Builds a new number dialog on every click, and rebinds numberInput to the new field each
        // time.
        numberFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View dialog = getLayoutInflater().inflate(R.layout.dialog_history_number, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                alertDialogBuilder.setView(dialog);
                alertDialogBuilder.setCancelable(false);
                numberInput = (EditText) dialog.findViewById(R.id.et_number);
                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                // Allows digits only, with no sign and no decimal point.
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                TextView optionName = (TextView) dialog.findViewById(R.id.opt_name);
                optionName.setText("Find By Number");
                // The keyboard's Done key runs the same check and restart as the OK button.
                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!validateNumber()) {
                                // Returning false leaves the event unhandled, so the dialog stays
                                // open with the error showing.
                                return false;
                            }
                            numberFilter = numberInput.getText().toString();
                            Intent i = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                            i.putExtra("KEY_userKey", userKey);
                            i.putExtra("KEY_number", numberFilter);
                            // A number search sends "0" for both dates.
                            i.putExtra("KEY_from", "0");
                            i.putExtra("KEY_to", "0");
                            startActivity(i);
                            finish();
                            handled = true;
                        }
                        return handled;
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        numberDialog.cancel();
                        // Cancelling also hides the soft keyboard, which requestFocusWithKeyboard
                        // may have forced visible.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                // replaced after show() so that a failed validation keeps the dialog open
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                numberDialog = alertDialogBuilder.create();
                numberDialog.show();
                // getButton returns a button only after show(). This listener replaces the
                // builder's empty one, so a failed check just returns.
                numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!validateNumber()) {
                            return;
                        }
                        numberFilter = numberInput.getText().toString();
                        Intent i = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                        i.putExtra("KEY_userKey", userKey);
                        i.putExtra("KEY_number", numberFilter);
                        i.putExtra("KEY_from", "0");
                        i.putExtra("KEY_to", "0");
                        startActivity(i);
                        finish();
                    }
                });
            }
        });
        // Builds a new date dialog on every click, with both fields starting at today's date.
        dateFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View dialog = getLayoutInflater().inflate(R.layout.dialog_history_date, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistoryFlexiActivity.this);
                alertDialogBuilder.setView(dialog);
                alertDialogBuilder.setCancelable(false);
                TextView optionName = (TextView) dialog.findViewById(R.id.opt_name);
                optionName.setText("Find By Date");
                fromDateInput = (EditText) dialog.findViewById(R.id.et_from_date);
                toDateInput = (EditText) dialog.findViewById(R.id.et_to_date);
                // Focusing a date field opens its picker, and the chosen date overwrites the
                // field's text. Losing focus only restores the normal background.
                fromDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            v.setBackgroundResource(R.drawable.edit_text_focused);
                            showFromDatePicker();
                        } else {
                            v.setBackgroundResource(R.drawable.edit_text_normal);
                        }
                    }
                });
                toDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            v.setBackgroundResource(R.drawable.edit_text_focused);
                            showToDatePicker();
                        } else {
                            v.setBackgroundResource(R.drawable.edit_text_normal);
                        }
                    }
                });
                // The defaults use the same yyyy-MM-dd layout that the pickers write.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                fromDateInput.setText(formatter.format(new Date()));
                toDateInput.setText(formatter.format(new Date()));
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dateDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dateDialog = alertDialogBuilder.create();
                dateDialog.show();
                dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dates are read as they stand in the fields, and a date search sends
                        // "0" as the number.
                        fromDate = fromDateInput.getText().toString();
                        toDate = toDateInput.getText().toString();
                        Intent i = new Intent(HistoryFlexiActivity.this, HistoryFlexiActivity.class);
                        i.putExtra("KEY_userKey", userKey);
                        i.putExtra("KEY_number", "0");
                        i.putExtra("KEY_from", fromDate);
                        i.putExtra("KEY_to", toDate);
                        startActivity(i);
                        finish();
                    }
                });
            }
        });
    }
    /**
     * Resets limit to 20 and sets refreshing, so the reply clears the list before it adds rows.
     * setRefreshing(false) runs as soon as the request is queued, not when the reply arrives, and
     * page is left as it was.
     */
    @Override
    public void onRefresh() {
        limit = 20;
        refreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        if(connected){
            loadHistory();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Stops the queue so that no new requests are dispatched after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        // the one request queue of this screen stops its threads with it
        if (queue != null) {
            queue.stop();
        }
        super.onDestroy();
    }
    /**
     * Re-runs the number check after every edit, so the error appears or clears while the user
     * types. It keeps the view only to check its id.
     */
    private class NumberTextWatcher implements TextWatcher {

        private View view;

        private NumberTextWatcher(View view) {
            this.view = view;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            // Only the number field is checked; any other view this watcher might be attached to
            // is ignored.
            if(id == R.id.et_number){
                validateNumber();
            }
        }
    }
}
