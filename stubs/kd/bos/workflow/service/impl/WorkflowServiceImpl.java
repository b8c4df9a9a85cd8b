// Stand-in for the host platform's WorkflowServiceImpl: fires event subscriptions (logged, no subscribers).
package kd.bos.workflow.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WorkflowServiceImpl {
    private static final Log logger = LogFactory.getLog(WorkflowServiceImpl.class);

    public void triggerEventSubscribe(String eventCode, String param) {
        logger.info(String.format("trigger event subscription [%s] with %s", eventCode, param));
    }
}
