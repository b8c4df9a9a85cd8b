/*
 * Scheduled job that clears aged workflow messages from the receiver, message and fail-message
 * entities. In delete mode it removes the rows; in move mode it first copies each row into the
 * matching history entity, stamped with a delete date and reason. execute reads limits from system
 * parameters and the config center, then calls deleteMessage repeatedly. Each call finds the
 * earliest receiver row, works out a cutoff and handles one bounded batch in its own new
 * transaction. Receiver rows are handled first (quantity summaries updated, then the rows moved or
 * deleted), and only then the fail-message and message rows for the same message ids. After the
 * loop, execute runs the registered timing cleaners for wf_message in a separate transaction.
 */
package kd.bos.workflow.message.service.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 消息自动化清理定时任务
 *
 */
public class DeleteMessageTask extends AbstractTask {

    /**
     * Static logger, also used by the static plusDay; the subclass declares its own logger under
     * the same name, which hides this one inside its code.
     */
    private static Log log = LogFactory.getLog(DeleteMessageTask.class);

    /*实体名称*/
    private static final String WF_MSG_MESSAGE = "wf_msg_message";
    /**
     * Entity names; each hi-prefixed entity receives copies in move mode and is paired with the
     * live entity of the same suffix.
     */
    private static final String WF_MSG_RECEIVER = "wf_msg_receiver";
    private static final String WF_MSG_FAILMESSAGE = "wf_msg_failmessage";
    private static final String WF_MSG_HIMESSAGE = "wf_msg_himessage";
    private static final String WF_MSG_HIRECEIVER = "wf_msg_hireceiver";
    private static final String WF_MSG_HIFAILMESSAGE = "wf_msg_hifailmessage";

    /**
     * Config-center type under which callStep, maxDelNum and the round count are looked up.
     */
    private static final String TYPE = "message";
    /**
     * Default and upper bound for how many deleteMessage rounds one execute runs.
     */
    private static final Integer TIMES = 20;
    /**
     * 一次清理的天数步长上限
     */
    private static final Integer CALLSTEP = 30;
    /**
     * Default and upper bound for the receiver rows read in one round; it is passed as the query's
     * row limit.
     */
    private static final Integer MAXDELNUM = 50000;
    /**
     * History rows are saved in chunks: the counter is tested after each add and flushes when it
     * equals this value, so a full chunk holds 101 rows.
     */
    private static final Integer SAVENUM = 100;
    /**
     * 消息汇总数批量更新的条数
     */
    private static final Integer MSGRECEIVERNUM = 2000;

    /**
     * Field names shared by the queries and the history objects; DELETEDATE and DELETEREASON are
     * set on every history row written by moveData.
     */
    private static final String ID = "id";
    private static final String MESSAGEID = "messageid";
    private static final String CREATEDATE = "createdate";
    private static final String DELETEDATE = "deletedate";
    private static final String DELETEREASON = "deletereason";

