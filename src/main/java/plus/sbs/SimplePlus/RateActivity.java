/*
 * Shows the user's stored rates as a table and offers a sync action against the server. onCreate
 * reads session values from the MyPref preferences and the launching intent, sets up two tabs and
 * the toolbar, and copies every locally stored rate row from DatabaseHelper into parallel arrays.
 * Only when rows exist and the device was online at start does it call loadRates, which posts an
 * encrypted request, decrypts the reply and builds one table row per local rate, naming bill rows
 * from the returned titles. syncRates, reached from the menu, posts a similar request, and every
 * decoded reply moves the user to FakeActivity. Both requests share one lazily created Volley
 * queue, which onDestroy stops.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private List<String> labels = new ArrayList<String>();
    /**
     * Parallel arrays: index i in prefixes, rates, commissionPercents and chargePercents, together
     * with serviceIds, subTypes and resultFlags, all describe the same cursor row, in cursor
     * order.
     */
    String[] prefixes, rates, commissionPercents, chargePercents;
    Integer[] serviceIds, subTypes, resultFlags;
    private TableLayout headerTable;
    private TableRow headerRow;
    private TableLayout dataTable;
    private TableRow dataRow;
    /**
     * billIds and billTitles are parallel too. Both are sized from the server's billPay array and
     * filled at the same index, so a position found in billIds selects the matching title.
     */
    private int[] billIds;
    private String[] billTitles;
    private List<Integer> codes = new ArrayList<Integer>();
    private List<Integer> levels = new ArrayList<Integer>();
    /**
     * These lists collect cursor values one row at a time in onCreate and are then copied into the
     * arrays above, which the row-building loop reads.
     */
    private List<Integer> serviceIdList = new ArrayList<Integer>();
    private List<Integer> subTypeList = new ArrayList<Integer>();
    private List<String> prefixList = new ArrayList<String>();
    private List<String> rateList = new ArrayList<String>();
    private List<String> commissionList = new ArrayList<String>();
    private List<String> chargeList = new ArrayList<String>();
    private List<Integer> resultFlagList = new ArrayList<Integer>();
    /**
     * Read once from preferences in onCreate. A missing key yields 0, so lockState is 0 and the
     * toolbar shows the no_security image.
     */
    private int userId, userLevel, lockState;
    /**
     * prefix and serviceName are scratch fields that the row loop overwrites for each row.
     * encryptedBillData and encryptedSyncData hold the encoded payload that getParams reads when
     * Volley sends the request.
     */
    private String userName, brand, prefix, serviceName, deviceId, baseUrl, userKey, encryptedBillData, encryptedSyncData;
    private ProgressDialog progressDialog;
    /**
     * Created by whichever request runs first and reused by the other, so both requests go through
     * one queue.
     */
    private RequestQueue requestQueue;
    ConnectionChecker connectionChecker;
    /**
     * Captured once in onCreate. syncRates does not look at it, so a sync is attempted whatever
     * the connection state.
     */
    Boolean isOnline=false;
    private DatabaseHelper rateDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        rateDatabase = new DatabaseHelper(this);
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is taken from the layout by id, or
        // adding tabs fails.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("My Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator("My Rates");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        //Shared Preferences
        SharedPreferences sharedPref = getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        userId=sharedPref.getInt("KEY_id",0);
        userName=sharedPref.getString("KEY_userName",null);
        userLevel=sharedPref.getInt("KEY_type",0);
        deviceId=sharedPref.getString("KEY_deviceId",null);
        brand=sharedPref.getString("KEY_brand",null);
        baseUrl=sharedPref.getString("KEY_url",null);
        lockState=sharedPref.getInt("KEY_lock",0);
        // The key comes from the launching intent, not from preferences. It is sent with every
        // request and handed back to SecondActivity on home navigation.
        userKey=getIntent().getStringExtra("KEY_userKey");

        //Custom Toolbar
        toolbar=(Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureImage=(ImageView)toolbar.findViewById(R.id.image_view_secure);
        // Only the value 1 shows the secure image; 0, the default, and any other value show
        // no_security.
        secureImage.setImageResource(lockState==1?R.drawable.secure:R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow does not finish this screen. It starts SecondActivity with the same
        // userKey instead.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RateActivity.this,SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                // NEW_TASK together with CLEAR_TASK empties the existing task first, so back from
                // SecondActivity does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //Progress Dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the dialog stays up until one of the response or error listeners
        // dismisses it.
        progressDialog.setCancelable(false);

        //Check Internet
        connectionChecker = new ConnectionChecker(getApplicationContext());
        isOnline = connectionChecker.isConnected();

        //UserSession
        new UserSession(this,userKey);
        new DeviceSession(this,userKey);

        //Load My Rates
        Cursor rateCursor=rateDatabase.queryAllRates();
        // With no stored rows only a toast is shown and the arrays stay null. loadRates is then
        // never called, so the row loop never reads null arrays.
        if(rateCursor.getCount()>0) {
            while (rateCursor.moveToNext()) {
                int serviceId = rateCursor.getInt(0);
                int subType = rateCursor.getInt(1);
                // Column 2, the operator, is not kept. The column order 0–7 must match
                // queryAllRates.
                String rate = rateCursor.getString(3);
                String commissionPercent = rateCursor.getString(4);
                String chargePercent = rateCursor.getString(5);
                int resultFlag = rateCursor.getInt(6);
                String prefix = rateCursor.getString(7);
                serviceIdList.add(serviceId);
                subTypeList.add(subType);
                prefixList.add(prefix);
                rateList.add(rate);
                commissionList.add(commissionPercent);
                chargeList.add(chargePercent);
                resultFlagList.add(resultFlag);
            }
            // Each array gets exactly the list's size, so toArray fills the given array rather
            // than allocating a new one, and all seven arrays have one entry per cursor row.
            serviceIds = serviceIdList.toArray(new Integer[serviceIdList.size()]);
            subTypes = subTypeList.toArray(new Integer[subTypeList.size()]);
            prefixes = prefixList.toArray(new String[prefixList.size()]);
            rates = rateList.toArray(new String[rateList.size()]);
            commissionPercents = commissionList.toArray(new String[commissionList.size()]);
            chargePercents = chargeList.toArray(new String[chargeList.size()]);
            resultFlags = resultFlagList.toArray(new Integer[resultFlagList.size()]);
            // Rates are only loaded from the server when rows exist locally and the connection
            // check at startup succeeded; offline, the table stays empty apart from the toast.
            if(isOnline){loadRates();}else{Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();}
        }else{Toast.makeText(getApplicationContext(),"Rate not available.", Toast.LENGTH_SHORT).show();}
        // The cursor is closed after either branch, including when it was empty.
        rateCursor.close();
    }

    //Sync Rates
    private void syncRates(){
        // The payload is the HashMap's toString text, such as {KEY_USERNAME=a, ...}, with entries
        // in hash order rather than insertion order, not JSON built by a JSON library.
        Map<String,String> sync_data=new HashMap<String,String>();
        sync_data.put("KEY_USERNAME",userName);
        sync_data.put("KEY_USERLEVEL",String.valueOf(userLevel));
        sync_data.put("KEY_RSNAME",userName);
        try{
            CipherUtil cipher = new CipherUtil();
            String jsonSyncData=sync_data.toString();
            byte[] jsonByteSyncData=cipher.encrypt(jsonSyncData);
            // Encrypts the text, then encodes the bytes to a string so the result can travel as a
            // form field; the field is read later by getParams.
            encryptedSyncData=CipherUtil.encode(jsonByteSyncData);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
        }
        // Shown before the request is queued. Both listeners dismiss it, so the non-cancelable
        // dialog cannot stay up after a reply or error.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/rateSync", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try{
                    CipherUtil cipher=new CipherUtil();
                    // The whole response body is treated as cipher text. The decrypted bytes
                    // become a string in the platform default charset before JSON parsing.
                    String s=new String(cipher.decrypt(response)); //cipher text to json object
                    JSONObject resObj=new JSONObject(s);
                    // getInt throws when the key is missing or not numeric, which lands in the
                    // catch below with a toast instead of navigation.
                    int stat=resObj.getInt("success");
                    // Status 1 shows a success toast, 2 and unknown codes a time-out toast, 3 a
                    // blocked toast. Every branch then starts FakeActivity in a cleared task,
                    // leaving this screen.
                    if(stat==1){
                        Toast.makeText(getApplicationContext(),"Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this,FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(stat==2){
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(stat==3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedSyncData);
                return params;
            }
        };
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // 120000 ms socket timeout with 0 retries: a slow server fails once after two minutes
        // instead of the request being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    //Load Rate
    private void loadRates(){
        // Same shape as the sync payload, with the numeric user id added as a string, for example
        // 15 becomes "15".
        Map<String,String> loadRate_data=new HashMap<String,String>();
        loadRate_data.put("KEY_USERID",String.valueOf(userId));
        loadRate_data.put("KEY_USERNAME",userName);
        loadRate_data.put("KEY_USERLEVEL",String.valueOf(userLevel));
        try{
            CipherUtil cipher = new CipherUtil();
            String jsonLoadRateData=loadRate_data.toString();
            byte[] jsonByteLoadRateData=cipher.encrypt(jsonLoadRateData);
            encryptedBillData=CipherUtil.encode(jsonByteLoadRateData);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // The reply carries the bill id and title pairs used to name rows whose service id is 4.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/billTitel", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                //Table
                headerTable=(TableLayout)findViewById(R.id.table_ac_data);
                headerTable.setBackgroundColor(Color.WHITE);

                //Table Row
                headerRow=new TableRow(RateActivity.this);
                headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));
                // The row gets FrameLayout parameters here, but addView below passes TableLayout
                // parameters, and those are the ones the table applies.
                headerRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                //Cell
                TextView header_0 = new TextView(RateActivity.this);
                header_0.setText("Service Name");
                header_0.setTextColor(getResources().getColor(R.color.header_text_color));
                header_0.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                header_0.setPadding(10,10,5,10);
                header_0.setTypeface(null, Typeface.BOLD);
                headerRow.addView(header_0);
                //Cell
                TextView header_1 = new TextView(RateActivity.this);
                header_1.setText("Prefix");
                header_1.setTextColor(getResources().getColor(R.color.header_text_color));
                header_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                header_1.setPadding(5,10,5,10);
                header_1.setTypeface(null, Typeface.BOLD);
                headerRow.addView(header_1);
                //Cell
                TextView header_2 = new TextView(RateActivity.this);
                header_2.setText("Rate");
                header_2.setTextColor(getResources().getColor(R.color.header_text_color));
                header_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                header_2.setPadding(5,10,5,10);
                header_2.setTypeface(null, Typeface.BOLD);
                headerRow.addView(header_2);
                //Cell
                TextView header_3 = new TextView(RateActivity.this);
                header_3.setText("Com.%");
                header_3.setTextColor(getResources().getColor(R.color.header_text_color));
                header_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                header_3.setPadding(5,10,5,10);
                header_3.setTypeface(null, Typeface.BOLD);
                headerRow.addView(header_3);
                //Cell
                TextView header_4 = new TextView(RateActivity.this);
                header_4.setText("Char.%");
                header_4.setTextColor(getResources().getColor(R.color.header_text_color));
                header_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                header_4.setPadding(5,10,5,10);
                header_4.setTypeface(null, Typeface.BOLD);
                headerRow.addView(header_4);                              //Cell
                // The sixth header is blank; it sits above the column of status icons added to
                // each data row.
                TextView header_5= new TextView(RateActivity.this);
                header_5.setText(" ");
                header_5.setTextColor(getResources().getColor(R.color.header_text_color));
                header_5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                header_5.setPadding(5,10,10,10);
                header_5.setTypeface(null, Typeface.BOLD);
                headerRow.addView(header_5);

                TableLayout.LayoutParams headerTableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
                headerTable.addView(headerRow, headerTableParams);

                try{
                    CipherUtil cipher=new CipherUtil();
                    String s=new String(cipher.decrypt(response)); //cipher text to json object
                    JSONObject jsonObject=new JSONObject(s);

                    int success=jsonObject.getInt("success");
                    // Only status 1 builds data rows; the other codes below show a toast and,
                    // except for 0, leave this screen.
                    if (success == 1) {
                        JSONArray resultArray=jsonObject.getJSONArray("billPay");
                        // Both arrays take the response's length, which need not equal the number
                        // of local rate rows.
                        billIds=new int[resultArray.length()];
                        billTitles=new String[resultArray.length()];
                        for (int i=0;i<resultArray.length();i++){
                            JSONObject resultObj=resultArray.getJSONObject(i);
                            billIds[i]=resultObj.getInt("id");
                            billTitles[i]=resultObj.getString("title");
                        }
                        // Rows are built from the local arrays filled in onCreate, indexed by i.
                        // The server response supplies only the bill titles. serviceIds, prefixes,
                        // rates, commissionPercents, chargePercents and resultFlags must
                        // therefore stay the same length.
                        for(int i=0;i<serviceIds.length;i++){
                            serviceName="";
                            // Looks up the display name by service id. When several rows come back
                            // the last one wins, and with none the name stays the empty string set
                            // just above.
                            Cursor serviceCursor=rateDatabase.queryServiceName(String.valueOf(serviceIds[i]));
                            if(serviceCursor.getCount()>0) {
                                while (serviceCursor.moveToNext()) {
                                    serviceName=serviceCursor.getString(0);
                                }
                            }
                            serviceCursor.close();
                            //Table
                            dataTable=(TableLayout)findViewById(R.id.table_ac_data);
                            dataTable.setBackgroundColor(Color.WHITE);

                            //Table Row
                            dataRow=new TableRow(RateActivity.this);
                            dataRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            // Stripes by index: rows 0, 2 and 4 are white, rows 1 and 3 use
                            // odd_row_color.
                            if(i%2!=0) {
                                dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                            }else{ dataRow.setBackgroundColor(Color.WHITE);}
                            // For service id 4 the stored prefix holds a bill id. With prefixes[i]
                            // "17" and billIds {3, 17}, position is 1, so the row shows
                            // billTitles[1] and the prefix cell shows "0". With no match the row
                            // is labelled BillPay(Error) and keeps the raw prefix.
                            if(serviceIds[i]==4){
                                String billPrefix=prefixes[i];
                                int position=findBillIndex(billIds,billPrefix);
                                if(position!=-1){
                                    serviceName=billTitles[position];
                                    prefix="0";
                                }else{serviceName="BillPay(Error)";prefix=billPrefix;}
                            }else{prefix=prefixes[i];}
                            // Appends a suffix chosen by the service id and sub-type pair. For
                            // example, id 8 with sub-type 2 turns the name into name + "
                            // postpaid". Pairs not listed, including every bill row with id 4,
                            // keep the name unchanged.
                            if(serviceIds[i]==8 && subTypes[i]==1){
                                serviceName=serviceName+" prepaid";
                            }else if(serviceIds[i]==8 && subTypes[i]==2){
                                serviceName=serviceName+" postpaid";
                            }else if(serviceIds[i]==32 && subTypes[i]==1){
                                serviceName=serviceName+" cashin";
                            }else if(serviceIds[i]==32 && subTypes[i]==2){
                                serviceName=serviceName+" cashout";
                            }else if(serviceIds[i]==64 && subTypes[i]==1){
                                serviceName=serviceName+" cashin";
                            }else if(serviceIds[i]==64 && subTypes[i]==2){
                                serviceName=serviceName+" cashout";
                            }else if(serviceIds[i]==128 && subTypes[i]==1){
                                serviceName=serviceName+" FSIBL";
                            }else if(serviceIds[i]==128 && subTypes[i]==2){
                                serviceName=serviceName+" BCBL";
                            }else if(serviceIds[i]==128 && subTypes[i]==3){
                                serviceName=serviceName+" JBL";
                            }else if(serviceIds[i]==128 && subTypes[i]==4){
                                serviceName=serviceName+" RBL";
                            }else if(serviceIds[i]==256 && subTypes[i]==1){
                                serviceName=serviceName+" DBBL";
                            }else if(serviceIds[i]==256 && subTypes[i]==2){
                                serviceName=serviceName+" mCash";
                            }else if(serviceIds[i]==256 && subTypes[i]==3){
                                serviceName=serviceName+" UCash";
                            }else if(serviceIds[i]==256 && subTypes[i]==4){
                                serviceName=serviceName+" MYCash";
                            }else if(serviceIds[i]==256 && subTypes[i]==5){
                                serviceName=serviceName+" IFIC";
                            }else if(serviceIds[i]==256 && subTypes[i]==6){
                                serviceName=serviceName+" OK";
                            }
                            //Cell
                            TextView cellOut = new TextView(RateActivity.this);
                            cellOut.setText(serviceName);
                            cellOut.setTextColor(Color.BLACK);
                            cellOut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            cellOut.setTypeface(null, Typeface.BOLD);
                            cellOut.setPadding(10,10,5,10);
                            dataRow.addView(cellOut);
                            //Cell
                            TextView cell_1 = new TextView(RateActivity.this);
                            cell_1.setText(prefix);
                            cell_1.setTextColor(Color.BLACK);
                            cell_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            cell_1.setPadding(5,10,5,10);
                            cell_1.setGravity(Gravity.CENTER);
                            dataRow.addView(cell_1);
                            //Cell
                            TextView cell_2 = new TextView(RateActivity.this);
                            cell_2.setText(rates[i]);
                            cell_2.setTextColor(Color.BLACK);
                            cell_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            cell_2.setPadding(5,10,5,10);
                            cell_2.setGravity(Gravity.CENTER);
                            dataRow.addView(cell_2);
                            //Cell
                            TextView cell_3 = new TextView(RateActivity.this);
                            cell_3.setText(commissionPercents[i]);
                            cell_3.setTextColor(Color.BLACK);
                            cell_3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            cell_3.setPadding(5,10,5,10);
                            cell_3.setGravity(Gravity.CENTER);
                            dataRow.addView(cell_3);
                            //Cell
                            TextView cell_4 = new TextView(RateActivity.this);
                            cell_4.setText(chargePercents[i]);
                            cell_4.setTextColor(Color.BLACK);
                            cell_4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                            cell_4.setPadding(5,10,5,10);
                            cell_4.setGravity(Gravity.CENTER);
                            dataRow.addView(cell_4);
                            //Cell
                            ImageView cell_5= new ImageView(RateActivity.this);
                            // Any positive flag shows the right drawable; 0 and negative values
                            // show wrong.
                            if(resultFlags[i]>0){
                                cell_5.setImageResource(R.drawable.right);
                            }else{
                                cell_5.setImageResource(R.drawable.wrong);
                            }
                            // The larger top padding of 20 pushes the icon down to sit level with
                            // the text cells, which use a top padding of 10.
                            cell_5.setPadding(5,20,10,0);
                            dataRow.addView(cell_5);

                            TableLayout.LayoutParams dataTableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
                            dataTable.addView(dataRow, dataTableParams);
                        }
                    } else if (success == 0) {
                        Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                    }else if(success==2){
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success==3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(RateActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    // Catches decryption, JSON and number-format failures, including a non-numeric
                    // bill prefix parsed in findBillIndex. Rows added before the failure stay in
                    // the table.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_SHORT).show();

            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedBillData);
                return params;
            }
        };
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        // Returning true makes the inflated menu, including the sync action, visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_sync) {
            // Sync is started from here only. The request runs asynchronously, and this method
            // goes on to the superclass call without waiting for it.
            syncRates();
        }
        // The superclass result is returned even after a sync, so the sync item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    //Finding Bill Position
    public int findBillIndex(int[] arr,String str){
        int position = -1;
        for (int i = 0; i < arr.length; i++) {
            // The string is parsed inside the loop, so an empty arr returns -1 without parsing,
            // while a non-numeric str throws NumberFormatException only when arr has entries.
            int x=Integer.parseInt(str);
            if (arr[i] == x) {
                position = i;
            }
        }
        return position;
    }

    /**
     * The queue exists only after a request was made, so it may still be null here.
     */
    @Override
    protected void onDestroy() {
        // the one request queue of this screen stops its threads with it
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
