/*
 * Exercises HistoryFlexiActivity against 25 recharge requests that the before step posts straight
 * to the server. The tests open History from home, page through the list by scrolling, refresh it
 * by pulling, recover from a failed page, and apply the number and date filters, each of which
 * starts a new History screen with filter extras. Rows are found by walking the view tree for
 * TextViews with exact text. spinners and count are small tree walkers: one counts ProgressBars,
 * the other counts TextViews whose text matches a pattern.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import shopserver.ShopServer;

public class HistoryTest extends AppTestBase {
    private String key;

    @Before
    public void requests() throws Exception {
        key = login(ShopServer.DEALER, ShopServer.DEALER_PASSWORD);
        // "017100000" + (10 + i) gives the 11-digit numbers 01710000010 to 01710000034.
        for (int i = 0; i < 25; i++) recharge("017100000" + (10 + i));
    }

    private void recharge(String number) throws Exception {
        // Each request must report success 1, or the test set-up fails.
        assertEquals(1, post("/request", key, Map.of("KEY_SERVICE", "1", "KEY_NUMBER", number, "KEY_AMOUNT", "10",
                "KEY_TYPE", "1", "KEY_PIN", "", "KEY_NID", "", "KEY_SENDER", "")).getInt("success"));
    }

    /**
     * The one-element array hands the RecyclerView back to the caller along with the screen.
     * Waiting for 01710000034, the last number posted, means the first page has arrived.
     */
    private HistoryFlexiActivity history(RecyclerView[] list) throws Exception {
        HistoryFlexiActivity screen = open(home(), "History", HistoryFlexiActivity.class);
        list[0] = screen.findViewById(R.id.recycler_view_history);
        waitFor("the rows", () -> find(list[0], "01710000034") != null);
        return screen;
    }

    @Test
    public void rowsPageOnScrollAndRefreshOnPull() throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        HistoryFlexiActivity screen = history(list);
        RecyclerView rows = list[0];
        assertNotNull(find(rows, "Flexiload"));
        // The first posted number is not on the first page, so one page holds fewer than 25 rows
        // and the newest come first.
        assertNull(find(rows, "01710000010"));
        waitFor("the list to be laid out", () -> rows.getHeight() > 0);
        // Scrolling down by one row height triggers the next page. idleFor advances the looper's
        // clock two seconds, so delayed tasks also run.
        rows.scrollTo(0, rows.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the next page", () -> find(rows, "01710000010") != null);
        // After the second page, all 25 seeded numbers are shown: count matches "01710000"
        // followed by digits.
        assertEquals(25, count(rows, "01710000\\d+"));

        // The extra request is posted after the list is loaded, so it can only appear through a
        // refresh.
        recharge("01799999999");
        View swipe = screen.findViewById(R.id.swipe_refresh_fl_history);
        // The list must be at its top for the pull to reach the swipe layout. The gesture moves
        // down 190 px and lifts at 300 px.
        rows.scrollTo(0, 0);
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
        waitFor("the refreshed rows", () -> find(rows, "01799999999") != null);
    }

    @Test
    public void failedPageDropsItsSpinnerAndPagesAgain() throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        history(list);
        RecyclerView rows = list[0];
        waitFor("the list to be laid out", () -> rows.getHeight() > 0);
        // With the server stopped, the next page request fails.
        server.stop();
        rows.scrollTo(0, rows.getChildAt(0).getHeight());
        // While a page is loading, the list shows exactly one ProgressBar. After the failure toast
        // it shows none, and scrolling up and down again shows one again, so paging has started
        // over.
        waitFor("the loading row", () -> spinners(rows) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("the failed page", () -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertEquals(0, spinners(rows));
        rows.scrollTo(0, 0);
        rows.scrollTo(0, rows.getChildAt(0).getHeight());
        waitFor("the loading row again", () -> spinners(rows) == 1);
    }

    /**
     * Counts every ProgressBar in the tree, the root included.
     */
    private static int spinners(View root) {
        int n = root instanceof android.widget.ProgressBar ? 1 : 0;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) n += spinners(((android.view.ViewGroup) root).getChildAt(i));
        }
        return n;
    }

    private static int count(View root, String pattern) {
        // String.matches needs the whole text to match, so a TextView counts only if its full text
        // fits the pattern.
        if (root instanceof android.widget.TextView) return ((android.widget.TextView) root).getText().toString().matches(pattern) ? 1 : 0;
        int n = 0;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) n += count(((android.view.ViewGroup) root).getChildAt(i), pattern);
        }
        return n;
    }

    @Test
    public void cancelledDateDialogKeepsTheFilters() throws Exception {
        HistoryFlexiActivity screen = history(new RecyclerView[1]);
        // The date filter starts a new History screen with a January 2020 range. On that screen
        // the date dialog is opened and cancelled, and then the list is refreshed.
        screen.findViewById(R.id.fab_by_date).performClick();
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.et_from_date)).setText("2020-01-01");
        ((EditText) dialog.findViewById(R.id.et_to_date)).setText("2020-01-31");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HistoryFlexiActivity old = start(HistoryFlexiActivity.class, shadowOf(screen).getNextStartedActivity());
        RecyclerView rows = old.findViewById(R.id.recycler_view_history);
        old.findViewById(R.id.fab_by_date).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        old.onRefresh();
        // The wait ends as soon as any seeded number shows, or after 2 seconds. No seeded row may
        // appear, so the refresh must still use the January 2020 range after the cancel.
        long until = System.currentTimeMillis() + 2000;
        waitFor("the refreshed list", () -> System.currentTimeMillis() > until || count(rows, "01710000\\d+") > 0);
        assertEquals(0, count(rows, "01710000\\d+"));
    }

    @Test
    public void numberAndDateFilters() throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        HistoryFlexiActivity screen = history(list);
        com.github.clans.fab.FloatingActionMenu menu = screen.findViewById(R.id.menu_action_history);
        // Clicking the menu icon opens the floating menu, which makes the filter buttons visible.
        menu.getMenuIconView().performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_by_number).getVisibility());
        screen.findViewById(R.id.fab_by_number).performClick();
        AlertDialog dialog = latestAlert();
        EditText number = dialog.findViewById(R.id.et_number);
        number.setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "12" is refused with a field error; the dialog starts nothing.
        assertEquals("Minimum 3 digit", number.getError());
        // "00034" passes as KEY_number. The filtered list shows 01710000034, which contains it,
        // but not 01710000033, which does not.
        number.setText("00034");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent filtered = shadowOf(screen).getNextStartedActivity();
        assertEquals("00034", filtered.getStringExtra("KEY_number"));
        HistoryFlexiActivity byNumber = start(HistoryFlexiActivity.class, filtered);
        RecyclerView rows = byNumber.findViewById(R.id.recycler_view_history);
        waitFor("the filtered rows", () -> find(rows, "01710000034") != null);
        assertNull(find(rows, "01710000033"));

        screen.findViewById(R.id.fab_by_date).performClick();
        // The date dialog is confirmed without editing its fields. The new screen gets today as
        // KEY_from and "0" as KEY_number, and today's list holds the seeded rows.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent byDate = shadowOf(screen).getNextStartedActivity();
        // Formatted with the default time zone, so it matches the date the screen fills in on the
        // same device.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, byDate.getStringExtra("KEY_from"));
        assertEquals("0", byDate.getStringExtra("KEY_number"));
        RecyclerView dated = start(HistoryFlexiActivity.class, byDate).findViewById(R.id.recycler_view_history);
        waitFor("the rows of today", () -> find(dated, "01710000034") != null);
        assertTrue(find(dated, "Flexiload") != null);
    }
}
