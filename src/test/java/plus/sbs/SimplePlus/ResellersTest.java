/*
 * Tests the reseller screens against the ShopServer: the list, the add form, the edit form and the
 * per-reseller report. Accounts are mostly created by posting to /resellerAdd with the dealer's
 * key. resellers() then waits for the list, and choose() opens an action on its first row.
 * Checkbox ids equal service ids, so each permission box is found by its service's bit.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import shopserver.ShopServer;

public class ResellersTest extends AppTestBase {

    /**
     * These are the form fields for /resellerAdd. PER is a bitmask of service ids, which the
     * server ANDs with the parent's mask, and later sign-ins use the password secret1.
     */
    private Map<String, String> reseller(String name, String balance, String per) {
        Map<String, String> data = new HashMap<>();
        data.put("RSUSERNAME", name);
        data.put("PASSWORD", "secret1");
        data.put("PIN", "4321");
        data.put("FULLNAME", "Karim Store");
        data.put("MOBILE", "01811111111");
        data.put("EMAIL", "");
        data.put("NOTE", "");
        data.put("BALANCE", balance);
        data.put("STATUS", "1");
        data.put("PER", per);
        return data;
    }

    private ResellersActivity resellers(int count) throws Exception {
        ResellersActivity list = open(home(), "Resellers", ResellersActivity.class);
        ListView view = list.findViewById(R.id.list_resellers);
        // The list fills after a server call, so this waits for both an adapter and the expected
        // count.
        waitFor("the resellers", () -> view.getAdapter() != null && view.getCount() == count);
        return list;
    }

    /**
     * Only row 0 is clicked, so callers have a single reseller. Dialog item 0 opens the edit form
     * and item 1 opens the report.
     */
    private Intent choose(ResellersActivity list, String name, int which) {
        ListView view = list.findViewById(R.id.list_resellers);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        AlertDialog dialog = latestAlert();
        assertEquals(name, view.getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(which);
        return shadowOf(list).getNextStartedActivity();
    }

    private ResellerAddActivity addScreen() throws Exception {
        ResellersActivity list = resellers(0);
        list.findViewById(R.id.btn_add_reseller).performClick();
        ResellerAddActivity add = start(ResellerAddActivity.class, shadowOf(list).getNextStartedActivity());
        // The generated PIN appears after a server round trip; the ShopServer's pin_len option
        // answers 4.
        waitFor("the generated PIN", () -> ((EditText) add.findViewById(R.id.input_pin)).getText().length() > 0);
        return add;
    }

    @Test
    public void resellerIsAddedThroughTheForm() throws Exception {
        ResellerAddActivity add = addScreen();
        EditText pin = add.findViewById(R.id.input_pin);
        assertEquals(ShopServer.PIN_LENGTH, pin.getText().length());
        assertTrue(pin.getText().toString().matches("[1-9]\\d{3}"));
        String password = ((EditText) add.findViewById(R.id.input_pass)).getText().toString();
        assertEquals(5, password.length());
        // Box 1 is Flexiload, which is checked when the form opens.
        CheckBox flexiload = add.findViewById(1);
        assertTrue(flexiload.isChecked());

        type(add, R.id.input_user, "shop");
        add.addReseller(null);
        // A four-letter user name fails the five-character minimum.
        assertEquals("Minimum Length 5 character.", errorOf(add, R.id.input_layout_user));
        ((CheckBox) add.findViewById(8)).setChecked(false);

        // Box 8, Mobile Recharge, was just unchecked; the personal-info dialog supplies the full
        // name.
        add.personalInfo(null);
        AlertDialog personal = latestAlert();
        ((EditText) personal.findViewById(R.id.et_name)).setText("Karim Store");
        personal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        type(add, R.id.input_user, "shop01");
        type(add, R.id.input_balance, "500");
        add.addReseller(null);
        Intent back = waitForStarted(add);
        assertEquals(ResellersActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("Reseller shop01 added.", ShadowToast.getTextOfLatestToast());
        // The generated password signs shop01 in. Every service is enabled except 8, since the
        // dealer holds all eleven bits and the form sent each box still checked.
        JSONObject signIn = post("/login", "", Map.of("KEY_USERNAME", "shop01", "KEY_PASSWORD", password));
        org.json.JSONArray services = signIn.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            assertEquals(service.getString("name"), service.getInt("id") == 8 ? 0 : 1, service.getInt("enabled"));
        }
    }

    @Test
    public void noPermissionMeansNothingIsSent() throws Exception {
        ResellerAddActivity add = addScreen();
        android.view.ViewGroup boxes = add.findViewById(R.id.checkbox_container);
        for (int i = 0; i < boxes.getChildCount(); i++) ((CheckBox) boxes.getChildAt(i)).setChecked(false);
        add.addReseller(null);
        // Permission is checked before the user name, so the empty user field gets no error.
        assertEquals("Please Select Permission. ", ShadowToast.getTextOfLatestToast());
        assertEquals(null, errorOf(add, R.id.input_layout_user));
    }

    @Test
    public void emptyServiceTableLeavesBothFormsUsable() throws Exception {
        String key = login(ShopServer.DEALER, ShopServer.DEALER_PASSWORD);
        assertEquals(1, post("/resellerAdd", key, reseller("shop05", "100", "1")).getInt("success"));
        ResellersActivity list = resellers(1);
        // Clearing the app's local services table leaves the add and edit forms with no permission
        // boxes.
        new DatabaseHelper(list).getWritableDatabase().delete("services", null, null);
        list.findViewById(R.id.btn_add_reseller).performClick();
        ResellerAddActivity add = start(ResellerAddActivity.class, shadowOf(list).getNextStartedActivity());
        add.addReseller(null);
        assertEquals("Please Select Permission. ", ShadowToast.getTextOfLatestToast());

        ResellerEditActivity edit = start(ResellerEditActivity.class, choose(list, "shop05", 0));
        waitFor("the details", () -> ((EditText) edit.findViewById(R.id.et_name)).getText().length() > 0);
        // The edit form still loads the details but warns that no service is known, and saving
        // then refuses for lack of permission.
        assertEquals("Service Not Available.", ShadowToast.getTextOfLatestToast());
        edit.editReseller(null);
        assertEquals("Please Select Permission. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editLoadsDetailsAndSavesChanges() throws Exception {
        String key = login(ShopServer.DEALER, ShopServer.DEALER_PASSWORD);
        // PER 9 is 1 + 8: Flexiload and Mobile Recharge.
        assertEquals(1, post("/resellerAdd", key, reseller("shop02", "100", "9")).getInt("success"));
        Intent editIntent = choose(resellers(1), "shop02", 0);
        // The intent also carries KEY_rsId, which /rsDetails must match against the reseller's id.
        assertEquals("shop02", editIntent.getStringExtra("KEY_rsName"));
        ResellerEditActivity edit = start(ResellerEditActivity.class, editIntent);
        EditText name = edit.findViewById(R.id.et_name);
        waitFor("the details", () -> name.getText().length() > 0);
        assertEquals("Karim Store", name.getText().toString());
        assertTrue(((CheckBox) edit.findViewById(8)).isChecked());
        assertFalse(((CheckBox) edit.findViewById(2)).isChecked());

        type(edit, R.id.input_pin, "12");
        edit.editReseller(null);
        // A two-digit PIN fails. An empty one passes, because the server keeps the old PIN when
        // the field is empty.
        assertEquals("Minimum Length 4 character.", errorOf(edit, R.id.input_layout_pin));
        type(edit, R.id.input_pin, "");
        ((CheckBox) edit.findViewById(2)).setChecked(true);
        type(edit, R.id.et_mobile, "01922222222");
        edit.editReseller(null);
        Intent back = waitForStarted(edit);
        assertEquals(ResellersActivity.class.getName(), back.getComponent().getClassName());
        JSONObject details = post("/rsDetails", key, Map.of("RSID", editIntent.getStringExtra("KEY_rsId"), "RSUSERNAME", "shop02"));
        assertEquals("01922222222", details.getJSONObject("details").getString("mobile"));
        // Ticking box 2 makes PER 1 + 2 + 8 = 11, so the details list three types.
        assertEquals(3, details.getJSONArray("service").length());
        // The old password still signs in, so the edit did not change it.
        assertEquals(1, post("/login", "", Map.of("KEY_USERNAME", "shop02", "KEY_PASSWORD", "secret1")).getInt("success"));
    }

    @Test
    public void reportTotalsARequestAndMarksTheBalanceGone() throws Exception {
        String key = login(ShopServer.DEALER, ShopServer.DEALER_PASSWORD);
        // shop03 gets 500 from the dealer and spends 98 on a Flexiload of 100 (2 percent
        // commission, no PIN needed). It then gives 100 to shop04, leaving 302.
        assertEquals(1, post("/resellerAdd", key, reseller("shop03", "500", "1")).getInt("success"));
        String shopKey = login("shop03", "secret1");
        assertEquals(1, post("/request", shopKey, Map.of("KEY_SERVICE", "1", "KEY_NUMBER", "01712345678", "KEY_AMOUNT", "100",
                "KEY_TYPE", "1", "KEY_PIN", "", "KEY_NID", "", "KEY_SENDER", "")).getInt("success"));
        assertEquals(1, post("/resellerAdd", shopKey, reseller("shop04", "100", "1")).getInt("success"));

        // Only shop03 is listed, because shop04's parent is shop03, not the dealer.
        Intent reportIntent = choose(resellers(1), "shop03", 1);
        assertEquals("shop03", reportIntent.getStringExtra("KEY_subUserName"));
        ReportResellerActivity report = start(ReportResellerActivity.class, reportIntent);
        // tv_totalReceive shows the 500 transferred in, and the table holds a header plus one
        // Flexiload row costing 98.
        waitFor("the totals", () -> text(report.getWindow().getDecorView(), R.id.tv_totalReceive).equals("500"));
        TableLayout table = report.findViewById(R.id.table_total_report);
        assertEquals(2, table.getChildCount());
        assertTrue(find(table, "Flexiload") != null && find(table, "98") != null);
        assertEquals("302", text(report.getWindow().getDecorView(), R.id.tv_cBalance));
        // 100 is what remains of 500 received after 98 spent and 302 left, the amount given to
        // shop04.
        assertEquals("100", text(report.getWindow().getDecorView(), R.id.tv_balance_summery));
        assertEquals(Color.parseColor("#B3E5FC"), ((ColorDrawable) report.findViewById(R.id.balance_layout).getBackground()).getColor());
    }

    @Test
    public void reportRowOfAnUnknownServiceTakesNoOtherName() throws Exception {
        String key = login(ShopServer.DEALER, ShopServer.DEALER_PASSWORD);
        // PER 65 is 1 + 64, and both requests carry PIN 4321, which service 64 requires.
        assertEquals(1, post("/resellerAdd", key, reseller("shop06", "500", "65")).getInt("success"));
        String shopKey = login("shop06", "secret1");
        for (String service : new String[]{"1", "64"}) {
            assertEquals(1, post("/request", shopKey, Map.of("KEY_SERVICE", service, "KEY_NUMBER", "01712345678", "KEY_AMOUNT", "100",
                    "KEY_TYPE", "1", "KEY_PIN", "4321", "KEY_NID", "", "KEY_SENDER", "")).getInt("success"));
        }
        ResellersActivity list = resellers(1);
        // With service 64 missing locally, its report row must show an empty name rather than
        // another row's.
        new DatabaseHelper(list).getWritableDatabase().delete("services", "id = ?", new String[]{"64"});
        ReportResellerActivity report = start(ReportResellerActivity.class, choose(list, "shop06", 1));
        TableLayout table = report.findViewById(R.id.table_total_report);
        // A header plus one row per service used, in the order the requests were made.
        waitFor("the rows", () -> table.getChildCount() == 3);
        assertEquals("Flexiload", ((android.widget.TextView) ((android.widget.TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("", ((android.widget.TextView) ((android.widget.TableRow) table.getChildAt(2)).getChildAt(0)).getText().toString());
    }
}
