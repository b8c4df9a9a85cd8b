// Stand-in for the host platform's ArchiveService: nothing is archived here, so every lookup answers the workflow route.
package kd.bos.workflow.engine;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

public class ArchiveService {

    private static final Log logger = LogFactory.getLog(ArchiveService.class);

    public static ArchiveService create() {
        return new ArchiveService();
    }

    public String injectArchiveRouteInfo(String entityNumber, ArchiveRouteIndexCondition condition) {
        String routeKey = DBRoute.workflow.getRouteKey();
        logger.info(String.format("archive route of %s where %s = %s: %s", entityNumber, condition.getKey(),
                condition.getValue(), routeKey));
        return routeKey;
    }
}
