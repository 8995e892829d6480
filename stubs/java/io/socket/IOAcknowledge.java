/* Stand-in for the old Socket.IO client's IOAcknowledge: answers a server event that asked for an acknowledgement. */
package io.socket;

public interface IOAcknowledge {
    void ack(Object... args);
}
