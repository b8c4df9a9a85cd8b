// Stand-in for the host platform's MessagePersonalSettingUtils: a user's newest unread messages or to-handle tasks.
package kd.bos.message.utils.personalSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.task.MessageCenterParams;

public class MessagePersonalSettingUtils {
    private static final String[] MESSAGE_COLUMNS = {"id", "type", "createdate", "sender", "contenturl", "entitynumber", "bizdataid",
        "readstate", "title", "content_summary", "tag", "sendername"};

    // top: how many to return (null or 0: all).
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getToHandleTaskUnreadMessageData(Long userId, Integer top,
            PersonalSettingInfo.SourceTypeEnum sourceType) {
        boolean limited = top != null && top > 0;
        if (sourceType == PersonalSettingInfo.SourceTypeEnum.TASK) {
            if (!ProcessEngines.isInitialized()) {
                ProcessEngines.init();
            }
            MessageCenterParams params = new MessageCenterParams();
            params.setUserId(userId);
            if (limited) {
                params.setLimit(top);
            }
            Object data = ProcessEngines.getDefaultProcessEngine().getTaskService().getMessageCenterDatas("toHandle", params).get("data");
            return data == null ? new ArrayList<>() : (List<Map<String, Object>>) data;
        }
        return unreadMessages(userId, limited ? top : 0);
    }

    private static List<Map<String, Object>> unreadMessages(Long userId, int top) {
        String entity = "wf_msg_receiver";
        StringBuilder sql = new StringBuilder("select ").append(top > 0 ? "top " + top : "");
        sql.append(" a.fmessageid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl,");
        sql.append(" a.fentitynumber entitynumber, a.fbizdataid bizdataid, a.freadstate readstate, ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(entity, "a", "b", "ftitle", "title", "title")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(entity, "a", "b", "fcontent_summary", "content_summary", "content_summary")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(entity, "a", "b", "ftag", "tag", "tag")).append(", ");
        sql.append(WfMultiLangUtils.getGeneralLangSQL(entity, "a", "b", "fsendername", "sendername", "sendername"));
        sql.append(" from t_wf_msgreceiver a left join t_wf_msgreceiver_l b on b.fid = a.fid and b.flocaleid = ?");
        sql.append(" where a.freceiverid = ? and a.freadstate = 'unread' order by a.fcreatedate desc;");
        List<Map<String, Object>> messages = new ArrayList<>();
        DataSet ds = DB.queryDataSet("bos.wf.MessagePersonalSettingUtils.unreadMessages", DBRoute.workflow, sql.toString(),
                new Object[]{RequestContext.get().getLang().toString(), userId});
        try {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                Map<String, Object> message = new HashMap<>();
                for (String column : MESSAGE_COLUMNS) {
                    message.put(column, row.get(column));
                }
                messages.add(message);
            }
        } finally {
            ds.close();
        }
        return messages;
    }
}
