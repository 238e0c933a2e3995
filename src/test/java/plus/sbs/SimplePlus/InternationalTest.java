/*
 * Drives NewRequestInterFlActivity3 through home entries built from operator rows. The amount grid
 * offers preset cells and a "Custom" cell. A preset locks the amount field, a custom amount is
 * checked against the number length and an upper limit, and the confirm dialog shows the cost.
 * Mobile recharge entries add a type choice and a check on the number's prefix. An operator with
 * no preset amounts opens the number dialog at once.
 */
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
    private NewRequestInterFlActivity3 screen;

    private RecyclerView amounts(String entry) throws Exception {
        screen = open(home(), entry, NewRequestInterFlActivity3.class);
        RecyclerView grid = screen.findViewById(R.id.recycler_view_amount);
        // The grid counts as loaded once its "Custom" cell is present.
        waitFor("the amounts", () -> find(grid, "Custom") != null);
        return grid;
    }

    @Test
    public void customAmountIsPricedByOperatorAndSent() throws Exception {
        RecyclerView grid = amounts("International Top-up > India > Airtel");
        tapCell(grid, "200");
        AlertDialog preset = latestAlert();
        // A preset cell fixes the amount, so its field is disabled; the dialog is then cancelled.
        assertFalse(preset.findViewById(R.id.input_amount).isEnabled());
        preset.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tapCell(grid, "Custom");
        AlertDialog dialog = latestAlert();
        EditText number = dialog.findViewById(R.id.input_number);
        number.setText("91981");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five digits give "Minimum 9 digit". Typing twelve digits clears the error without
        // another click, so it is cleared as the text changes.
        assertEquals("Minimum 9 digit", errorOf(dialog.getWindow().getDecorView(), R.id.input_layout_number));
        number.setText("919812345678");
        assertNull(errorOf(dialog.getWindow().getDecorView(), R.id.input_layout_number));
        ((EditText) dialog.findViewById(R.id.input_amount)).setText("6000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An amount of 6000 is refused, and the dialog stays open.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.input_amount)).setText("250");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog confirm = latestDialog();
        // A custom amount of 250 costs "297.0" for this operator.
        assertEquals("297.0", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        click(confirm, R.id.btn_confirm);
        waitForStarted(screen);
        // After the confirm, and with no PIN step, the number is stored locally: it is column 0 of
        // the last row that getNumbers returns.
        Cursor numbers = new DatabaseHelper(RuntimeEnvironment.getApplication()).getNumbers();
        numbers.moveToLast();
        assertEquals("919812345678", numbers.getString(0));
    }

    /**
     * Taps the 100 cell, checks that the third radio button is visible and picks it, types the
     * number and confirms.
     */
    private static void askFor(RecyclerView grid, String number) {
        tapCell(grid, "100");
        AlertDialog dialog = latestAlert();
        android.widget.RadioButton third = dialog.findViewById(R.id.radio3);
        assertTrue(third.getVisibility() == android.view.View.VISIBLE);
        third.setChecked(true);
        ((EditText) dialog.findViewById(R.id.input_number)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void mobileRechargeOfGrameenPhoneIsPricedByPrefix() throws Exception {
        RecyclerView grid = amounts("Mobile Recharge > Bangladesh > GrameenPhone");
        // An 017 number reaches the confirm dialog, which is cancelled. An 018 number is refused
        // with a toast, and an 013 number is priced.
        askFor(grid, "01712345678");
        click(latestDialog(), R.id.btn_cancel);
        askFor(grid, "01812345678");
        assertEquals("Rate Not Available.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        askFor(grid, "01312345678");
        Dialog confirm = latestDialog();
        assertEquals("Personal", text(confirm.getWindow().getDecorView(), R.id.text_type));
        // The 100 cell costs "97.5" as a Personal request on an 013 number.
        assertEquals("97.5", text(confirm.getWindow().getDecorView(), R.id.text_cost));
        click(confirm, R.id.btn_confirm);
        confirmPin("1234");
        waitForStarted(screen);
        assertEquals("Request submitted to 01312345678.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPresetAmountsTheDialogOpensAtOnce() throws Exception {
        // For this operator the grid has no presets, so the number dialog opens on its own with
        // the amount field enabled.
        open(home(), "International Top-up > Nepal > Ncell", NewRequestInterFlActivity3.class);
        waitFor("the number dialog", () -> latestAlert() != null && latestAlert().isShowing());
        assertTrue(latestAlert().findViewById(R.id.input_amount).isEnabled());
    }
}
