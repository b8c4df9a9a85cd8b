// Stand-in for the host platform's MessageServiceUtil: config-center values, the unread-count service and to-do updates.
package kd.bos.workflow.engine.msg;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServiceImpl;

public class MessageServiceUtil {
    private static final Log logger = LogFactory.getLog(MessageServiceUtil.class);
    private static final MessageQuantitySummaryServcie QUANTITY_SUMMARY_SERVICE = new MessageQuantitySummaryServiceImpl();
    private static final List<Object> TODO_UPDATES = new CopyOnWriteArrayList<>();

    public static Object getConfigCenterProperty(String type, String key) {
        DataSet ds = DB.queryDataSet("bos.wf.MessageServiceUtil.getConfigCenterProperty", DBRoute.workflow,
                "select fvalue from t_wf_confcenter where ftype = ? and fkey = ?;", new Object[]{type, key});
        try {
            Iterator<Row> rows = ds.iterator();
            return rows.hasNext() ? rows.next().getString("fvalue") : null;
        } finally {
            ds.close();
        }
    }

    public static MessageQuantitySummaryServcie getMessageQuantitySummaryService() {
        return QUANTITY_SUMMARY_SERVICE;
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
        logger.info("updateToDoMsgContent for task message " + taskMsg);
        TODO_UPDATES.add(taskMsg);
    }

    public static void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
        logger.info("updateToDoMsgContent for message " + messageInfo.getId());
        TODO_UPDATES.add(messageInfo);
    }

    // The to-do updates handed to the (absent) to-do channel, oldest first.
    public static List<Object> toDoUpdates() {
        return Collections.unmodifiableList(TODO_UPDATES);
    }
}
