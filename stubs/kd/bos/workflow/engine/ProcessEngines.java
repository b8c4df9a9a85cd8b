// Stand-in for the host platform's ProcessEngines: starts and holds the one in-process workflow engine.
package kd.bos.workflow.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.TaskServiceImpl;

public class ProcessEngines {

    private static final Log logger = LogFactory.getLog(ProcessEngines.class);

    private static volatile ProcessEngine defaultProcessEngine;

    public static synchronized void init() {
        if (defaultProcessEngine == null) {
            defaultProcessEngine = new ProcessEngine(new TaskServiceImpl());
            logger.info("process engine initialized");
        }
    }

    public static boolean isInitialized() {
        return defaultProcessEngine != null;
    }

    public static ProcessEngine getDefaultProcessEngine() {
        return defaultProcessEngine;
    }
}
