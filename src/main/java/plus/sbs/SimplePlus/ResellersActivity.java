/*
 * Lists the resellers of the signed-in account. onCreate reads the key from the intent and the
 * device id, server URL, brand and lock flag from the stored sign-in, sets up the toolbar,
 * encrypts the user name and level and, when online, posts them to /resellers. The reply fills two
 * parallel lists, ids and names, in the same order, so one list position indexes both; a tap opens
 * a dialog whose choice starts the edit or report screen for that reseller.
 */
package plus.sbs.SimplePlus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

/** The signed-in account's resellers: a tap offers to edit one or see its report. */
public class ResellersActivity extends AppCompatActivity {
    /**
     * ids and names are only appended to, in step, by loadResellers; the list view shows names and
     * looks up ids by the same position.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ListView list;
    private String userKey, deviceId, baseUrl, encryptedData;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resellers);
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // The key comes only from the intent, so whatever starts this screen must pass it, as
        // withKey does for the screens started here.
        userKey = getIntent().getStringExtra("KEY_userKey");
        deviceId = pref.getString("KEY_deviceId", null);
        baseUrl = pref.getString("KEY_url", null);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(pref.getString("KEY_brand", null));
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A stored lock of 1 shows the secure icon; any other value, including the 0 used when
        // none is stored, shows the other one.
        secure.setImageResource(pref.getInt("KEY_lock", 0) == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home restarts SecondActivity with the key and clears the task, so this screen
                // and any before it leave the back stack.
                startActivity(withKey(SecondActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });

        new UserSession(this, userKey);
        list = (ListView) findViewById(R.id.list_resellers);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(ResellersActivity.this)
                        .setTitle(names.get(position))
                        .setItems(new String[]{"Edit", "Report"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // which is the index in the items array: 0 is Edit, 1 is
                                    // Report. Edit gets the reseller's id and name, Report only
                                    // the name.
                                    startActivity(withKey(ResellerEditActivity.class)
                                            .putExtra("KEY_rsId", ids.get(position)).putExtra("KEY_rsName", names.get(position)));
                                } else {
                                    startActivity(withKey(ReportResellerActivity.class).putExtra("KEY_subUserName", names.get(position)));
                                }
                            }
                        }).show();
            }
        });

        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", pref.getString("KEY_userName", null));
        // The level is the stored type as text, for example 2 becomes "2"; a missing type sends
        // "0".
        data.put("KEY_USERLEVEL", String.valueOf(pref.getInt("KEY_type", 0)));
        try {
            encryptedData = CipherUtil.encode(new CipherUtil().encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The list is loaded once per creation of this screen; with no connection it stays empty.
        if (new ConnectionChecker(getApplicationContext()).isConnected()) {
            loadResellers();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each screen started through this gets the user key under KEY_userKey.
     */
    private Intent withKey(Class<?> screen) {
        return new Intent(this, screen).putExtra("KEY_userKey", userKey);
    }

    public void openAddReseller(View view) {
        startActivity(withKey(ResellerAddActivity.class));
    }

    /**
     * Appends to ids and names without clearing them, so each call expects to be the only load of
     * this instance; a second call would show every reseller twice.
     */
    private void loadResellers() {
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + "/resellers",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Same reply form as sign-in: hex text decrypted to JSON.
                            JSONObject reply = new JSONObject(new String(new CipherUtil().decrypt(response)));
                            int success = reply.getInt("success");
                            if (success == 1) {
                                JSONArray resellers = reply.getJSONArray("resellers");
                                for (int i = 0; i < resellers.length(); i++) {
                                    ids.add(resellers.getJSONObject(i).getString("id"));
                                    names.add(resellers.getJSONObject(i).getString("username"));
                                }
                                // The ArrayAdapter is given names itself, so it shows exactly that
                                // list.
                                list.setAdapter(new ArrayAdapter<>(ResellersActivity.this, android.R.layout.simple_list_item_1, names));
                            } else if (success == 0) {
                                Toast.makeText(getApplicationContext(), reply.getString("error"), Toast.LENGTH_SHORT).show();
                            } else {
                                // Any success value other than 1 or 0 ends the session: 3 shows
                                // the IP message, any other the time-out one, and the sign-in
                                // screen replaces the whole task.
                                Toast.makeText(getApplicationContext(), success == 3 ? " Ops! Your IP was blocked! " : " Time Out. ",
                                        Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(ResellersActivity.this, FakeActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Unlike sign-in, each request here also carries the user key.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // Same policy as sign-in: a 120 000 ms timeout and zero retries.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(request);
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
