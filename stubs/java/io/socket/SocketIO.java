/*
 * Stand-in for the old Socket.IO client's SocketIO, handing the work to io.socket:socket.io-client
 * 2.1.1. It never reconnects by itself; callbacks run on the client's event thread.
 */
package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.json.JSONObject;

public class SocketIO {
    private Socket socket;
    private volatile boolean valid = true;

    public void connect(String url, final IOCallback callback) throws MalformedURLException {
        IO.Options options = new IO.Options();
        options.reconnection = false;
        options.forceNew = true;
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            throw (MalformedURLException) new MalformedURLException(url).initCause(e);
        }
        socket.on(Socket.EVENT_CONNECT, args -> {
            if (valid) callback.onConnect();
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            if (valid) callback.onDisconnect(null);
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            Object error = args.length > 0 ? args[0] : null;
            if (valid) callback.onError(new SocketIOException("Error while connecting: " + error,
                    error instanceof Throwable ? (Throwable) error : null));
        });
        // Socket.IO 1.x and later clients have no separate message packets, so this stub treats an
        // event named message as one: a JSONObject first argument goes to the JSON onMessage, and
        // anything else to the string one.
        socket.onAnyIncoming(args -> {
            int n = args.length;
            IOAcknowledge ack = null;
            if (n > 1 && args[n - 1] instanceof Ack) ack = ((Ack) args[--n])::call;
            String event = String.valueOf(args[0]);
            Object[] data = Arrays.copyOfRange(args, 1, n);
            if (!valid) return;
            if (!"message".equals(event)) callback.on(event, ack, data);
            else if (data.length > 0 && data[0] instanceof JSONObject) callback.onMessage((JSONObject) data[0], ack);
            else callback.onMessage(data.length > 0 ? String.valueOf(data[0]) : null, ack);
        });
        socket.connect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    public void disconnect() {
        socket.disconnect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    /** No callback of this connection runs after this, and the connection is closed. */
    public void setInvalidConnection() {
        valid = false;
        if (socket != null) socket.close();
    }
}
