// Stand-in for the host platform's PersonalSettingInfo: only its source kinds are used.
package kd.bos.message.utils.personalSetting;

public class PersonalSettingInfo {
    public enum SourceTypeEnum {
        MESSAGE,
        TASK
    }
}
