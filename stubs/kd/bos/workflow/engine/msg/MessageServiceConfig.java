// Stand-in for the host platform's MessageServiceConfig: the message settings handed along with a to-do update.
package kd.bos.workflow.engine.msg;

public class MessageServiceConfig {
}
