/*
 * Builds the home list from the local database: each service row adds an entry by its group
 * number, groups 1, 4 and 5 also add one entry per operator row, and History, My Rates and
 * Resellers come last. The labels and targets lists are filled in step by add, so a tapped list
 * position is also the index of the intent to start. Each intent carries the user key from the
 * launching intent. The toolbar shows the brand, balance and lock state stored in the "MyPref"
 * preferences.
 */
package plus.sbs.SimplePlus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The home screen: an entry per service or operator, then the history, rates and resellers. */
public class SecondActivity extends AppCompatActivity {
    /**
     * labels and targets are parallel lists: the adapter shows labels, and a tap at position i
     * starts targets.get(i). Only add appends to them, which keeps the two the same length and in
     * the same order.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<Intent> targets = new ArrayList<>();
    private String userKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userKey = getIntent().getStringExtra("KEY_userKey");

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(pref.getString("KEY_brand", null));
        toolbar.setSubtitle("Balance: " + pref.getString("KEY_balance", ""));
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A stored KEY_lock of 1 shows the secure icon; any other value, including a missing one
        // (default 0), shows no_security.
        secure.setImageResource(pref.getInt("KEY_lock", 0) == 1 ? R.drawable.secure : R.drawable.no_security);

        // With a null or empty key, UserSession starts FakeActivity in a cleared task; the
        // instance itself is not kept.
        new UserSession(this, userKey);
        new DeviceSession(this, userKey);

        DatabaseHelper db = new DatabaseHelper(this);
        Cursor services = db.getHomeServices();
        // Service columns are read by position: 0 is the id, 1 the name and 2 the group.
        while (services.moveToNext()) {
            int serviceId = services.getInt(0);
            String serviceName = services.getString(1);
            int group = services.getInt(2);
            // Group 1 opens NewRequestFlActivity and group 3 opens NewRequestBillPayActivity, both
            // with id and name. Group 2 opens the card screen with only the name. Groups 4 and 5
            // get no service entry of their own here, only the operator entries below.
            if (group == 1 || group == 3) {
                add(serviceName, group == 1 ? NewRequestFlActivity.class : NewRequestBillPayActivity.class)
                        .putExtra("KEY_serviceId", serviceId).putExtra("KEY_serviceName", serviceName);
            } else if (group == 2) {
                add(serviceName, NewRequestCardActivity.class).putExtra("KEY_serviceName", serviceName);
            }
            // a recharge service with operators also gets an international-screen entry per operator
            if (group == 1 || group == 4 || group == 5) {
                // Operator columns: 0 country id, 1 country name, 2 operator id or code, 3
                // operator name, 4 pId. Group 5 "Mobile Recharge" with Bangladesh and GrameenPhone
                // gives the label "Mobile Recharge > Bangladesh > GrameenPhone". Group 4 leaves
                // out the country, giving "Internet Pack > GrameenPhone".
                Cursor operators = db.getOperators(String.valueOf(serviceId));
                while (operators.moveToNext()) {
                    String country = operators.getString(1), operator = operators.getString(3);
                    Intent intent = add(serviceName + " > " + (group != 4 ? country + " > " : "") + operator,
                            group == 4 ? NewRequestForPackActivity2.class : NewRequestInterFlActivity3.class)
                            .putExtra("KEY_serviceId", serviceId).putExtra("KEY_serviceName", serviceName)
                            .putExtra("KEY_operatorName", operator);
                    // Column 2 goes out as KEY_operatorId for the pack screen and as
                    // KEY_operatorCode for the international screen.
                    if (group == 4) {
                        intent.putExtra("KEY_operatorId", operators.getString(2));
                    } else {
                        intent.putExtra("KEY_countryId", operators.getString(0)).putExtra("KEY_countryName", country)
                                .putExtra("KEY_operatorCode", operators.getString(2)).putExtra("KEY_pId", operators.getString(4));
                    }
                }
                operators.close();
            }
        }
        services.close();
        // The fixed entries are added after the service loop, so they always sit at the end of the
        // list.
        add("History", HistoryFlexiActivity.class).putExtra("KEY_number", "0").putExtra("KEY_from", "0").putExtra("KEY_to", "0");
        add("My Rates", RateActivity.class);
        add("Resellers", ResellersActivity.class);

        ListView list = (ListView) findViewById(R.id.list_home);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes targets directly because the adapter was built from labels
                // in the same order.
                startActivity(targets.get(position));
            }
        });
    }

    /**
     * Creates the intent with KEY_userKey and stores it next to its label. The same intent is
     * returned, so extras that callers chain on afterwards also end up in the stored target.
     */
    private Intent add(String label, Class<?> screen) {
        Intent intent = new Intent(this, screen).putExtra("KEY_userKey", userKey);
        labels.add(label);
        targets.add(intent);
        return intent;
    }
}