    /**
     * Errors in the message loop are logged and swallowed, so the history cleanup below still
     * runs. Only a failure of that cleanup reaches the scheduler: its transaction is rolled back
     * and the error is wrapped in WFMessageServiceException.
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        Integer days = null;
        try {
            Integer msgSaveDate = MessageSystemParamterUtils.getMsgSaveDate();
            if (log.isInfoEnabled()) {
                log.info("DeleteMessageTask msgSaveDate = " + msgSaveDate);
            }
            // A missing or zero retention setting returns from execute at once, so the history
            // cleanup below is skipped as well.
            if (msgSaveDate == null || msgSaveDate == 0) {
                log.info("DeleteMessageTask 请在配置工具中设置消息保留时间");
                return;
            }
            // Config values can only lower a limit: getConfigCenterProperty keeps the default
            // unless the configured number lies between 1 and the default minus 1.
            Integer callStep = getConfigCenterProperty(
                CALLSTEP, TYPE, "callStep"
            );
            if (log.isInfoEnabled()) {
                log.info("DeleteMessageTask callStep = " + callStep);
            }
            Integer maxDelNum = getConfigCenterProperty(
                MAXDELNUM, TYPE, "maxDelNum"
            );
            if (log.isInfoEnabled()) {
                log.info("DeleteMessageTask maxDelNum = " + maxDelNum);
            }
            if (
                    callStep == 0 ||
                            maxDelNum == 0
            ) {
                log.info("DeleteMessageTask wf_confcenter 最大删除数量或一次调用步长未设置");
                return;
            }
            // The system parameter counts 30-day blocks, so a setting of 3 keeps 90 days of
            // messages.
            days = msgSaveDate * 30;
            if (log.isInfoEnabled()) {
                log.info("DeleteMessageTask days = " + days);
            }
            // 任务参数配置
            if (WfUtils.isNotEmptyForMap(param) &&
                    WfUtils.isNotEmptyString(param.get("msgSaveDateParam"))
            ) {
                // The schedule parameter is already a number of days and replaces the computed
                // value outright, with no cap. A non-numeric value throws into the catch below,
                // which skips the message loop.
                days = Integer.parseInt((String) param.get("msgSaveDateParam"));
                if (log.isInfoEnabled()) {
                    log.info("DeleteMessageTask schedule param msgSaveDateParam = " + days);
                }
            }
            Integer times = getConfigCenterProperty(
                TIMES, TYPE, "msg.deletemessage.times"
            );
            if (log.isInfoEnabled()) {
                log.info("DeleteMessageTask times = " + times);
            }
            String cleanMode = MessageSystemParamterUtils.getCleanMode();
            log.info("deleteMessage cleanMode="+cleanMode);
            // Each round clears one batch. When deleteMessage returns true, nothing is left before
            // the cutoff and the remaining rounds are skipped. With the defaults of 20 rounds and
            // 50000 rows, one run reads at most 1,000,000 receiver rows.
            for (int i = 0; i < times.intValue(); i++) {
                Boolean nodata = deleteMessage(days, callStep, maxDelNum, cleanMode, null);
                if (nodata) {
                    break;
                }
            }
        } catch (Exception e) {
            log.error("DeleteMessageTask 消息自动化清理失败，失败原因=" + WfUtils.getExceptionStacktrace(e));
        }
        // The history cleanup gets its own transaction, independent of the per-round transactions
        // opened in deleteMessage.
        TXHandle tx = TX.requiresNew("DeleteMessageTask_deleteHiMessage");
        try {
            // 清理历史消息
            CleanDataCalculator.create().executeTimingCleaners("wf_message");
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("deleteHiMessage is error, errorInfo is :" + WfUtils.getExceptionStacktrace(e));
            }
            tx.markRollback();
            throw new WFMessageServiceException(e, WFErrorCode.deleteJobError(), new Object[] { e.getMessage() });
        } finally {
            tx.close();
        }
    }

    /**
     * 清理消息数据
     *
     * @param days        消息保留天数
     * @param callStep     callStep
     * @param maxDelNum    maxDelNum
     * @param receiverIds  消息接收人ids
     * @return
     */
    protected Boolean deleteMessage(Integer days, Integer callStep, Integer maxDelNum, String cleanMode, List<Long> receiverIds) throws ParseException {
        // 查询最小的创建时间
        DynamicObjectCollection cl = null;
        // Returns true when the caller should stop: no receiver rows exist, or the oldest one is
        // newer than the cutoff. Returns false after a batch was handled or came back empty. The
        // lookup reads a single row ordered by createdate to find the oldest receiver record,
        // limited to receiverIds when they are given. A query failure propagates as
        // WFMessageServiceException and ends the caller's loop.
        try {
            if (WfUtils.isNotEmptyForCollection(receiverIds)) {
                cl = QueryServiceHelper.query(WF_MSG_RECEIVER, CREATEDATE, new QFilter[] { new QFilter("receiverid", "in", receiverIds) }, "createdate asc", 1);
            } else {
                cl = QueryServiceHelper.query(WF_MSG_RECEIVER, CREATEDATE, null, "createdate asc", 1);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("deleteMessage queryEarliestCreateDate error : " + WfUtils.getExceptionStacktrace(e));
            }
            throw new WFMessageServiceException(e, WFErrorCode.findBussinessObjectError(), new Object[] { e.getMessage() });
        }
        if (WfUtils.isEmptyForCollection(cl)) {
            return true;
        }
        // createdate is read back as text and parsed with the yyyy-MM-dd HH:mm:ss pattern here and
        // in plusDay, so its string form must match that pattern or ParseException propagates.
        String earliestCreateDate = cl.get(0).getString(CREATEDATE);
        if (log.isInfoEnabled()) {
            log.info("deleteMessage earliestCreateDate = " + earliestCreateDate);
        }

        //获取截止日期
        Date deadlineDate = getDeadlineDate(days, callStep, earliestCreateDate);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date earlyDate = format.parse(earliestCreateDate);

        // 如果最小创建时间 > 截止日期，则返回，不删除
        if (earlyDate.compareTo(deadlineDate) > 0) {
            // The oldest row is newer than the cutoff, so nothing qualifies yet. For example, if
            // the oldest row is 50 days old and retention is 90 days, the cutoff is 90 days ago.
            return true;
        }

        // The receiver, fail-message and message changes of one batch share this new transaction,
        // so a failure anywhere rolls back the whole batch. The early return below still closes
        // the transaction in finally.
        TXHandle tx = TX.requiresNew("DeleteMessageTask_deleteMessage");
        try {
            // Receiver rows are moved or deleted inside this call, before the message rows are
            // touched. The returned ids leave out a message whose receiver rows were not all
            // removed.
            Set<Long> messageIds = queryMessageIdsFromMsgReceiver(deadlineDate, maxDelNum, cleanMode, receiverIds);
            if (WfUtils.isEmptyForCollection(messageIds)) {
                return false;
            }
            // Any value other than move, compared case-insensitively, deletes outright. The same
            // messageIds set object is passed to both moveData calls, and each call removes from
            // it the ids already present in its history entity.
            if ("move".equalsIgnoreCase(cleanMode)) {
                // wf_msg_failmessage 转移到历史失败消息表
                QFilter q1 = new QFilter(MESSAGEID, "in", messageIds);
                QFilter qFilters[] = {q1};
                moveData(WF_MSG_FAILMESSAGE, WF_MSG_HIFAILMESSAGE, MESSAGEID, qFilters, messageIds);
                // wf_msg_message 转移到历史消息表
                QFilter q2 = new QFilter(ID, "in", messageIds);
                QFilter qFilters2[] = {q2};
                moveData(WF_MSG_MESSAGE, WF_MSG_HIMESSAGE, ID, qFilters2, messageIds);
            } else {
                // wf_msg_failmessage
                deleteData(WF_MSG_FAILMESSAGE, messageIds, MESSAGEID);
                // wf_msg_message
                deleteData(WF_MSG_MESSAGE, messageIds, ID);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("deleteMessage is error, errorInfo is :" + WfUtils.getExceptionStacktrace(e));
            }
            tx.markRollback();
            throw new WFMessageServiceException(e, WFErrorCode.deleteJobError(), new Object[] { e.getMessage() });
        } finally {
            tx.close();
        }
        return false;
    }

