// Stand-in for the host platform's MessageBussinessInfo: a message-center business job (its kind and its data).
package kd.bos.message.utils.personalSetting;

public class MessageBussinessInfo {
    String type;
    Object data;

    public void setType(String type) {
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public enum Type {
        ASYNCSAVEMESSAGE("asyncSaveMessage"),
        ASYNCMOVERECEIVERWHENDELETEMSG("asyncMoveReceiverWhenDeleteMsg");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
