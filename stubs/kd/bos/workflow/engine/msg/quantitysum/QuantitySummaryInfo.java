// Stand-in for the host platform's QuantitySummaryInfo: one count of a user's unread messages or tasks.
package kd.bos.workflow.engine.msg.quantitysum;

public class QuantitySummaryInfo {
    private final String dataType;
    private final String billType;
    private final int quantitysum;

    // dataType: "msg" or a task kind; billType: the message type number (null for tasks).
    public QuantitySummaryInfo(String dataType, String billType, int quantitysum) {
        this.dataType = dataType;
        this.billType = billType;
        this.quantitysum = quantitysum;
    }

    public String getDataType() {
        return dataType;
    }

    String getBillType() {
        return billType;
    }

    public int getQuantitysum() {
        return quantitysum;
    }

    @Override
    public String toString() {
        return dataType + (billType == null ? "" : "/" + billType) + "=" + quantitysum;
    }
}
