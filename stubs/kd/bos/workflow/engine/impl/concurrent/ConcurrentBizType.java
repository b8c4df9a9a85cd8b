// Stand-in for the host platform's ConcurrentBizType: the kinds of work the concurrent-data pool gathers.
package kd.bos.workflow.engine.impl.concurrent;

public enum ConcurrentBizType {
    CORRECTLOGINUSERQSINFO
}
