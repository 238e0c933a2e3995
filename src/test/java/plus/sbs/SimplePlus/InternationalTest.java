package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InternationalTest extends AppTestBase {

    @Test
    public void customAmountIsPricedByOperatorAndSent() throws Exception {
        NewRequestInterFlActivity3 screen = open(home(), "International Top-up > India > Airtel", NewRequestInterFlActivity3.class);
        RecyclerView grid = screen.findViewById(R.id.recycler_view_amount);
        waitFor("the amounts", () -> find(grid, "Custom") != null);
        tapCell(grid, "200");
        AlertDialog preset = latestAlert();
        assertFalse(preset.findViewById(R.id.input_amount).isEnabled());
        preset.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tapCell(grid, "Custom");
        AlertDialog dialog = latestAlert();
        EditText number = dialog.findViewById(R.id.input_number);
        number.setText("91981");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Minimum 9 digit", errorOf(dialog.getWindow().getDecorView(), R.id.input_layout_number));
        number.setText("919812345678");
        assertNull(errorOf(dialog.getWindow().getDecorView(), R.id.input_layout_number));
        ((EditText) dialog.findViewById(R.id.input_amount)).setText("6000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.input_amount)).setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog confirm = latestDialog();
        assertEquals("297.0", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        click(confirm, R.id.btn_confirm);
        waitForStarted(screen);
        Cursor numbers = new DatabaseHelper(RuntimeEnvironment.getApplication()).getNumbers();
        numbers.moveToLast();
        assertEquals("919812345678", numbers.getString(0));
    }

    @Test
    public void withoutPresetAmountsTheDialogOpensAtOnce() throws Exception {
        open(home(), "International Top-up > Nepal > Ncell", NewRequestInterFlActivity3.class);
        waitFor("the number dialog", () -> latestAlert() != null && latestAlert().isShowing());
        assertTrue(latestAlert().findViewById(R.id.input_amount).isEnabled());
    }
}
