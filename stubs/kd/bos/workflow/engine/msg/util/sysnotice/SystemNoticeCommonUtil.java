// Stand-in for the host platform's SystemNoticeCommonUtil: pushes system-notice pop-ups (logged and recorded, no network).
package kd.bos.workflow.engine.msg.util.sysnotice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SystemNoticeCommonUtil {
    private static final Log logger = LogFactory.getLog(SystemNoticeCommonUtil.class);
    private static final List<Map<String, Object>> PUSHED = new CopyOnWriteArrayList<>();

    // How long a system notice stays on show by default: 3 days, in ms.
    public static long TIMEOUT = 3L * 24 * 3600 * 1000;

    public static void sendSystemNoticeMessage(Map<String, Object> param) {
        logger.info("push system notice " + param);
        PUSHED.add(new HashMap<>(param));
    }

    // The system notices pushed so far, oldest first.
    public static List<Map<String, Object>> pushed() {
        return Collections.unmodifiableList(PUSHED);
    }
}
