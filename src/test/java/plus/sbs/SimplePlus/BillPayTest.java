/*
 * Opens Bill Pay from the home list and drives NewRequestBillPayActivity. The first test fills a
 * provider and the fields and expects a confirm dialog, then a PIN dialog, then a return to home
 * with a toast. The second test submits with gaps and checks which message or field error comes
 * first.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BillPayTest extends AppTestBase {

    private NewRequestBillPayActivity billPay() throws Exception {
        NewRequestBillPayActivity screen = open(home(), "Bill Pay", NewRequestBillPayActivity.class);
        Spinner providers = screen.findViewById(R.id.spinnerProvider);
        waitFor("the providers", () -> providers.getAdapter() != null);
        // Three providers. Submitting with index 0 selected is refused with "Please Select
        // Provider.", and index 2 is shown as "Water (WASA)".
        assertEquals(3, providers.getAdapter().getCount());
        return screen;
    }

    @Test
    public void billIsPaidAfterConfirmAndPin() throws Exception {
        NewRequestBillPayActivity screen = billPay();
        ((Spinner) screen.findViewById(R.id.spinnerProvider)).setSelection(2);
        // Flushes the looper so the spinner's selection listener runs before the fields are read.
        waitFor("the selection", () -> true);
        type(screen, R.id.input_acc_no, "88001234");
        type(screen, R.id.input_acc_name, "Rahim");
        type(screen, R.id.input_area_name, "Mirpur");
        type(screen, R.id.input_amount, "500");
        // The click handler is called directly with a null view, as the layout's button would call
        // it.
        screen.submitBillPay(null);
        Dialog confirm = latestDialog();
        assertEquals("Water (WASA)", text(confirm.getWindow().getDecorView(), R.id.text_provider));
        assertEquals("88001234", text(confirm.getWindow().getDecorView(), R.id.text_acc_number));
        click(confirm, R.id.btn_confirm);
        // Confirming the bill opens the shared PIN dialog; the request is sent only after the PIN
        // is confirmed.
        confirmPin("1234");
        Intent home = waitForStarted(screen);
        assertEquals(SecondActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Bill payment of 500.00 submitted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerAndFieldsAreChecked() throws Exception {
        NewRequestBillPayActivity screen = billPay();
        screen.submitBillPay(null);
        assertEquals("Please Select Provider.", ShadowToast.getTextOfLatestToast());
        ((Spinner) screen.findViewById(R.id.spinnerProvider)).setSelection(1);
        waitFor("the selection", () -> true);
        screen.submitBillPay(null);
        // The account number is checked before the area: with the provider chosen, the first
        // submit flags the account number, and once it and the name are filled the area is
        // flagged.
        assertEquals("Enter Account Number/ID", errorOf(screen, R.id.input_layout_acc_no));
        type(screen, R.id.input_acc_no, "88001234");
        type(screen, R.id.input_acc_name, "Rahim");
        screen.submitBillPay(null);
        assertEquals("Enter Area Name", errorOf(screen, R.id.input_layout_area_name));
    }
}
