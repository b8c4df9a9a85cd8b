// Stand-in for the host platform's MsgCenterEventEnum: the business events the message center fires.
package kd.bos.message.utils;

public enum MsgCenterEventEnum {
    UPDATE_MSG_RED_STATUS_EVT("msg_update_readstate"),
    DELETE_MSG_EVT("msg_delete");

    private final String code;

    MsgCenterEventEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
