/*
 * Drives the request form opened from home-screen entries against the ShopServer. It covers the
 * confirmation dialog with its computed cost and type, the PIN dialog, the server's answer shown
 * as a toast, and the form's own checks on number, amount, rate and prefix. fill types the two
 * fields and presses send, and the tests then read any dialog through latestDialog.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RechargeTest extends AppTestBase {

    /**
     * Confirms nothing; when the input passes the form's checks, the confirmation dialog is left
     * open.
     */
    private NewRequestFlActivity fill(String entry, String number, String amount) throws Exception {
        NewRequestFlActivity screen = open(home(), entry, NewRequestFlActivity.class);
        type(screen, R.id.input_number, number);
        type(screen, R.id.input_amount, amount);
        screen.findViewById(R.id.btn_flexi).performClick();
        return screen;
    }

    @Test
    public void rechargeWithPinIsSentAndItsNumberOffered() throws Exception {
        NewRequestFlActivity screen = fill("Mobile Recharge", "01712345678", "100");
        Dialog confirm = latestDialog();
        // 98.5 is 100 less the 1.5 percent commission of the seeded prepaid rate for service 8 and
        // prefix 017.
        assertEquals("98.5", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        assertEquals("Prepaid", text(confirm.getWindow().getDecorView(), R.id.text_type));
        click(confirm, R.id.btn_confirm);
        Dialog pin = latestDialog();
        // A laid-out width shows that the PIN dialog's cancel button is on screen.
        assertTrue(pin.findViewById(R.id.btn_cancel).getWidth() > 0);
        click(pin, R.id.btn_cancel);
        assertFalse(pin.isShowing());
        // Cancelling the PIN dialog must send nothing, so no screen is started.
        assertNull(org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.btn_flexi).performClick();
        click(latestDialog(), R.id.btn_confirm);
        // 1234 is the dealer's seeded PIN, and service 8 is seeded as requiring one.
        confirmPin("1234");
        Intent again = waitForStarted(screen);
        assertEquals("Request submitted to 01712345678.", ShadowToast.getTextOfLatestToast());
        String key = login(shopserver.ShopServer.DEALER, shopserver.ShopServer.DEALER_PASSWORD);
        // Exactly one history row proves that the cancelled attempt never reached the server.
        assertEquals(1, post("/history", key, java.util.Map.of("KEY_USERNAME", shopserver.ShopServer.DEALER, "KEY_USERLEVEL", "1",
                "KEY_LIMIT", "10", "KEY_NUMBER", "0", "KEY_FROM", "0", "KEY_TO", "0")).getJSONArray("history").length());
        // The form restarted after success offers the number just used as its first suggestion.
        NewRequestFlActivity next = start(NewRequestFlActivity.class, again);
        AutoCompleteTextView number = next.findViewById(R.id.input_number);
        assertEquals("01712345678", number.getAdapter().getItem(0));
    }

    @Test
    public void bankTransferGoesToItsPartnerWithNidAndSender() throws Exception {
        NewRequestFlActivity screen = open(home(), "Bank Transfer", NewRequestFlActivity.class);
        ((android.widget.Spinner) screen.findViewById(R.id.spinnerType)).setSelection(2);
        type(screen, R.id.input_number, "01712345678");
        type(screen, R.id.input_amount, "6000");
        screen.findViewById(R.id.btn_flexi).performClick();
        Dialog confirm = latestDialog();
        assertEquals("JBL", text(confirm.getWindow().getDecorView(), R.id.text_type));
        // Spinner position 2 gives type 3: 6045.0 is 6000 plus the 0.75 percent charge that seed()
        // gives only to type 3 of service 128.
        assertEquals("6045.0", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        click(confirm, R.id.btn_confirm);
        Dialog pin = latestDialog();
        // Service 128 is seeded with NID and sender required, and the server refuses 5000 or more
        // without them, so both fields are filled.
        assertEquals(android.view.View.VISIBLE, pin.findViewById(R.id.ll_sender_name).getVisibility());
        ((android.widget.EditText) pin.findViewById(R.id.et_NID)).setText("1990123456789");
        ((android.widget.EditText) pin.findViewById(R.id.et_NID_name)).setText("Karim");
        confirmPin("1234");
        waitForStarted(screen);
        assertEquals("Request submitted to 01712345678.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletTransferIsPricedByItsPartner() throws Exception {
        NewRequestFlActivity screen = open(home(), "Wallet Transfer", NewRequestFlActivity.class);
        android.widget.Spinner partners = screen.findViewById(R.id.spinnerType);
        assertEquals("mCash", partners.getItemAtPosition(1));
        partners.setSelection(1);
        type(screen, R.id.input_number, "01712345678");
        type(screen, R.id.input_amount, "1000");
        screen.findViewById(R.id.btn_flexi).performClick();
        // 1010.0 is 1000 plus the 1 percent charge of type 2, so spinner position 1 maps to type
        // 2.
        assertEquals("1010.0", text(latestDialog().getWindow().getDecorView(), R.id.text_cost));
    }

    @Test
    public void globalRechargeTakesAnInternationalNumberWithoutType() throws Exception {
        NewRequestFlActivity screen = fill("Global Recharge", "+44 7911 123456", "100");
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.radioGroupType).getVisibility());
        assertNull(errorOf(screen, R.id.input_layout_number));
        type(screen, R.id.input_number, "447911123456");
        screen.findViewById(R.id.btn_flexi).performClick();
        Dialog confirm = latestDialog();
        // This matches the one seeded rate of service 1024 with prefix 44: 100 × 1.5 = 150, plus a
        // 2 percent charge of 3.
        assertEquals("153.0", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        // Service 1024 needs no PIN, so confirming sends the request at once.
        click(confirm, R.id.btn_confirm);
        waitForStarted(screen);
        assertEquals("Request submitted to 447911123456.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPinIsRefusedByTheServer() throws Exception {
        fill("Mobile Recharge", "01812345678", "100");
        click(latestDialog(), R.id.btn_confirm);
        // 9999 differs from the dealer's PIN 1234, so the server's charge step refuses it.
        confirmPin("9999");
        assertEquals("Wrong PIN.", waitForToast());
    }

    @Test
    public void numberAndAmountRules() throws Exception {
        NewRequestFlActivity screen = fill("Flexiload", "0171234567", "100");
        assertEquals(screen.getString(R.string.err_msg_number), errorOf(screen, R.id.input_layout_number));
        type(screen, R.id.input_number, "01712345678");
        // Retyping clears the error without pressing send, so the number is checked as it changes.
        assertNull(errorOf(screen, R.id.input_layout_number));
        type(screen, R.id.input_amount, "");
        assertEquals(screen.getString(R.string.err_msg_amount), errorOf(screen, R.id.input_layout_amount));
        type(screen, R.id.input_amount, "5");
        screen.findViewById(R.id.btn_flexi).performClick();
        // Both limits come from the Flexiload service, which is seeded with a minimum of 10 and a
        // maximum of 1000.
        assertEquals("Minimum Amount 10", errorOf(screen, R.id.input_layout_amount));
        type(screen, R.id.input_amount, "5000");
        screen.findViewById(R.id.btn_flexi).performClick();
        assertEquals("Maximum Amount 1000", errorOf(screen, R.id.input_layout_amount));
        // No toast at all, because each refusal stayed in the form's field errors.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void numberOfAnotherOperatorHasNoRate() throws Exception {
        NewRequestFlActivity screen = fill("Flexiload", "01712345678", "100");
        click(latestDialog(), R.id.btn_cancel);
        type(screen, R.id.input_number, "01512345678");
        screen.findViewById(R.id.btn_flexi).performClick();
        // Flexiload rates exist only for 017, 018 and 019, so the app refuses 015 itself; the
        // server's own message differs in case.
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeWithoutPrefixesIsRefused() throws Exception {
        NewRequestFlActivity screen = open(home(), "Mobile Banking", NewRequestFlActivity.class);
        ((android.widget.RadioButton) screen.findViewById(R.id.radio3)).setChecked(true);
        type(screen, R.id.input_number, "01712345678");
        type(screen, R.id.input_amount, "100");
        screen.findViewById(R.id.btn_flexi).performClick();
        // Service 32 has rate rows for types 1 and 2 only, so the type radio3 picks finds no
        // prefix.
        assertEquals("Prefix Not Available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atMostFiftyNumbersAreKept() throws Exception {
        DatabaseHelper db = new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication());
        // Fills the store to 50 numbers, 01700001000 to 01700001049, oldest first.
        for (int i = 0; i < 50; i++) db.insertNumber("0170000" + (1000 + i));
        NewRequestFlActivity screen = fill("Flexiload", "01912345678", "100");
        click(latestDialog(), R.id.btn_confirm);
        waitForStarted(screen);
        Cursor numbers = db.getNumbers();
        // Saving a 51st number drops the oldest, so 01700001000 is gone and the new number comes
        // last.
        assertEquals(50, numbers.getCount());
        numbers.moveToFirst();
        assertEquals("01700001001", numbers.getString(0));
        numbers.moveToLast();
        assertEquals("01912345678", numbers.getString(0));
    }
}
