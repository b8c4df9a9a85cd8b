// Stand-in for the host platform's EventServiceHelper: fires business event subscriptions (logged and recorded, no subscribers).
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    private static final Log logger = LogFactory.getLog(EventServiceHelper.class);
    private static final List<String[]> TRIGGERED = new CopyOnWriteArrayList<>();

    public static void triggerEventSubscribe(String eventCode, String param) {
        logger.info(String.format("trigger event subscription [%s] with %s", eventCode, param));
        TRIGGERED.add(new String[]{eventCode, param});
    }

    // The events triggered so far as {code, param}, oldest first.
    public static List<String[]> triggered() {
        return Collections.unmodifiableList(TRIGGERED);
    }
}
