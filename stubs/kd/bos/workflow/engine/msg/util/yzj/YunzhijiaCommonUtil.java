// Stand-in for the host platform's YunzhijiaCommonUtil: URL-encodes a link parameter value (UTF-8).
package kd.bos.workflow.engine.msg.util.yzj;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class YunzhijiaCommonUtil {

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
