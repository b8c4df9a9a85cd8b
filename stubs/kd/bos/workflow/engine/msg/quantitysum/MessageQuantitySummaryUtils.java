// Stand-in for the host platform's MessageQuantitySummaryUtils: works out how a change moves the unread counts.
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageQuantitySummaryUtils {
    private static final Log logger = LogFactory.getLog(MessageQuantitySummaryUtils.class);

    // Returns the unread-count changes per message type that setting the receivers to state (or deleting them) makes.
    public static List<QuantitySummaryInfo> updateMessageQuantitySummary(DynamicObject[] receivers, String state, String operation) {
        Map<Long, Integer> deltas = new HashMap<>();
        for (DynamicObject receiver : receivers) {
            String readState = receiver.getString("readstate");
            int delta = 0;
            if ("unread".equals(readState) && !"unread".equals(state)) {
                delta = -1;
            } else if ("unread".equals(state) && !"unread".equals(readState)) {
                delta = 1;
            }
            if (delta != 0) {
                deltas.merge(receiver.getLong("type"), delta, Integer::sum);
            }
        }
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        if (!deltas.isEmpty()) {
            Map<Long, String> typeNumbers = typeNumbers();
            deltas.forEach((type, delta) -> infos.add(new QuantitySummaryInfo("msg", typeNumbers.get(type), delta)));
        }
        logger.info(String.format("updateMessageQuantitySummary %s: %s", operation, infos));
        return infos;
    }

    public static void updateMessageQuantitySummary(MessageInfo messageInfo, List<Long> userIds) {
        logger.info(String.format("updateMessageQuantitySummary message[%s] type[%s] +1 unread for %s",
                messageInfo.getId(), messageInfo.getType(), userIds));
    }

    private static Map<Long, String> typeNumbers() {
        Map<Long, String> numbers = new HashMap<>();
        DataSet ds = DB.queryDataSet("bos.wf.MessageQuantitySummaryUtils.typeNumbers", DBRoute.workflow,
                "select fid, fnumber from t_msg_type;", new Object[0]);
        try {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                numbers.put(row.getLong("fid"), row.getString("fnumber"));
            }
        } finally {
            ds.close();
        }
        return numbers;
    }
}
