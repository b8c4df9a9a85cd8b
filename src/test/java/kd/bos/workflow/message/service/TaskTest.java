/*
 * Drives the task side of the message-center service: creating tasks; listing and counting
 * to-handle, handled, applied-for and transferred tasks; completing, reassigning and deleting
 * them; and the input checks each method makes. task builds a valid task for a given starter and
 * participants. params builds query parameters for one user with the wanted list fields. ids pulls
 * the id column out of a result map. The last test shows getTaskService throwing when workflow is
 * switched off by a system property.
 */
package kd.bos.workflow.message.service;

import static kd.bos.workflow.message.TestMessages.loginAs;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class TaskTest {
    MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    /**
     * Fills every field that createTask checks. With no users the participant list is empty, which
     * createTask rejects.
     */
    static TaskEntityInfo task(String name, long starter, Long... users) {
        TaskEntityInfo t = new TaskEntityInfo();
        t.setName(new LocaleString(name));
        t.setSubject(new LocaleString(name + " subject"));
        t.setCategory("approve");
        t.setStarterId(starter);
        t.setEntityNumber("bill_demo");
        t.setBusinessKey("1001");
        t.setBillNo("NO-1001");
        List<ParticipantInfo> participants = new ArrayList<>();
        for (Long u : users) participants.add(new ParticipantInfo(u));
        t.setParticipantInfos(participants);
        return t;
    }

    static MessageCenterParams params(long userId, String... fields) {
        MessageCenterParams p = new MessageCenterParams();
        p.setUserId(userId);
        p.setListFields(Arrays.asList(fields));
        return p;
    }

    static List<Object> ids(Map<String, Object> list) {
        List<Object> ids = new ArrayList<>();
        // A missing data entry gives an empty list rather than an error.
        if (list.get("data") != null) for (Object row : (List<?>) list.get("data")) ids.add(((Map<?, ?>) row).get("id"));
        return ids;
    }

    @Test
    void tasksAreCreatedListedCompletedTransferredAndDeleted() {
        loginAs(300001L);
        // Two participants, started by 300009; the new task id comes back under data.
        Map<String, Object> created = service.createTask(task("Approve", 300009L, 300001L, 300002L));
        assertEquals(Boolean.TRUE, created.get("success"));
        Long first = (Long) created.get("data");
        Long second = (Long) service.createTask(task("Review", 300009L, 300001L)).get("data");

        Map<String, Object> toHandle = service.getToHandleTasks(params(300001L, "id", "name"));
        // Newest first, and each row holds only the requested list fields.
        assertEquals(List.of(second, first), ids(toHandle));
        assertEquals(Map.of("id", second, "name", "Review"), ((List<?>) toHandle.get("data")).get(0));
        assertEquals(2L, service.getToHandleTaskCount(params(300001L)));
        // The starter sees both tasks as processes it applied for.
        assertEquals(List.of(second, first), ids(service.getToApplyProcess(params(300009L, "id"))));
        assertEquals(1, service.getToHandleTasksMessage(300001L, 1).size());

        // Completes the first task with a null user and the opinion agree. data is a JSON string
        // that lists the completed ids under success.
        Map<String, Object> done = service.batchComplateTasks(List.of(first), null, new LocaleString("agree"), null);
        assertEquals(Boolean.TRUE, done.get("success"));
        assertTrue(((String) done.get("data")).contains("\"success\":[" + first + "]"), (String) done.get("data"));
        Map<?, ?> row = (Map<?, ?>) ((List<?>) service.getTaskService().getMessageCenterDatas("handled", params(300001L)).get("data")).get(0);
        // A completion through this call is recorded with terminal way api and the given opinion.
        assertEquals("api", row.get("terminalway"));
        assertEquals("agree", row.get("opinion"));
        assertEquals(List.of(first), ids(service.getHandledTasks(params(300001L, "id", "endtime"))));
        assertEquals(1L, service.getHandledTaskCount(params(300001L)));
        assertEquals(1L, service.getApplyedProcessCount(params(300009L)));
        assertEquals(List.of(first), ids(service.getApplyedProcess(params(300009L, "id"))));

        // Reassigning the second task to 300003 removes it from 300001's to-handle list. 300003
        // then sees it as a transfer, not a delegation.
        Map<String, Object> moved = service.updateTaskParticipant(second, List.of(300003L));
        assertEquals(Boolean.TRUE, moved.get("success"), (String) moved.get("description"));
        assertEquals(0L, service.getToHandleTaskCount(params(300001L)));
        assertEquals(List.of(second), ids(service.getTransferTasks("transferToHandle", params(300003L, "id", "transferor"))));
        assertEquals(1L, service.getTransferTaskCount("transferToHandle", params(300003L)));
        assertEquals(0L, service.getDelegateTaskCount("delegateToHandle", params(300003L)));

        // After deletion the new participant has nothing left to handle.
        assertEquals(Boolean.TRUE, service.batchDeleteTasks(List.of(second)).get("success"));
        assertEquals(0L, service.getToHandleTaskCount(params(300003L)));
    }

    @Test
    void createTaskChecksItsInput() {
        TaskEntityInfo noName = task("X", 300019L, 300011L);
        noName.setName(null);
        // The description echoes both name and subject, printing null for the missing one.
        assertEquals("taskEntityInfo name[null] or subject[X subject] is null", service.createTask(noName).get("description"));
        TaskEntityInfo noBill = task("X", 300019L, 300011L);
        // The empty bill number and the null starter both fail the second check, whose text lists
        // every value it checked.
        noBill.setBillNo("");
        noBill.setStarterId(null);
        assertEquals("taskEntityInfo category[approve] or starterId[null] or entityNumber[bill_demo] or businessKey[1001], billno[] is null",
                service.createTask(noBill).get("description"));
        // No users means no participants, which fails creation.
        Map<String, Object> nobody = service.createTask(task("X", 300019L));
        assertEquals(Boolean.FALSE, nobody.get("success"));
        assertEquals("taskEntityInfo participants is empty", nobody.get("description"));
        // The failed creations left nothing for the starter.
        assertEquals(0L, service.getToApplyProcessCount(params(300019L)));
    }

    @Test
    void taskOperationsCheckTheirInput() {
        Long id = (Long) service.createTask(task("Y", 300029L, 300021L)).get("data");
        // An empty id list is rejected, and so is a whitespace-only opinion, which counts as
        // empty.
        assertEquals("taskIds is empty", service.batchComplateTasks(List.of(), 300021L, new LocaleString("ok"), null).get("description"));
        assertEquals("task opinion is empty", service.batchComplateTasks(List.of(id), 300021L, new LocaleString(" "), null).get("description"));
        // A null task id or an empty participant list makes the reassignment fail.
        assertEquals(Boolean.FALSE, service.updateTaskParticipant(null, List.of(300022L)).get("success"));
        assertEquals(Boolean.FALSE, service.updateTaskParticipant(id, List.of()).get("success"));
        assertEquals("invoke api fail for taskIds is empty", service.batchDeleteTasks(List.of()).get("description"));
        // None of the rejected calls touched the task, which is still to handle.
        assertEquals(1L, service.getToHandleTaskCount(params(300021L)));

        service.batchComplateTasks(List.of(id), 300021L, new LocaleString("ok"), null);
        // Once the task is completed, reassigning it fails, and the description ends with the
        // detail that the task was already handled.
        Map<String, Object> late = service.updateTaskParticipant(id, List.of(300022L));
        assertEquals(Boolean.FALSE, late.get("success"));
        assertTrue(((String) late.get("description")).endsWith("details is 任务[" + id + "]已处理。"), (String) late.get("description"));
    }

    @Test
    void listFieldsAreCheckedFirst() {
        service.createTask(task("Z", 300039L, 300031L));
        // List fields are checked first, and the message names the unknown field.
        assertEquals("当前查询字段存在不是列表字段：bogus、", service.getToHandleTasks(params(300031L, "id", "bogus")).get("message"));
        // An unknown transfer type returns a message saying the query type does not exist.
        assertEquals("传入的查询类型不存在，请检查。", service.getTransferTasks("nope", params(300031L, "id")).get("message"));
        // Asking for handled tasks with no list fields returns the message that a required
        // parameter is empty.
        assertEquals("必传参数为空，请检查。", service.getHandledTasks(params(300031L)).get("message"));
        // The count with an unknown delegate type gives 0 rather than a message.
        assertEquals(0L, service.getDelegateTaskCount("nope", params(300031L)));
    }

    @Test
    void taskServiceFailsWhenWorkflowIsNotConfigured() {
        // A fresh service is built inside assertThrows with workflow switched off, and the
        // exception message starts with the engine-not-configured key.
        System.setProperty("mc.canRunWorkflow", "false");
        try {
            KDException e = assertThrows(KDException.class, () -> new MessageCenterServiceImpl().getTaskService());
            assertTrue(e.getMessage().startsWith("bos.wf.workflowEngineNotConfiguration"), e.getMessage());
        } finally {
            // Cleared in finally so other tests still run with workflow enabled.
            System.clearProperty("mc.canRunWorkflow");
        }
    }
}
