// Stand-in for the host platform's CleanDataCalculator: logs and records the timing cleaners it was asked to run.
package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CleanDataCalculator {

    private static final Log logger = LogFactory.getLog(CleanDataCalculator.class);

    private static final List<String> requests = new ArrayList<>();

    public static CleanDataCalculator create() {
        return new CleanDataCalculator();
    }

    public void executeTimingCleaners(String cleanType) {
        logger.info("execute timing cleaners: " + cleanType);
        synchronized (requests) {
            requests.add(cleanType);
        }
    }

    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
