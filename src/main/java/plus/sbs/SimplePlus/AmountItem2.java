package plus.sbs.SimplePlus;

/** A pack of the pack grid: its amount and what it holds. */
public class AmountItem2 {
    /**
     * Both fields are plain text, shown as given in the pack cell.
     */
    private final String amount;
    private final String description;

    public AmountItem2(String amount, String description) {
        this.amount = amount;
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
