/*
 * Holds one history entry as the server sent it, mostly as text, with the service id and status as
 * ints; every field is final and set once by the constructor.
 */
package plus.sbs.SimplePlus;

/** One row of the recharge history. */
public class HistoryItem {
    private final String sender;
    private final String receiver;
    private final String amount;
    private final String cost;
    private final String balance;
    private final String transactionId;
    private final String time;
    private final String serviceName;
    private final String type;
    private final String lastUpdate;
    private final String ip;
    private final int serviceId;
    private final int status;
    private final String requestTime;

    /**
     * Eleven String parameters come before the two ints and one follows them, so two text
     * arguments passed in swapped order still compile and only show up as wrong text in the list.
     */
    public HistoryItem(String sender, String receiver, String amount, String cost, String balance, String transactionId, String time, String serviceName, String type, String lastUpdate, String ip, int serviceId, int status, String requestTime) {
        this.sender = sender;
        this.receiver = receiver;
        this.amount = amount;
        this.cost = cost;
        this.balance = balance;
        this.transactionId = transactionId;
        this.time = time;
        this.serviceName = serviceName;
        this.type = type;
        this.lastUpdate = lastUpdate;
        this.ip = ip;
        this.serviceId = serviceId;
        this.status = status;
        this.requestTime = requestTime;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getAmount() {
        return amount;
    }

    public String getCost() {
        return cost;
    }

    public String getBalance() {
        return balance;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTime() {
        return time;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getType() {
        return type;
    }

    /**
     * An int, not text; HistoryAdapter joins it after "Status: " as its number.
     */
    public int getStatus() {
        return status;
    }
}
