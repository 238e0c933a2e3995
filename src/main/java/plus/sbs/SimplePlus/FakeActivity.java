/*
 * Signs a user in against the shop's server. onCreate reads the stored server URL, falling back to
 * the server_url string, and the stored device id, or a fresh random UUID when none is stored.
 * signIn checks both fields and the connection, encrypts the credentials with CipherUtil and posts
 * them with the device id to /login; when the decrypted reply has success 1, signedIn saves the
 * account, replaces the local tables and opens SecondActivity with the reply's key.
 */
package plus.sbs.SimplePlus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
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
import java.util.UUID;

import org.json.JSONObject;

/** The sign-in screen: where the app starts and where every finished session returns. */
public class FakeActivity extends Activity {
    private TextInputLayout userLayout, passwordLayout;
    private EditText userInput, passwordInput;
    private SharedPreferences pref;
    /**
     * encryptedData is set in signIn and read later by the request's getParams, which Volley calls
     * when it builds the request body.
     */
    private String serverUrl, deviceId, userName, encryptedData;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);
        pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        serverUrl = pref.getString("KEY_url", getString(R.string.server_url));
        // The device id is saved only after a sign-in succeeds, so until then each new instance of
        // this screen makes a different one.
        deviceId = pref.getString("KEY_deviceId", UUID.randomUUID().toString());
        userLayout = (TextInputLayout) findViewById(R.id.input_layout_user);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_pass);
        userInput = (EditText) findViewById(R.id.input_user);
        passwordInput = (EditText) findViewById(R.id.input_pass);
    }

    /**
     * Shows the error on the layout and moves focus to the empty field; a filled field clears an
     * earlier error. Text of only spaces counts as empty.
     */
    private boolean validate(TextInputLayout layout, EditText input, String error) {
        if (input.getText().toString().trim().isEmpty()) {
            layout.setError(error);
            input.requestFocus();
            return false;
        }
        layout.setErrorEnabled(false);
        return true;
    }

    public void signIn(View view) {
        // The || stops at the first empty field, so the password error appears only once the user
        // name is filled.
        if (!validate(userLayout, userInput, "Enter User Name") || !validate(passwordLayout, passwordInput, "Enter Password")) {
            return;
        }
        if (!new ConnectionChecker(getApplicationContext()).isConnected()) {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        userName = userInput.getText().toString().trim();
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", userName);
        // The user name is trimmed but the password is sent as typed. The map's toString, a braced
        // list of key=value pairs in HashMap order, is the text that gets encrypted.
        data.put("KEY_PASSWORD", passwordInput.getText().toString());
        try {
            encryptedData = CipherUtil.encode(new CipherUtil().encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl + "/login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply is hex text: decrypt turns it into bytes that are read as
                            // JSON; a reply that is not hex, fails to decrypt or lacks success
                            // ends in the catch below.
                            JSONObject reply = new JSONObject(new String(new CipherUtil().decrypt(response)));
                            if (reply.getInt("success") == 1) {
                                signedIn(reply);
                            } else {
                                // Without an error key the message shown is " Time Out. ".
                                Toast.makeText(getApplicationContext(), reply.optString("error", " Time Out. "), Toast.LENGTH_LONG).show();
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
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        // A 120 000 ms timeout and zero retries, so a slow sign-in is never sent a second time.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is made on the first tap and reused for later ones.
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }
        queue.add(request);
    }

    private void signedIn(JSONObject reply) throws Exception {
        // These values, the device id included, are applied before the tables are replaced, so an
        // exception from the lists below leaves them saved while the tables keep their old rows.
        pref.edit()
                .putString("KEY_url", serverUrl)
                .putString("KEY_userName", userName)
                .putInt("KEY_id", reply.getInt("id"))
                .putInt("KEY_type", reply.getInt("type"))
                .putString("KEY_brand", reply.getString("brand"))
                .putString("KEY_balance", reply.getString("balance"))
                .putInt("KEY_lock", reply.getInt("lock"))
                .putString("KEY_deviceId", deviceId)
                .apply();
        DatabaseHelper db = new DatabaseHelper(this);
        db.replaceData(reply.getJSONArray("services"), reply.getJSONArray("rates"), reply.getJSONArray("operators"));
        db.close();
        Intent home = new Intent(this, SecondActivity.class);
        home.putExtra("KEY_userKey", reply.getString("key"));
        // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back from home does
        // not return here.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(home);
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
