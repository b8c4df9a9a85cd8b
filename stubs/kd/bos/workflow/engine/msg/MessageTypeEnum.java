// Stand-in for the host platform's MessageTypeEnum: the workflow template scenes, grouped by the record a message opens.
package kd.bos.workflow.engine.msg;

public enum MessageTypeEnum {
    TOHANDLE("toHandle", "task"),
    URGE("urge", "task"),
    TRANSFER("transfer", "task"),
    DELEGATE("delegate", "task"),
    PROCESSEND("processEnd", "execution"),
    REJECT("reject", "execution"),
    ABANDON("abandon", "execution"),
    HANDLED("handled", "histask"),
    CC("cc", "histask");

    private final String scene;
    private final String group;

    MessageTypeEnum(String scene, String group) {
        this.scene = scene;
        this.group = group;
    }

    public static boolean isTaskMessageType(String scene) {
        return inGroup(scene, "task");
    }

    public static boolean isExecutionMessageType(String scene) {
        return inGroup(scene, "execution");
    }

    public static boolean isHisTaskMessageType(String scene) {
        return inGroup(scene, "histask");
    }

    private static boolean inGroup(String scene, String group) {
        for (MessageTypeEnum type : values()) {
            if (type.group.equals(group) && type.scene.equalsIgnoreCase(scene)) {
                return true;
            }
        }
        return false;
    }
}
