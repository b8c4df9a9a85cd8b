// Stand-in for the host platform's task service: keeps the created tasks in memory and answers from them.
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class TaskServiceImpl implements TaskService {

    private static final Log logger = LogFactory.getLog(TaskServiceImpl.class);

    private static final String BUNDLE = "bos-wf-message";
    private static final String ACTIVE = "active";
    private static final String COMPLETED = "completed";
    private static final String TRANSFER = "transfer";
    private static final String DELEGATE = "delegate";

    private final Map<Long, Task> tasks = new LinkedHashMap<>();

    @Override
    public synchronized Map<String, Object> createTask(TaskEntityInfo taskEntityInfo) {
        Task task = new Task();
        task.id = DBServiceHelper.genGlobalLongId();
        task.name = taskEntityInfo.getName();
        task.subject = taskEntityInfo.getSubject();
        task.category = taskEntityInfo.getCategory();
        task.starterId = taskEntityInfo.getStarterId();
        task.entityNumber = taskEntityInfo.getEntityNumber();
        task.businessKey = taskEntityInfo.getBusinessKey();
        task.billNo = taskEntityInfo.getBillNo();
        for (ParticipantInfo participant : taskEntityInfo.getParticipantInfos()) {
            if (participant.getUserId() != null && !task.participants.contains(participant.getUserId())) {
                task.participants.add(participant.getUserId());
            }
        }
        task.state = ACTIVE;
        task.createDate = new Date();
        tasks.put(task.id, task);
        logger.info(String.format("task [%s] created for participants %s", task.id, task.participants));
        return CustomTaskUtils.getResult(Boolean.TRUE,
                ResManager.loadKDString("任务创建成功。", "TaskServiceImpl_1", BUNDLE), task.id);
    }

    @Override
    public synchronized String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion,
            Boolean checkParticipant, Map<String, Object> variables) {
        Object terminal = variables == null ? null : variables.get("terminal");
        List<Long> success = new ArrayList<>();
        Map<String, String> fail = new LinkedHashMap<>();
        for (Long taskId : taskIds) {
            Task task = tasks.get(taskId);
            if (task == null) {
                fail.put(String.valueOf(taskId), String.format(
                        ResManager.loadKDString("任务[%s]不存在。", "TaskServiceImpl_2", BUNDLE), taskId));
            } else if (COMPLETED.equals(task.state)) {
                fail.put(String.valueOf(taskId), String.format(
                        ResManager.loadKDString("任务[%s]已处理。", "TaskServiceImpl_3", BUNDLE), taskId));
            } else if (Boolean.TRUE.equals(checkParticipant) && !task.participants.contains(userId)) {
                fail.put(String.valueOf(taskId), String.format(
                        ResManager.loadKDString("用户[%s]不是任务[%s]的参与人。", "TaskServiceImpl_4", BUNDLE), userId, taskId));
            } else {
                task.state = COMPLETED;
                task.handlerId = userId;
                task.opinion = opinion;
                task.terminalWay = terminal == null ? null : String.valueOf(terminal);
                task.endTime = new Date();
                success.add(taskId);
            }
        }
        logger.info(String.format("tasks completed by [%s]: %s, failed: %s", userId, success, fail));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("fail", fail);
        return SerializationUtils.toJsonString(result);
    }

    @Override
    public synchronized Map<String, String> adminTransferTasks(String taskIds, String userIds, ILocaleString opinion,
            boolean keepParticipants) {
        List<Long> newParticipants = parseIds(userIds);
        StringBuilder details = new StringBuilder();
        for (Long taskId : parseIds(taskIds)) {
            Task task = tasks.get(taskId);
            if (task == null) {
                details.append(String.format(
                        ResManager.loadKDString("任务[%s]不存在。", "TaskServiceImpl_2", BUNDLE), taskId));
            } else if (COMPLETED.equals(task.state)) {
                details.append(String.format(
                        ResManager.loadKDString("任务[%s]已处理。", "TaskServiceImpl_3", BUNDLE), taskId));
            } else {
                if (!keepParticipants) {
                    task.participants.clear();
                }
                for (Long userId : newParticipants) {
                    if (!task.participants.contains(userId)) {
                        task.participants.add(userId);
                    }
                }
                task.assignWay = TRANSFER;
                task.transferorId = RequestContext.get().getCurrUserId();
                logger.info(String.format("task [%s] transferred to %s (%s)", taskId, task.participants,
                        opinion == null ? null : opinion.getLocaleValue()));
            }
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("details", details.toString());
        return result;
    }

    @Override
    public synchronized Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
        List<Long> deleted = new ArrayList<>();
        List<Long> notFound = new ArrayList<>();
        for (Long taskId : taskIds) {
            if (tasks.remove(taskId) != null) {
                deleted.add(taskId);
            } else {
                notFound.add(taskId);
            }
        }
        logger.info(String.format("tasks deleted: %s, not found: %s", deleted, notFound));
        if (notFound.isEmpty()) {
            return CustomTaskUtils.getResult(Boolean.TRUE,
                    ResManager.loadKDString("任务删除成功。", "TaskServiceImpl_5", BUNDLE), deleted);
        }
        return CustomTaskUtils.getResult(Boolean.FALSE, String.format(
                ResManager.loadKDString("任务%s不存在。", "TaskServiceImpl_6", BUNDLE), notFound), deleted);
    }

    @Override
    public synchronized Map<String, Object> getMessageCenterDatas(String type, MessageCenterParams params) {
        List<Map<String, Object>> rows = selectRows(type, params);
        int size = rows.size();
        int from = Math.min(Math.max(params.getStart(), 0), size);
        int to = params.getLimit() > 0 ? Math.min(from + params.getLimit(), size) : size;
        List<Map<String, Object>> data = new ArrayList<>();
        List<String> fields = params.getListFields();
        for (Map<String, Object> row : rows.subList(from, to)) {
            if (fields == null || fields.isEmpty()) {
                data.add(row);
            } else {
                Map<String, Object> picked = new LinkedHashMap<>();
                for (String field : fields) {
                    picked.put(field, row.get(field));
                }
                data.add(picked);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // same shape as the message lists of MessageCenterServiceImpl: "data" is null when nothing matches
        result.put("data", data.isEmpty() ? null : data);
        result.put("count", (long) size);
        return result;
    }

    @Override
    public synchronized Long getMessageCenterDataCount(String type, MessageCenterParams params) {
        return (long) selectRows(type, params).size();
    }

    private List<Map<String, Object>> selectRows(String type, MessageCenterParams params) {
        Long userId = params.getUserId() != null ? params.getUserId() : RequestContext.get().getCurrUserId();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (matches(task, type, userId)) {
                rows.add(task.toRow());
            }
        }
        Collections.reverse(rows);
        Map<String, String> orderBy = params.getOrderByFields();
        if (orderBy != null) {
            List<Map.Entry<String, String>> entries = new ArrayList<>(orderBy.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<String, String> entry : entries) {
                Comparator<Map<String, Object>> comparator = (a, b) -> compareValues(a.get(entry.getKey()), b.get(entry.getKey()));
                rows.sort("desc".equalsIgnoreCase(entry.getValue()) ? comparator.reversed() : comparator);
            }
        }
        return rows;
    }

    private static boolean matches(Task task, String type, Long userId) {
        boolean active = ACTIVE.equals(task.state);
        boolean participant = task.participants.contains(userId);
        boolean handler = userId.equals(task.handlerId);
        switch (type) {
            case "toHandle":
                return active && participant;
            case "handled":
                return !active && handler;
            case "toApply":
                return active && userId.equals(task.starterId);
            case "applyed":
                return !active && userId.equals(task.starterId);
            case "transferToHandle":
                return active && participant && TRANSFER.equals(task.assignWay);
            case "transferHandled":
                return !active && handler && TRANSFER.equals(task.assignWay);
            case "delegateToHandle":
                return active && participant && DELEGATE.equals(task.assignWay);
            case "delegateHandled":
                return !active && handler && DELEGATE.equals(task.assignWay);
            default:
                return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<Long> parseIds(String ids) {
        List<Long> result = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                result.add(Long.valueOf(id.trim()));
            }
        }
        return result;
    }

    private static class Task {
        Long id;
        ILocaleString name;
        ILocaleString subject;
        String category;
        Long starterId;
        String entityNumber;
        String businessKey;
        String billNo;
        final List<Long> participants = new ArrayList<>();
        String state;
        Long handlerId;
        ILocaleString opinion;
        String terminalWay;
        String assignWay;
        Long transferorId;
        Date createDate;
        Date endTime;

        Map<String, Object> toRow() {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            row.put("name", name == null ? null : name.getLocaleValue());
            row.put("activityname", name == null ? null : name.getLocaleValue());
            row.put("subject", subject == null ? null : subject.getLocaleValue());
            row.put("category", category);
            row.put("starterid", starterId);
            row.put("entitynumber", entityNumber);
            row.put("businesskey", businessKey);
            row.put("billno", billNo);
            row.put("participants", new ArrayList<>(participants));
            row.put("state", state);
            row.put("handlerid", handlerId);
            row.put("opinion", opinion == null ? null : opinion.getLocaleValue());
            row.put("terminalway", terminalWay);
            row.put("assignway", assignWay);
            row.put("transferor", transferorId);
            row.put("createdate", createDate);
            row.put("endtime", endTime);
            return row;
        }
    }
}
