// Stand-in for the host platform's TaskService: the workflow engine's task operations used by the message center.
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;

public interface TaskService {

    Map<String, Object> createTask(TaskEntityInfo taskEntityInfo);

    String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion, Boolean checkParticipant,
            Map<String, Object> variables);

    Map<String, String> adminTransferTasks(String taskIds, String userIds, ILocaleString opinion, boolean keepParticipants);

    Map<String, Object> batchDeleteTasks(List<Long> taskIds);

    Map<String, Object> getMessageCenterDatas(String type, MessageCenterParams params);

    Long getMessageCenterDataCount(String type, MessageCenterParams params);
}
