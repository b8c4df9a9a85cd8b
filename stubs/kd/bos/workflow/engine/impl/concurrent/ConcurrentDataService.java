// Stand-in for the host platform's ConcurrentDataService: logs and records the data it was asked to gather.
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConcurrentDataService {

    private static final Log logger = LogFactory.getLog(ConcurrentDataService.class);

    private static final List<String> requests = new ArrayList<>();

    public static ConcurrentDataService create() {
        return new ConcurrentDataService();
    }

    public void gatherConcurrentData(Long userId, Object data, ConcurrentBizType bizType, Object extra) {
        String request = bizType + ":" + userId;
        logger.info("gather concurrent data " + request);
        synchronized (requests) {
            requests.add(request);
        }
    }

    public static List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }
}
