package plus.sbs.SimplePlus;

/** A preset amount of the international top-up grid. */
public class AmountItem {
    /**
     * Kept as text and shown exactly as given, with no number formatting.
     */
    private final String amount;

    public AmountItem(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
