// Stand-in for the host platform's MessageQuantitySummaryServcie implementation: counts from the receiver table and the task engine.
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class MessageQuantitySummaryServiceImpl implements MessageQuantitySummaryServcie {
    private static final Log logger = LogFactory.getLog(MessageQuantitySummaryServiceImpl.class);
    // data type -> the task engine's query kind
    private static final String[][] TASK_KINDS = {
        {"tohandle", "toHandle"}, {"handled", "handled"}, {"toapply", "toApply"}, {"applyed", "applyed"}};

    @Override
    public List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType) {
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        boolean card = "mainPageCard".equalsIgnoreCase(dataType);
        if (card || "msg".equalsIgnoreCase(dataType)) {
            infos.addAll(unreadMessageCounts(userId));
        }
        for (String[] kind : TASK_KINDS) {
            if (card || kind[0].equalsIgnoreCase(dataType)) {
                infos.add(new QuantitySummaryInfo(kind[0], null, taskCount(userId, kind[1])));
            }
        }
        return infos;
    }

    private List<QuantitySummaryInfo> unreadMessageCounts(Long userId) {
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        String sql = "select t.fnumber billtype, count(1) quantity from t_wf_msgreceiver r inner join t_msg_type t on r.ftype = t.fid "
                + "where r.freceiverid = ? and r.freadstate = 'unread' group by t.fnumber;";
        DataSet ds = DB.queryDataSet("bos.wf.MessageQuantitySummaryServiceImpl.unreadMessageCounts", DBRoute.workflow, sql,
                new Object[]{userId});
        try {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                infos.add(new QuantitySummaryInfo("msg", row.getString("billtype"), row.getLong("quantity").intValue()));
            }
        } finally {
            ds.close();
        }
        return infos;
    }

    private int taskCount(Long userId, String kind) {
        if (!ProcessEngines.isInitialized()) {
            ProcessEngines.init();
        }
        TaskService taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
        MessageCenterParams params = new MessageCenterParams();
        params.setUserId(userId);
        Long count = taskService.getMessageCenterDataCount(kind, params);
        return count == null ? 0 : count.intValue();
    }

    @Override
    public int getQuantitySummaryCount(List<QuantitySummaryInfo> infos, String dataType, String billType) {
        int sum = 0;
        for (QuantitySummaryInfo info : infos) {
            if (info.getDataType().equalsIgnoreCase(dataType) && (billType == null || billType.equals(info.getBillType()))) {
                sum += info.getQuantitysum();
            }
        }
        return sum;
    }

    // Counts are read from the tables each time, so the updates below have nothing to keep.
    @Override
    public void updateQuantitySummary(List<QuantitySummaryInfo> infos) {
        logger.info("updateQuantitySummary " + infos);
    }

    @Override
    public void gatherDiffData(List<QuantitySummaryInfo> infos) {
        logger.info("gatherDiffData " + infos);
    }

    @Override
    public void updateUserAvatarBadge(Set<Long> userIds) {
        logger.info("updateUserAvatarBadge " + userIds);
    }
}
