// Stand-in for the host platform's MessageBussinessPublishUtil: runs a business job at once instead of queueing it.
package kd.bos.message.utils.personalSetting;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * Runs the job in the caller's thread, unlike the platform's queued publish, so its exceptions
 * reach the caller.
 */
public class MessageBussinessPublishUtil {
    private static final Log logger = LogFactory.getLog(MessageBussinessPublishUtil.class);

    @SuppressWarnings("unchecked")
    public static void publishBizMessage(MessageBussinessInfo info) {
        logger.info("run business message job " + info.type);
        if (MessageBussinessInfo.Type.ASYNCSAVEMESSAGE.getNumber().equals(info.type)) {
            MessageOperateUtils.saveMessage((MessageInfo) info.data);
        } else if (MessageBussinessInfo.Type.ASYNCMOVERECEIVERWHENDELETEMSG.getNumber().equals(info.type)) {
            MessageOperateUtils.moveMessageReceiver((List<Long>) info.data, null, true);
        } else {
            throw new IllegalArgumentException("unknown business message job " + info.type);
        }
    }
}
