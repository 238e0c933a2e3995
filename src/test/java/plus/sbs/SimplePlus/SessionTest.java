/*
 * Checks how sessions end on the sign-in screen. This happens after a refused or incomplete
 * sign-in, when the server answers that the key is unknown on any screen, and when a screen is
 * opened with no key or no stored device id.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTestBase {

    /**
     * Sign-in must start as a new task that clears the back stack.
     */
    private static void assertSignIn(Intent intent) {
        assertEquals(FakeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void refusedAndEmptySignIns() {
        FakeActivity wrong = signInScreen("dealer", "nope");
        assertEquals("Wrong user name or password.", waitForToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        ShadowToast.reset();
        FakeActivity empty = signInScreen("dealer", "");
        assertEquals("Enter Password", errorOf(empty, R.id.input_layout_pass));
        // An always-true wait lets queued work run, so a late toast would be caught.
        waitFor("anything queued", () -> true);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unknownKeyEndsTheSessionOnEveryScreen() throws Exception {
        SecondActivity home = home();
        ListView list = home.findViewById(R.id.list_home);
        for (int i = 0; i < list.getCount(); i++) {
            // Each home entry is opened with a key the server never issued, and the server answers
            // that with success 2.
            Intent intent = tap(home, R.id.list_home, String.valueOf(list.getItemAtPosition(i))).putExtra("KEY_userKey", "stale");
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = start(screen, intent);
            if (opened instanceof NewRequestFlActivity) {
                // Service ids above 256 get an international number.
                type(opened, R.id.input_number, intent.getIntExtra("KEY_serviceId", 0) > 256 ? "447911123456" : "01712345678");
                type(opened, R.id.input_amount, "100");
                opened.findViewById(R.id.btn_flexi).performClick();
                click(latestDialog(), R.id.btn_confirm);
                // Services that require a PIN show a second dialog, which must also be confirmed
                // before the request goes out.
                if (latestDialog().findViewById(R.id.et_pinRequired) != null) click(latestDialog(), R.id.btn_confirm);
            }
            assertSignIn(waitForStarted(opened));
            assertEquals(" Time Out. ", ShadowToast.getTextOfLatestToast());
        }
        // These screens are not on the home list, so they are started directly with the stale key.
        for (Class<? extends Activity> screen : new Class[]{ReportResellerActivity.class, ResellerAddActivity.class, ResellerEditActivity.class}) {
            Activity opened = start(screen, new Intent().putExtra("KEY_userKey", "stale"));
            assertSignIn(waitForStarted(opened));
        }
    }

    @Test
    public void screenWithoutKeyOrDeviceGoesToSignIn() {
        HistoryFlexiActivity screen = Robolectric.buildActivity(HistoryFlexiActivity.class).create().get();
        assertSignIn(shadowOf(screen).getNextStartedActivity());
        // No sign-in has run in this test, so the preferences hold no device id even though a key
        // is given.
        RateActivity rates = Robolectric.buildActivity(RateActivity.class, new Intent().putExtra("KEY_userKey", "key")).create().get();
        assertSignIn(shadowOf(rates).getNextStartedActivity());
    }
}
