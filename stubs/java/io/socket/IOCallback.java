/* Stand-in for the old Socket.IO client's IOCallback: what a SocketIO connection reports. */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
    void on(String event, IOAcknowledge ack, Object... args);

    void onConnect();

    void onDisconnect(Exception e);

    void onReconnect(Exception e);

    void onError(SocketIOException socketIOException);

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);
}
