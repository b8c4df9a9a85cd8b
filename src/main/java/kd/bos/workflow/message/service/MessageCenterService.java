/*
 * Declares the message center's operations over messages and tasks. These cover paging and
 * counting messages by type and read state with extra filter conditions, and reading and setting
 * read state per message and user. They also cover deleting and sending messages, and feeding the
 * navigation tree, portal cards and task counts. sendMessage returns the new message's id, which
 * the other methods take to address that message.
 */
package kd.bos.workflow.message.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

public interface MessageCenterService {

    DynamicObjectCollection getMessageDataByType(int start, int limit, String userId, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby);

    long getMessageDataCountByType(String userId, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql);

    long getUnReadMessageCount(String userId);

    List<Map<String, Object>> getUnReadMessage(String uid, int top);

    /**
     * Marks one message read for the listed users, unlike the overload below that takes only
     * message ids.
     */
    void setMsgReadState(Long msgId, List<Long> userIds);

    void setMsgReadState(List<Object> msgIds);

    void setReadState(List<Object> msgIds, String state, Object userId);

    DynamicObject getMessageTypeById(Object pk);

    void deleteMessage(List<Long> messageIds, Long userId);

    Map<String, Object> deleteMessage(List<Object> msgIds);

    long sendMessage(MessageInfo messageInfo);

    List<NavigationTreeNode> getMsgNavigationNodes(String userId);

    List<Map<String, Object>> getMsgCenterCardOptions(String userId);

    List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer top);

    Long getTaskCountByType(String userId, String dataType);

    TaskService getTaskService();

    void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay);

    Map<String, Object> getMessageById(List<Long> messageIds);
}
