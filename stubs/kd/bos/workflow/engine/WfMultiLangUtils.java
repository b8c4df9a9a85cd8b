// Stand-in for the host platform's WfMultiLangUtils: multi-language texts and their SQL.
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class WfMultiLangUtils {

    /** The select expression of a multi-language column: the language table's text, else the main table's. */
    public static String getGeneralLangSQL(String entityNumber, String mainAlias, String langAlias, String column,
            String property, String alias) {
        return String.format("coalesce(nullif(%2$s.%3$s, ''), %1$s.%3$s) %4$s", mainAlias, langAlias, column, alias);
    }

    public static ILocaleString getMultiLangValue(String value) {
        return new LocaleString(value);
    }
}
