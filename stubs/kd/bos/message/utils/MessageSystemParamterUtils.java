// Stand-in for the host platform's MessageSystemParamterUtils: message system parameters from mc.* system properties.
package kd.bos.message.utils;

import kd.bos.url.UrlService;

public class MessageSystemParamterUtils {

    public static Integer getMsgSaveDate() {
        return Integer.getInteger("mc.msgSaveDate");
    }

    public static String getCleanMode() {
        return System.getProperty("mc.cleanMode", "delete");
    }

    public static String getLinkWhiteList() {
        return System.getProperty("mc.linkWhiteList", UrlService.getDomainContextUrl());
    }
}
