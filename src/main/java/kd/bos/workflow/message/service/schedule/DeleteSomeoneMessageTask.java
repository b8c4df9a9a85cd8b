/*
 * Scheduled job that clears messages of chosen receivers only. It reuses deleteMessage from
 * DeleteMessageTask, with the receiver ids restricting both the earliest-date lookup and the batch
 * query. All limits come from schedule parameters rather than system parameters or the config
 * center. Unlike the parent, it does not run the history cleaners afterwards.
 */
package kd.bos.workflow.message.service.schedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 自动清理某个人的消息
 */
public class DeleteSomeoneMessageTask extends DeleteMessageTask {

    private static Log log = LogFactory.getLog(DeleteSomeoneMessageTask.class);

    /**
     * 逗号分割receiverIds
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        // Parameters arrive as strings. Any parse or cleanup failure is logged and swallowed, so
        // the scheduler never sees an error from this job.
        try {
            if (WfUtils.isEmptyForMap(param) ||
                    WfUtils.isEmptyString(param.get("receiverIds"))
            ) {
                log.info("DeleteSomeoneMessageTask param or receiverIds is null");
                return;
            }
            // 任务参数配置
            // 接收人ids，用逗号分割
            Object receiverIdsObj = param.get("receiverIds");
            log.info("DeleteSomeoneMessageTask receiverIds is :" + receiverIdsObj);
            // Commons BeanUtils converts the split String array element by element into a Long
            // array; Arrays.asList returns a fixed-size list backed by that array.
            Long[] convert = (Long[]) ConvertUtils.convert(receiverIdsObj.toString().split(","), Long.class);
            List<Long> receiverIds = Arrays.asList(convert);

            // Used directly as a number of days, unlike the parent, which multiplies its system
            // parameter by 30.
            Integer msgSaveDate = 30;
            if (WfUtils.isNotEmptyString(param.get("msgSaveDate"))) {
                msgSaveDate = Integer.parseInt((String) param.get("msgSaveDate"));
            }
            log.info("DeleteSomeoneMessageTask msgSaveDate is :" + msgSaveDate);

            // callStep is taken as given, with no upper bound.
            Integer callStep = 30;
            if (WfUtils.isNotEmptyString(param.get("callStep"))) {
                callStep = Integer.parseInt((String) param.get("callStep"));
            }
            log.info("DeleteSomeoneMessageTask callStep is :" + callStep);

            Integer maxDelNum = 4000;
            if (WfUtils.isNotEmptyString(param.get("maxDelNum"))) {
                // Capped by getVal: "80000" gives 50000, "1000" gives 1000, and "0" gives 50000.
                maxDelNum = getVal(50000, Integer.parseInt((String) param.get("maxDelNum")));
            }
            log.info("DeleteSomeoneMessageTask maxDelNum is :" + maxDelNum);

            Integer times = 20;
            if (WfUtils.isNotEmptyString(param.get("times"))) {
                times = getVal(20, Integer.parseInt((String) param.get("times")));
            }
            log.info("DeleteSomeoneMessageTask times is :" + times);

            // Only move, compared case-insensitively, copies rows to history; any other value
            // deletes them.
            String cleanMode = "delete";
            if (WfUtils.isNotEmptyString(param.get("cleanMode"))) {
                cleanMode = (String)param.get("cleanMode");
            }
            log.info("DeleteSomeoneMessageTask cleanMode is :" + cleanMode);
            for (int i = 0; i < times; i++) {
                Boolean nodata = deleteMessage(msgSaveDate, callStep, maxDelNum, cleanMode, receiverIds);
                if (nodata) {
                    break;
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("DeleteSomeoneMessageTask is error,errorInfo=" + WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * 获取最终的值
     *
     * @param maxVal
     * @param confVal
     * @return
     */
    private Integer getVal(Integer maxVal, Integer confVal) {
        // Same rule as the parent's getConfigCenterProperty: confVal is kept only when it lies
        // between 1 and maxVal minus 1, so getVal(20, 5) gives 5 and getVal(20, 0) gives 20.
        Integer resultVal = maxVal;
        // maxVal作为上限
        if (confVal.intValue() > 0 &&
                confVal.intValue() < resultVal.intValue()
        ) {
            resultVal = confVal;
        }
        return resultVal;
    }

}
