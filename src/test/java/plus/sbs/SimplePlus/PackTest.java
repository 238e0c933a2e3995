/*
 * Drives NewRequestForPackActivity2 from the entry "Internet Pack > GrameenPhone", which has no
 * country part. Tapping a pack cell opens a number dialog, and confirming it shows a priced
 * confirm dialog whose confirm returns home with a toast. After a cancelled confirm, a number with
 * another prefix is refused.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PackTest extends AppTestBase {

    private NewRequestForPackActivity2 screen;

    private RecyclerView packs() throws Exception {
        screen = open(home(), "Internet Pack > GrameenPhone", NewRequestForPackActivity2.class);
        RecyclerView grid = screen.findViewById(R.id.recycler_view_amount_pack);
        // The grid counts as loaded once the "3GB 30 days" cell is present.
        waitFor("the packs", () -> find(grid, "3GB 30 days") != null);
        return grid;
    }

    private static AlertDialog askFor(RecyclerView grid, String pack, String number) {
        tapCell(grid, pack);
        AlertDialog dialog = latestAlert();
        ((android.widget.EditText) dialog.findViewById(R.id.et_number)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void tappedPackIsPricedConfirmedAndSent() throws Exception {
        AlertDialog number = askFor(packs(), "3GB 30 days", "01712345678");
        // The number dialog names the operator and the pack's amount, 99. The confirm dialog's
        // cost for it is 96.03.
        assertEquals("GrameenPhone > Amount: 99", text(number.getWindow().getDecorView(), R.id.opt_name));
        Dialog confirm = latestDialog();
        assertEquals("96.03", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        click(confirm, R.id.btn_confirm);
        Intent home = waitForStarted(screen);
        assertEquals(SecondActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Request submitted to 01712345678.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numberOfNoPrefixAfterACancelledConfirmIsRefused() throws Exception {
        RecyclerView grid = packs();
        askFor(grid, "1GB 7 days", "01712345678");
        click(latestDialog(), R.id.btn_cancel);
        // After the first confirm was cancelled, an 015 number for the same pack gets "Rate Not
        // Available." instead of a confirm dialog.
        askFor(grid, "1GB 7 days", "01512345678");
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
    }
}
