// Stand-in for the host platform's WfUtils: the workflow utilities (emptiness tests, texts, URLs, dates).
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;

public class WfUtils {

    public static DBRoute WFS = new DBRoute("wfs");

    public static String getExceptionStacktrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static ILocaleString getMultiLangValue(String value) {
        return WfMultiLangUtils.getMultiLangValue(value);
    }

    public static String getQuestionMarkList(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    public static boolean isEmpty(Object value) {
        if (value == null || value instanceof CharSequence) {
            return isEmptyString(value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).values().stream().allMatch(WfUtils::isEmptyString);
        }
        if (value instanceof Collection) {
            return isEmptyForCollection((Collection<?>) value);
        }
        if (value instanceof Map) {
            return isEmptyForMap((Map<?, ?>) value);
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyForCollection(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> values) {
        return !isEmptyForCollection(values);
    }

    public static boolean isEmptyForMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmptyForMap(Map<?, ?> map) {
        return !isEmptyForMap(map);
    }

    public static boolean isEmptyString(Object value) {
        return StringUtils.isBlank(value);
    }

    public static boolean isNotEmptyString(Object value) {
        return !isEmptyString(value);
    }

    public static String listToString(List<Long> values, String separator) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static Date now() {
        return new Date();
    }

    public static Map<String, Object> parseUrlParams(String url) {
        Map<String, Object> params = new HashMap<>();
        if (url == null) {
            return params;
        }
        String query = url.substring(url.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static ILocaleString subILocaleString(ILocaleString value, int maxLength) {
        if (value == null) {
            return null;
        }
        LocaleString result = new LocaleString();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            result.setItem(entry.getKey(), subStringForMax(entry.getValue(), maxLength));
        }
        return result;
    }

    public static String subStringForMax(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
