// Stand-in for the host platform's ITaskMsg: a to-do task message, passed through to the message service.
package kd.bos.workflow.engine.msg.info;

public interface ITaskMsg {
}
