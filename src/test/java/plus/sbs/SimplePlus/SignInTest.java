/*
 * Checks the home screen built from the sign-in reply: its entries follow the account's enabled
 * services, and the user name, balance and device id are saved to preferences.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class SignInTest extends AppTestBase {

    @Test
    public void signInOpensHomeWithEveryEntry() {
        SecondActivity home = home();
        ListView list = home.findViewById(R.id.list_home);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) entries.add(String.valueOf(list.getItemAtPosition(i)));
        // Internet Pack and International Top-up appear only per operator, Mobile Recharge also
        // appears alone, and History, My Rates and Resellers close the list.
        assertEquals(List.of("Flexiload", "Prepaid Card", "Bill Pay", "Mobile Recharge", "Mobile Recharge > Bangladesh > GrameenPhone",
                "Mobile Recharge > Bangladesh > Robi", "Internet Pack > GrameenPhone", "Internet Pack > Robi", "Mobile Banking",
                "Mobile Money", "Bank Transfer", "Wallet Transfer", "International Top-up > India > Airtel",
                "International Top-up > Nepal > Ncell", "Global Recharge", "History", "My Rates", "Resellers"), entries);
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);
        assertEquals("dealer", pref.getString("KEY_userName", null));
        // The server sends the balance with two decimals.
        assertEquals("10000.00", pref.getString("KEY_balance", null));
        assertTrue(pref.contains("KEY_deviceId"));
    }

    @Test
    public void homeListsOnlyTheServicesOfTheAccount() throws Exception {
        // Map.of takes at most ten pairs, so PER, the eleventh, is added to a mutable copy.
        java.util.Map<String, String> reseller = new java.util.HashMap<>(java.util.Map.of("RSUSERNAME", "shop05", "PASSWORD", "secret1",
                "PIN", "4321", "FULLNAME", "", "MOBILE", "", "EMAIL", "", "NOTE", "", "BALANCE", "100", "STATUS", "1"));
        // 17 is 1 + 16: Flexiload and Internet Pack.
        reseller.put("PER", "17");
        assertEquals(1, post("/resellerAdd", login("dealer", "dealer123"), reseller).getInt("success"));
        SecondActivity home = start(SecondActivity.class, waitForStarted(signInScreen("shop05", "secret1")));
        ListView list = home.findViewById(R.id.list_home);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) entries.add(String.valueOf(list.getItemAtPosition(i)));
        assertEquals(List.of("Flexiload", "Internet Pack > GrameenPhone", "Internet Pack > Robi", "History", "My Rates", "Resellers"), entries);
    }
}
