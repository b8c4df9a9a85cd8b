// Stand-in for the host platform's MessageCenterServiceHelper: hands a message to the message-center service.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo messageInfo) {
        MessageCenterService service = (MessageCenterService) ServiceFactory.getService("MessageCenterService");
        return service.sendMessage(messageInfo);
    }
}