    /**
     * 获取截止日期
     *
     * @param days                线上服务器保留消息天数
     * @param callStep             一次清理的天数步长
     * @param earliestCreateDate   最小创建时间
     * @return
     * @throws ParseException
     */
    private Date getDeadlineDate(Integer days, Integer callStep, String earliestCreateDate) throws ParseException {
        // 一次清理callStep范围之内的数据，多次循环，直到清理完days之前的数据

        Date endDate = plusDay(callStep, earliestCreateDate);
        if (log.isInfoEnabled()) {
            log.info("deleteMessage endDate=" + endDate);
        }

        //小于当前时间-保留天数的天数时间
        Date criticalDate = new Date(System.currentTimeMillis() - days * 24 * 3600 * 1000L);
        if(log.isInfoEnabled()) {
            log.info("deleteMessage criticalDate=" + criticalDate);
        }

        Date startDate = null;

        // The cutoff is the earlier of "oldest createdate plus callStep days" and "now minus
        // days". With callStep 30 and days 90: an oldest row 200 days old gives 170 days ago; an
        // oldest row 100 days old gives 70 days ago, which is later than 90 days ago, so the
        // cutoff is 90 days ago. Each round therefore advances at most callStep days and never
        // crosses the retention limit.
        if (endDate.compareTo(criticalDate) >= 0) {
            startDate = criticalDate;
        } else {
            startDate = endDate;
        }
        if(log.isInfoEnabled()) {
            log.info("deleteMessage startDate=" + startDate);
        }

        return startDate;
    }

