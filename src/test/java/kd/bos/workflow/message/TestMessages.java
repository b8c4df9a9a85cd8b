/*
 * Static helpers the tests share. loginAs sets the request user that forms and services act as.
 * message builds a MessageInfo from sender 1 with content derived from the title. send stores it
 * through a new MessageCenterServiceImpl and returns the new id.
 */
package kd.bos.workflow.message;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/** What the tests share: the logged-in user and messages sent through the service as another app sends them. */
public final class TestMessages {

    private TestMessages() {
    }

    public static void loginAs(long userId) {
        RequestContext.get().setUserId(String.valueOf(userId));
    }

    public static MessageInfo message(String title, String type, String notifyType, Long... userIds) {
        MessageInfo info = new MessageInfo();
        info.setTitle(title);
        info.setContent(title + " content");
        info.setType(type);
        info.setNotifyType(notifyType);
        info.setSenderId(1L);
        // Arrays.asList wraps the varargs array, so the receiver list has a fixed size.
        info.setUserIds(Arrays.asList(userIds));
        return info;
    }

    public static long send(MessageInfo info) {
        return new MessageCenterServiceImpl().sendMessage(info);
    }
}
