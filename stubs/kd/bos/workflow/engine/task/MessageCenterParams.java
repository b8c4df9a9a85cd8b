// Stand-in for the host platform's MessageCenterParams: paging, fields, order and filter scheme of a message-center query.
package kd.bos.workflow.engine.task;

import java.util.List;
import java.util.Map;

public class MessageCenterParams {

    private Long userId;
    private int start;
    private int limit;
    private List<String> listFields;
    private Map<String, String> orderByFields;
    private String scheme;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<String> getListFields() {
        return listFields;
    }

    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    public Map<String, String> getOrderByFields() {
        return orderByFields;
    }

    public void setOrderByFields(Map<String, String> orderByFields) {
        this.orderByFields = orderByFields;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
