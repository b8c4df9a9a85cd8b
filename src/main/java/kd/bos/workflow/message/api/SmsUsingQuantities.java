/*
 * Holds three SMS counts, total, failed and successful, set through the constructor and read
 * through getters; total and success also have setters.
 */
package kd.bos.workflow.message.api;

public class SmsUsingQuantities {

    private Long totalSum;
    private Long failSum;
    private Long successSum;

    public SmsUsingQuantities(Long totalSum, Long failSum, Long successSum) {
        this.totalSum = totalSum;
        this.failSum = failSum;
        this.successSum = successSum;
    }

    public Long getTotalSum() {
        return totalSum;
    }

    public Long getFailSum() {
        return failSum;
    }

    public Long getSuccessSum() {
        return successSum;
    }

    public void setTotalSum(Long totalSum) {
        this.totalSum = totalSum;
    }

    public void setSuccessSum(Long successSum) {
        this.successSum = successSum;
    }
}
