/*
 * Checks the dealer's rates table, a header plus one row per seeded rate labelled by service and
 * type, and that syncing toasts success and returns to sign-in.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

public class RateTest extends AppTestBase {

    /**
     * The casts assume each row is a TableRow whose cells are TextViews.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void ratesShowBillTitlesAndSuffixesThenSyncSignsOut() throws Exception {
        RateActivity screen = open(home(), "My Rates", RateActivity.class);
        TableLayout table = screen.findViewById(R.id.table_ac_data);
        // The rows arrive after a server call, so the test waits until there is more than the
        // header row.
        waitFor("the table", () -> table.getChildCount() > 1);
        // seed() builds 35 rate rows, and every one falls within the dealer's services.
        assertEquals(1 + 35, table.getChildCount());
        assertEquals("Service Name", cell(table, 0, 0));
        assertEquals("Flexiload", cell(table, 1, 0));
        // 017 is the prefix of the first seeded rate row.
        assertEquals("017", cell(table, 1, 1));
        assertNotNull(find(table, "Electricity (DESCO)"));
        assertNotNull(find(table, "Mobile Recharge postpaid"));
        assertNotNull(find(table, "Mobile Banking cashout"));
        assertNotNull(find(table, "Wallet Transfer mCash"));

        shadowOf(screen).clickMenuItem(R.id.action_sync);
        Intent signIn = waitForStarted(screen);
        assertEquals(FakeActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("Successfully Sync Your Rate. ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
