/*
 * Builds the column definitions for the message center's task, process and message lists, its
 * menu, and the current user's saved filter schemes for a list. Each column is a two-element
 * array: a caption loaded through ResManager by resource key, and the data key. Task lists start
 * from a shared nine-column base. They add a handling time for handled tasks and a transferor or
 * delegator column depending on the task type. Process lists share a six-column base. The menu
 * holds eight fixed task entries followed by message types loaded from msg_type.
 */
package kd.bos.workflow.message.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The list fields ([name, key]) of the message center's task and message lists, its menu and the filter schemes of a list.
 */
public class DynamicFieldsService {

    /**
     * Bundle for every caption here; each caption has its own resource key, DynamicFieldsService_0
     * to _39, within it.
     */
    private static final String BUNDLE = "bos-wf-message";
    /**
     * Message type numbers that may get a menu entry; a msg_type row whose number is not listed,
     * or whose category is task, is left out.
     */
    private static final List<String> MESSAGE_TYPES = Arrays.asList("message", "activity", "alarm", "notice", "warning");

    /**
     * Returns a fresh instance on each call; the class keeps no fields, so instances are
     * interchangeable.
     */
    public static DynamicFieldsService create() {
        return new DynamicFieldsService();
    }

    /**
     * Pending tasks: the nine base columns plus one column for transfer or delegate; any other
     * taskType, null included, leaves the nine.
     */
    public List<String[]> getToHandleTaskListFields(String taskType) {
        List<String[]> fields = getTaskFields();
        addTaskTypeField(fields, taskType);
        return fields;
    }

    /**
     * Like the pending list but with endtime placed before the type column, so a transfer list
     * ends base, endtime, transferor.
     */
    public List<String[]> getHandleTaskListFields(String taskType) {
        List<String[]> fields = getTaskFields();
        fields.add(field("处理时间", "DynamicFieldsService_0", "endtime"));
        addTaskTypeField(fields, taskType);
        return fields;
    }

    /**
     * Running processes: the six process columns plus the current node name.
     */
    public List<String[]> getExecutionListFields() {
        List<String[]> fields = getProcessFields();
        fields.add(field("当前节点", "DynamicFieldsService_1", "activityname"));
        return fields;
    }

    /**
     * Finished processes: the six process columns plus the end time under the key endtime.
     */
    public List<String[]> getHistoricProcessInstanceListFields() {
        List<String[]> fields = getProcessFields();
        fields.add(field("结束时间", "DynamicFieldsService_2", "endtime"));
        return fields;
    }

    /**
     * Twelve columns in display order; the content column uses content_summary, and both sender
     * name and sender id are included.
     */
    public List<String[]> getMessageListFields() {
        List<String[]> fields = new ArrayList<>();
        fields.add(field("消息ID", "DynamicFieldsService_3", "id"));
        fields.add(field("标题", "DynamicFieldsService_4", "title"));
        fields.add(field("内容", "DynamicFieldsService_5", "content_summary"));
        fields.add(field("标签", "DynamicFieldsService_6", "tag"));
        fields.add(field("发送人", "DynamicFieldsService_7", "sendername"));
        fields.add(field("发送人ID", "DynamicFieldsService_8", "sender"));
        fields.add(field("消息类型", "DynamicFieldsService_9", "type"));
        fields.add(field("发送时间", "DynamicFieldsService_10", "createdate"));
        fields.add(field("阅读状态", "DynamicFieldsService_11", "readstate"));
        fields.add(field("业务对象", "DynamicFieldsService_12", "entitynumber"));
        fields.add(field("单据ID", "DynamicFieldsService_13", "bizdataid"));
        fields.add(field("链接", "DynamicFieldsService_14", "contenturl"));
        return fields;
    }

