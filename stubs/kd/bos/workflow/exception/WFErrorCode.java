// Stand-in for the host platform's WFErrorCode: the workflow error codes the message center raises.
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class WFErrorCode {

    private static final String BUNDLE = "bos-wf-message";

    public static ErrorCode deleteJobError() {
        return new ErrorCode("bos.wf.deleteJobError", ResManager.loadKDString("消息清理作业执行失败：%s", "WFErrorCode_0", BUNDLE));
    }

    public static ErrorCode engineStartErrored() {
        return new ErrorCode("bos.wf.engineStartErrored", ResManager.loadKDString("工作流引擎启动失败：%s", "WFErrorCode_1", BUNDLE));
    }

    public static ErrorCode findBussinessObjectError() {
        return new ErrorCode("bos.wf.findBussinessObjectError", ResManager.loadKDString("查找业务对象失败：%s", "WFErrorCode_2", BUNDLE));
    }

    public static ErrorCode messageServiceError() {
        return new ErrorCode("bos.wf.messageServiceError", ResManager.loadKDString("消息中心服务执行失败：%s", "WFErrorCode_5", BUNDLE));
    }

    public static ErrorCode workflowEngineNotConfiguration() {
        return new ErrorCode("bos.wf.workflowEngineNotConfiguration", ResManager.loadKDString("工作流引擎未配置。", "WFErrorCode_3", BUNDLE));
    }

    public static ErrorCode workflowEngineUnStarted() {
        return new ErrorCode("bos.wf.workflowEngineUnStarted", ResManager.loadKDString("工作流引擎未启动。", "WFErrorCode_4", BUNDLE));
    }
}