    /**
     * 查询消息接收记录
     *
     * @param deadlineDate
     * @param maxDelNum
     * @param receiverIds
     * @return
     */
    private Set<Long> queryMessageIdsFromMsgReceiver(Date deadlineDate, Integer maxDelNum, String cleanMode, List<Long> receiverIds) {
        // Reads at most maxDelNum receiver rows created before the cutoff, ordered by messageid,
        // and updates quantity summaries for them. It then moves or deletes those receiver rows
        // and returns their message ids. The summary update must come first, because it re-reads
        // the same receiver rows by id.
        DataSet ds = null;
        // 消息表id
        Set<Long> messageIds = new HashSet<>();
        // 消息明细表id
        Set<Long> receiverPkids = new HashSet<>(maxDelNum);
        // Rows arrive in ascending messageid order, so this ends as the largest id in the batch,
        // the only message whose receiver rows the row limit can cut off.
        Long lastMessageId = 0L;
        try {
            QFilter q1 = new QFilter("createdate", "<", deadlineDate);
            QFilter qFilters[] = {q1};
            if (WfUtils.isNotEmptyForCollection(receiverIds)) {
                QFilter q2 = new QFilter("receiverid", "in", receiverIds);
                qFilters = new QFilter[] {q1, q2};
            }
            ds = QueryServiceHelper.queryDataSet(createAlgoKey(), WF_MSG_RECEIVER, "id,messageid", qFilters, "messageid", maxDelNum);
            if (!ds.isEmpty()) {
                Iterator<Row> iterator = ds.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    receiverPkids.add(row.getLong("id"));
                    Long messageId = row.getLong(MESSAGEID);
                    messageIds.add(messageId);
                    lastMessageId = messageId;
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        if (!WfUtils.isEmptyForCollection(receiverPkids) &&
                !WfUtils.isEmptyForCollection(messageIds)
        ) {
            // 按消息明细id过滤
            QFilter qFilters[] = {new QFilter(ID, "in", receiverPkids)};

            // 更新消息汇总数
            updateMessageQuantitySummary(messageIds, qFilters);
            // In move mode the filter still selects by receiver row id; messageid is only the
            // column checked against the history entity.
            if ("move".equalsIgnoreCase(cleanMode)) {
                // 传入副本：已在历史表中的接收记录不能把其消息从待转移的消息里去掉
                moveData(WF_MSG_RECEIVER, WF_MSG_HIRECEIVER, MESSAGEID, qFilters, new HashSet<Long>(messageIds));
            } else {
                // 删除消息明细
                deleteData(WF_MSG_RECEIVER, receiverPkids, ID);
            }
            // 如果lastMessageId仍有接收记录，则从待清理的消息里remove
            Boolean isRemoveLastMsgId = QueryServiceHelper.exists(WF_MSG_RECEIVER, new QFilter[] { new QFilter("messageid", "=", lastMessageId) });
            // If receiver rows for lastMessageId remain (beyond the row limit or created after the
            // cutoff), that message stays in its tables until a later round.
            if (isRemoveLastMsgId) {
                messageIds.remove(lastMessageId);
            }
            return messageIds;
        }
        return messageIds;
    }

    /**
     * 更新消息汇总数
     *
     * @param messageIds
     * @param qFilters
     */
    private void updateMessageQuantitySummary(Set<Long> messageIds, QFilter qFilters[]) {
        // Copies messageId, readstate, receiverid and type from each selected receiver row into
        // unsaved receiver objects, then hands them to MessageQuantitySummaryUtils in batches.
        if (WfUtils.isEmptyForCollection(messageIds)) {
            return;
        }
        DataSet receiverDS = null;
        try {
            receiverDS = QueryServiceHelper.queryDataSet(createAlgoKey(), WF_MSG_RECEIVER, "messageId, readstate, receiverid, type", qFilters, null);
            if (!receiverDS.isEmpty()) {
                int count = 0;
                Iterator<Row> iterator = receiverDS.iterator();
                List<DynamicObject> objList = new ArrayList<DynamicObject>(messageIds.size());
                DynamicObject entityObj;
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    entityObj = BusinessDataServiceHelper.newDynamicObject(WF_MSG_RECEIVER);
                    entityObj.set("messageId", row.get("messageId"));
                    entityObj.set("readstate", row.get("readstate"));
                    entityObj.set("receiverid", row.get("receiverid"));
                    entityObj.set("type", row.get("type"));
                    objList.add(entityObj);
                    // The flush fires when count already equals 2000 after an add, so a full batch
                    // holds 2001 objects; 4500 rows go out as 2001, 2001 and 498. count is reset
                    // together with the list, so the final check fires only for a non-empty
                    // remainder.
                    if (count == MSGRECEIVERNUM.intValue()) {
                        if (WfUtils.isNotEmptyForCollection(objList)) {
                            MessageQuantitySummaryUtils.updateMessageQuantitySummary(objList.toArray(new DynamicObject[0]), null,"deleteMessge");
                        }
                        objList.clear();
                        count = 0;
                    } else {
                        count++;
                    }
                }
                if (count > 0 && WfUtils.isNotEmptyForCollection(objList)) {
                    MessageQuantitySummaryUtils.updateMessageQuantitySummary(objList.toArray(new DynamicObject[0]), null,"deleteMessge");
                }
            }
        } finally {
            if (receiverDS != null) {
                receiverDS.close();
            }
        }
    }

    /**
     * 删除数据
     *
     * @param entityName        实体名称
     * @param ids               主键集合
     * @param selectProperties  主键字段名
     */
    private void deleteData(String entityName, Set<Long> ids, String selectProperties) {
        // Deletes in batches of up to 1001 ids, because the flush test runs after the add and
        // count starts at 0; 2500 ids go out as 1001, 1001 and 498. An empty set deletes nothing.
        int count = 0;
        List<Long> deleteIds = new ArrayList<Long>(ids.size());
        for (Long id : ids) {
            deleteIds.add(id);
            if (count == 1000) {
                if (WfUtils.isNotEmptyForCollection(deleteIds)) {
                    DeleteServiceHelper.delete(entityName, new QFilter[] { new QFilter(selectProperties, "in", deleteIds) });
                }
                deleteIds.clear();
                count = 0;
            } else {
                count ++;
            }
        }
        if (count > 0 && WfUtils.isNotEmptyForCollection(deleteIds)) {
            DeleteServiceHelper.delete(entityName, new QFilter[] { new QFilter(selectProperties, "in", deleteIds) });
            deleteIds.clear();
        }
    }

    /**
     * 执行数据转移动作
     *
     * @param entityName        实体名称
     * @param hiEntityName      历史实体名称
     * @param selectProperties  查询字段名
     * @param qFilters          查询条件
     * @param messageIds        消息ids
     */
    private void moveData(String entityName, String hiEntityName, String selectProperties, QFilter[] qFilters, Set<Long> messageIds) {
        // 清理垃圾数据
        cleanGcData(hiEntityName, selectProperties, qFilters, messageIds);
        // cleanGcData has just removed from messageIds every key already in the history entity; if
        // none are left, nothing is moved. Rows are still selected by qFilters, so messageIds here
        // decides only whether the move runs and how large the buffers start.
        if (WfUtils.isEmptyForCollection(messageIds)) {
            return;
        }
        DataSet ds = null;
        try {
            // The column list comes from entity metadata and serves both as the query's column
            // list and as the property names set on each history object.
            String columns = getSelectProperties(entityName);
            ds = QueryServiceHelper.queryDataSet(createAlgoKey(), entityName, columns,
                    qFilters, CREATEDATE);
            if (!ds.isEmpty()) {
                int count = 0;
                Iterator<Row> iterator = ds.iterator();
                List<DynamicObject> objList = new ArrayList<DynamicObject>(messageIds.size());
                DynamicObject hiEntityObj;
                Object val;
                Set<Long> messageIdsForDelete = new HashSet<Long>(messageIds.size());
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    hiEntityObj = BusinessDataServiceHelper.newDynamicObject(hiEntityName);
                    String strArray[] = columns.split(",");
                    for (String str : strArray) {
                        val = row.get(str);
                        if (val != null) {
                            // Long text fields go through WfUtils helpers with a limit of 1900
                            // before being stored in history. Localized values and plain strings
                            // each use their own helper; other types are copied unchanged.
                            if ("channelcontent".equals(str) ||
                                    "content".equals(str) ||
                                    "content_summary".equals(str) ||
                                    "contenttag".equals(str)
                            ) {
                                if (val instanceof OrmLocaleValue) {
                                    val = WfUtils.subILocaleString((OrmLocaleValue) val, 1900);
                                } else if (val instanceof String) {
                                    val = WfUtils.subStringForMax((String) val, 1900);
                                }
                            }
                            // For message and fail-message rows, the non-null key value is
                            // collected, so only rows actually copied get deleted. Receiver rows
                            // are deleted by the whole filter instead.
                            if (!WF_MSG_RECEIVER.equalsIgnoreCase(entityName) && selectProperties.equals(str)) {
                                messageIdsForDelete.add((Long) val);
                            }
                        }
                        hiEntityObj.set(str, val);
                    }
                    // Every history row is stamped with the current time and reason code "1".
                    hiEntityObj.set(DELETEDATE, WfUtils.now());
                    hiEntityObj.set(DELETEREASON, "1");
                    objList.add(hiEntityObj);
                    // Each save is followed at once by removal from the live entity. For
                    // receivers, that removal uses the full filter, so the first flush deletes
                    // every matching receiver row. Other entities delete only the keys gathered
                    // since the last flush.
                    if (count == SAVENUM.intValue()) {
                        if (WfUtils.isNotEmptyForCollection(objList)) {
                            SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
                            if (WF_MSG_RECEIVER.equalsIgnoreCase(entityName)){
                                DeleteServiceHelper.delete(entityName, qFilters);
                            } else {
                                DeleteServiceHelper.delete(entityName,
                                        new QFilter[] { new QFilter(selectProperties, "in", messageIdsForDelete) }
                                );
                            }
                        }
                        objList.clear();
                        messageIdsForDelete.clear();
                        count = 0;
                    } else {
                        count ++;
                    }
                }
                // The remainder below a full chunk is saved and removed the same way.
                if (count > 0 && WfUtils.isNotEmptyForCollection(objList)) {
                    SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
                    if (WF_MSG_RECEIVER.equalsIgnoreCase(entityName)){
                        DeleteServiceHelper.delete(entityName, qFilters);
                    } else {
                        DeleteServiceHelper.delete(entityName,
                                new QFilter[] { new QFilter(selectProperties, "in", messageIdsForDelete) }
                        );
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 删除垃圾数据
     *
     * @param hiEntityName       实体名称
     * @param selectProperties   关键字段名
     * @param qFilters           查询条件
     * @param messageIds         需要处理的id集合
     */
    private void cleanGcData(String hiEntityName, String selectProperties, QFilter[] qFilters, Set<Long> messageIds) {
        // 检查历史实体数据，如果已存在则从待处理集合中移除，防止数据被多次转移到历史表
        DataSet ds = null;
        // Reads the key column of the history entity with the caller's filter and removes each
        // value found from messageIds, which changes the caller's set. Values are removed as
        // returned by row.get, so they must compare equal to the Long ids in the set.
        try {
            ds = QueryServiceHelper.queryDataSet(
                    createAlgoKey(), hiEntityName, selectProperties,
                    qFilters, null
            );
            if (!ds.isEmpty()) {
                Iterator<Row> hiIterator = ds.iterator();
                Row row;
                while (hiIterator.hasNext()) {
                    row = hiIterator.next();
                    if (WfUtils.isNotEmptyForCollection(messageIds)) {
                        messageIds.remove(row.get(selectProperties));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 获取查询字段
     *
     * @param entityName
     * @return
     */
    private String getSelectProperties(String entityName) {

        // Builds the comma-joined column list from the property metadata of a new, unsaved
        // instance of the entity; removeCommas drops the trailing separator.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);

        DataEntityPropertyCollection propertyCollection = obj.getDataEntityType().getProperties();
        StringBuilder columns = new StringBuilder();
        for (IDataEntityProperty iDataEntityProperty : propertyCollection) {
            // 只取有名称和别名的字段，跳过contenttag
            if (WfUtils.isNotEmpty(iDataEntityProperty.getName()) && WfUtils.isNotEmpty(iDataEntityProperty.getAlias()) && !"contenttag".equalsIgnoreCase(iDataEntityProperty.getName())) {
                columns.append(iDataEntityProperty.getName()).append(",");
            }
        }
        return removeCommas(columns);
    }

    /**
     * 获取配置项的值
     *
     * @param defaultValue
     * @param type
     * @param key
     * @return
     */
    private Integer getConfigCenterProperty(Integer defaultValue, String type, String key) {
        // confVal stays 0 when the config center returns no value, which falls back to the
        // default. With default 30: "10" gives 10, "45" gives 30, and "0" or "-5" gives 30. A
        // non-numeric value throws NumberFormatException to the caller.
        Integer confVal = 0;
        Object obj = MessageServiceUtil.getConfigCenterProperty(type, key);
        if (obj != null) {
            confVal = Integer.parseInt((String) obj);
        }
        Integer resultVal = defaultValue;
        // 默认值同时作为上限
        if (confVal.intValue() > 0 &&
                confVal.intValue() < resultVal.intValue()
        ) {
            resultVal = confVal;
        }
        return resultVal;
    }

    /**
     * 获取加减天数后的时间
     *
     * @param num
     * @param newDate
     * @return
     * @throws ParseException
     */
    public static Date plusDay(int num, String newDate) throws ParseException {
        // Parses the text in the JVM default time zone and adds num calendar days through
        // Calendar, so a negative num moves backwards.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currdate = format.parse(newDate);
        Calendar ca = Calendar.getInstance();
        // 增加num天
        ca.setTime(currdate);
        ca.add(Calendar.DATE, num);
        currdate = ca.getTime();
        if (log.isInfoEnabled()) {
            log.info("deleteMessage endDate=" + format.format(currdate));
        }
        return currdate;
    }

    /**
     * 去掉最后一个","
     *
     * @param sb
     * @return
     */
    private String removeCommas(StringBuilder sb) {
        // Returns an empty string for an empty builder; otherwise it drops the last character,
        // which getSelectProperties always leaves as a comma.
        String str = "";
        if (WfUtils.isNotEmptyString(sb)) {
            str = sb.toString();
            str = str.length() != 0 ? str.substring(0, str.length() - 1) : "";
        }
        return str;
    }

    /**
     * The key is "bos.wf." plus the runtime class name plus the calling method's name, taken from
     * stack frame 2 (frame 0 is getStackTrace, frame 1 is this method). Called from moveData on a
     * DeleteSomeoneMessageTask, it yields
     * bos.wf.kd.bos.workflow.message.service.schedule.DeleteSomeoneMessageTask.moveData.
     */
    protected String createAlgoKey() {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        StringBuffer algoKey = new StringBuffer().append("bos.wf.").append(
                getClass().getName()
        ).append(".").append(methodName);
        return algoKey.toString();
    }
}
