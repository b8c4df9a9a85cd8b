// Stand-in for the host platform's MsgServiceCacheHelper: the message service's in-memory cache.
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MsgServiceCacheHelper {
    private static final Log logger = LogFactory.getLog(MsgServiceCacheHelper.class);
    // user id -> time (ms) until which the user's login sign holds
    private static final Map<Long, Long> LOGIN_USER_SIGNS = new ConcurrentHashMap<>();

    public static String getLoginUserSign(Long userId) {
        Long until = LOGIN_USER_SIGNS.get(userId);
        if (until == null || until < System.currentTimeMillis()) {
            LOGIN_USER_SIGNS.remove(userId);
            return null;
        }
        return String.valueOf(until);
    }

    public static void putLoginUserSign(Long userId, int seconds) {
        LOGIN_USER_SIGNS.put(userId, System.currentTimeMillis() + seconds * 1000L);
    }

    // The personal top lists are read from the tables each time, so nothing is cached to clear.
    public static void removeMsgPersonalSettingDataTopIdsCacheAll(Long userId) {
        logger.info("removeMsgPersonalSettingDataTopIdsCacheAll for user " + userId);
    }
}
