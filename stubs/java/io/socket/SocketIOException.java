/* Stand-in for the old Socket.IO client's SocketIOException: a failed connection. */
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
