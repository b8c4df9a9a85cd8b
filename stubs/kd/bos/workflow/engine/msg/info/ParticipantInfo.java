// Stand-in for the host platform's ParticipantInfo: one participant (user) of a task.
package kd.bos.workflow.engine.msg.info;

public class ParticipantInfo {

    private Long userId;

    public ParticipantInfo() {
    }

    public ParticipantInfo(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
