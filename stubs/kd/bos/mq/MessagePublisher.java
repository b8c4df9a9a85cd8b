// Stand-in for the host platform's MessagePublisher: publishes messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
