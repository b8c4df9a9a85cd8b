// Stand-in for the host platform's WfPermUtils: a user may query his own messages; another user's only when the
// current user is listed in the mc.messageQueryPermUsers setting.
package kd.bos.workflow.engine;

import java.util.Arrays;

import kd.bos.context.RequestContext;

public class WfPermUtils {

    public static boolean hasMessageQueryPerm(String permItem, Long userId) {
        String currentUserId = RequestContext.get().getUserId();
        if (currentUserId.equals(String.valueOf(userId))) {
            return true;
        }
        String grantedUsers = System.getProperty("mc.messageQueryPermUsers", "");
        return Arrays.stream(grantedUsers.split(",")).map(String::trim).anyMatch(currentUserId::equals);
    }
}