    /**
     * Eight task entries in fixed order, then one entry per qualifying message type in the order
     * load returns them. Pending entries share wf_task as their list form and handled entries
     * share wf_hitaskinst.
     */
    public List<Map<String, Object>> getTaskAndMessageMenu() {
        List<Map<String, Object>> menu = new ArrayList<>();
        menu.add(menuItem("toHandle", ResManager.loadKDString("待办任务", "DynamicFieldsService_15", BUNDLE), "task", "wf_task"));
        menu.add(menuItem("handled", ResManager.loadKDString("已办任务", "DynamicFieldsService_16", BUNDLE), "task", "wf_hitaskinst"));
        menu.add(menuItem("toApply", ResManager.loadKDString("在办申请", "DynamicFieldsService_17", BUNDLE), "task", "wf_execution_tc"));
        menu.add(menuItem("applyed", ResManager.loadKDString("已办申请", "DynamicFieldsService_18", BUNDLE), "task", "wf_hiprocinst"));
        menu.add(menuItem("transferToHandle", ResManager.loadKDString("转交待办", "DynamicFieldsService_19", BUNDLE), "task", "wf_task"));
        menu.add(menuItem("transferHandled", ResManager.loadKDString("转交已办", "DynamicFieldsService_20", BUNDLE), "task", "wf_hitaskinst"));
        menu.add(menuItem("delegateToHandle", ResManager.loadKDString("委托待办", "DynamicFieldsService_21", BUNDLE), "task", "wf_task"));
        menu.add(menuItem("delegateHandled", ResManager.loadKDString("委托已办", "DynamicFieldsService_22", BUNDLE), "task", "wf_hitaskinst"));
        // A null filter loads every msg_type row; category and number alone decide which become
        // entries.
        DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
        if (msgTypes != null) {
            for (DynamicObject msgType : msgTypes) {
                String number = msgType.getString("number");
                // only the message types that have a message list
                if (!"task".equals(msgType.getString("category")) && MESSAGE_TYPES.contains(number)) {
                    // The caption is the row's name in the current language rather than a bundle
                    // resource.
                    menu.add(menuItem(number, msgType.getLocaleString("name").getLocaleValue(), "message", "wf_msg_message"));
                }
            }
        }
        return menu;
    }

    /**
     * Both filters apply, so only schemes saved by the current request user for exactly this
     * formId come back; an unknown formId gives an empty list.
     */
    public List<Map<String, Object>> getListFilterScheme(String formId) {
        List<Map<String, Object>> schemes = new ArrayList<>();
        QFilter[] filters = new QFilter[]{new QFilter("formid", "=", formId),
                new QFilter("userid", "=", RequestContext.get().getCurrUserId())};
        for (DynamicObject scheme : QueryServiceHelper.query("bas_filterscheme", "id,name,formid", filters)) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", scheme.getString("id"));
            item.put("name", scheme.getString("name"));
            item.put("formId", scheme.getString("formid"));
            schemes.add(item);
        }
        return schemes;
    }

    /**
     * A new list on each call, so callers can append columns without touching other lists.
     */
    private List<String[]> getTaskFields() {
        List<String[]> fields = new ArrayList<>();
        fields.add(field("任务ID", "DynamicFieldsService_23", "id"));
        fields.add(field("任务名称", "DynamicFieldsService_24", "name"));
        fields.add(field("主题", "DynamicFieldsService_25", "subject"));
        fields.add(field("任务分类", "DynamicFieldsService_26", "category"));
        fields.add(field("发起人", "DynamicFieldsService_27", "starterid"));
        fields.add(field("业务对象", "DynamicFieldsService_28", "entitynumber"));
        fields.add(field("单据ID", "DynamicFieldsService_29", "businesskey"));
        fields.add(field("单据编号", "DynamicFieldsService_30", "billno"));
        fields.add(field("到达时间", "DynamicFieldsService_31", "createdate"));
        return fields;
    }

    /**
     * Exact, case-sensitive match; comparing from the literal side lets taskType be null.
     */
    private void addTaskTypeField(List<String[]> fields, String taskType) {
        if ("transfer".equals(taskType)) {
            fields.add(field("转交人", "DynamicFieldsService_32", "transferor"));
        } else if ("delegate".equals(taskType)) {
            fields.add(field("委托人", "DynamicFieldsService_33", "delegator"));
        }
    }

    private List<String[]> getProcessFields() {
        List<String[]> fields = new ArrayList<>();
        fields.add(field("流程实例ID", "DynamicFieldsService_34", "id"));
        fields.add(field("主题", "DynamicFieldsService_35", "subject"));
        fields.add(field("业务对象", "DynamicFieldsService_36", "entitynumber"));
        fields.add(field("单据ID", "DynamicFieldsService_37", "businesskey"));
        fields.add(field("单据编号", "DynamicFieldsService_38", "billno"));
        fields.add(field("发起时间", "DynamicFieldsService_39", "createdate"));
        return fields;
    }

    /**
     * Index 0 is the caption and index 1 the data key, the order every list here follows.
     */
    private static String[] field(String name, String resourceKey, String key) {
        return new String[]{ResManager.loadKDString(name, resourceKey, BUNDLE), key};
    }

    /**
     * category is task or message; billFormId names the list form the entry opens.
     */
    private static Map<String, Object> menuItem(String id, String name, String category, String billFormId) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", id);
        item.put("name", name);
        item.put("category", category);
        item.put("billFormId", billFormId);
        return item;
    }
}
