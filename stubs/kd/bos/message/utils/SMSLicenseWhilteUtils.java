// Stand-in for the host platform's SMSLicenseWhilteUtils: the SMS licence check always applies.
package kd.bos.message.utils;

public class SMSLicenseWhilteUtils {

    public static boolean judgeLicense() {
        return true;
    }
}
