/*
 * Drives NewRequestCardActivity from the home entry "Prepaid Card". Choosing an operator loads the
 * amounts spinner. A purchase goes through a PIN alert that stays open while the PIN is empty, and
 * then a card dialog with serial, PIN, operator and working print and send buttons. Send starts a
 * share chooser whose text carries the serial. The second test shows that no operator, or going
 * back to index 0, is refused.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;

public class CardTest extends AppTestBase {

    @Test
    public void cardIsBoughtShownAndSent() throws Exception {
        NewRequestCardActivity screen = open(home(), "Prepaid Card", NewRequestCardActivity.class);
        Spinner operators = screen.findViewById(R.id.spinnerOperator);
        Spinner amounts = screen.findViewById(R.id.spinnerAmount);
        waitFor("the operators", () -> operators.getAdapter() != null);
        // Index 1 picks a real operator, which fills the amounts adapter asynchronously; index 0
        // is the unchosen state.
        operators.setSelection(1);
        waitFor("the amounts", () -> amounts.getAdapter() != null);
        assertEquals("100", amounts.getAdapter().getItem(1));
        amounts.setSelection(1);
        waitFor("the selection", () -> true);
        screen.submitBuyCard(null);
        AlertDialog pinDialog = latestAlert();
        // With no PIN typed, the positive button leaves the dialog open instead of buying.
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(pinDialog.isShowing());
        ((android.widget.EditText) pinDialog.findViewById(R.id.et_pin)).setText("1234");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a new dialog, other than the PIN alert, that contains the serial view, since
        // the card arrives after a server reply.
        waitFor("the card", () -> latestDialog() != pinDialog && latestDialog().findViewById(R.id.text_serial) != null);
        Dialog card = latestDialog();
        String serial = text(card.getWindow().getDecorView(), R.id.text_serial);
        assertTrue(serial.matches("\\d{12}"));
        assertTrue(text(card.getWindow().getDecorView(), R.id.text_pin).matches("\\d{14}"));
        assertEquals("Grameenphone", text(card.getWindow().getDecorView(), R.id.text_operator));
        // A non-zero width shows that the buttons are laid out and visible in the card dialog.
        assertTrue(card.findViewById(R.id.btn_print).getWidth() > 0);
        assertTrue(card.findViewById(R.id.btn_send).getWidth() > 0);
        click(card, R.id.btn_send);
        // Send starts a chooser whose EXTRA_INTENT holds the share intent; its text contains the
        // serial.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Serial: " + serial));
    }

    @Test
    public void operatorMustBeChosenFirst() throws Exception {
        NewRequestCardActivity screen = open(home(), "Prepaid Card", NewRequestCardActivity.class);
        screen.submitBuyCard(null);
        assertEquals("Please Select Operator.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Spinner operators = screen.findViewById(R.id.spinnerOperator);
        waitFor("the operators", () -> operators.getAdapter() != null);
        operators.setSelection(1);
        waitFor("the amounts", () -> ((Spinner) screen.findViewById(R.id.spinnerAmount)).getAdapter() != null);
        // Going back to index 0 after the amounts have loaded must still be refused.
        operators.setSelection(0);
        waitFor("the selection", () -> true);
        // The toast is reset so the next assertion sees a new toast and not the one with the same
        // text from the first submit.
        org.robolectric.shadows.ShadowToast.reset();
        screen.submitBuyCard(null);
        assertEquals("Please Select Operator.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
