// Stand-in for the host platform's WfConfigurationUtil: workflow switches read from mc.* system properties.
package kd.bos.workflow.engine;

public class WfConfigurationUtil {

    public static boolean canCorrectLoginUserQSInfos() {
        return Boolean.parseBoolean(System.getProperty("mc.canCorrectLoginUserQSInfos", "true"));
    }

    public static boolean canRunWorkflow() {
        return Boolean.parseBoolean(System.getProperty("mc.canRunWorkflow", "true"));
    }

    public static boolean diableUseQuantitySummary() {
        return Boolean.getBoolean("mc.disableUseQuantitySummary");
    }

    public static String getLoginUserCorrectConfig() {
        return System.getProperty("mc.loginUserCorrectConfig");
    }

    public static boolean isEnabled(String name) {
        return Boolean.getBoolean("mc." + name);
    }

    public static boolean isRepaireMsgReceiverComplete() {
        return Boolean.getBoolean("mc.repairMsgReceiverComplete");
    }
}
