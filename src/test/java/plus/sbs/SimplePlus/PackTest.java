package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PackTest extends AppTestBase {

    @Test
    public void tappedPackIsPricedConfirmedAndSent() throws Exception {
        NewRequestForPackActivity2 screen = open(home(), "Internet Pack > GrameenPhone", NewRequestForPackActivity2.class);
        RecyclerView grid = screen.findViewById(R.id.recycler_view_amount_pack);
        waitFor("the packs", () -> find(grid, "3GB 30 days") != null);
        tapCell(grid, "3GB 30 days");
        AlertDialog number = latestAlert();
        assertEquals("GrameenPhone > Amount: 99", text(number.getWindow().getDecorView(), R.id.opt_name));
        ((android.widget.EditText) number.findViewById(R.id.et_number)).setText("01712345678");
        number.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog confirm = latestDialog();
        assertEquals("96.03", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        click(confirm, R.id.btn_confirm);
        Intent home = waitForStarted(screen);
        assertEquals(SecondActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Request submitted to 01712345678.", ShadowToast.getTextOfLatestToast());
    }
}
