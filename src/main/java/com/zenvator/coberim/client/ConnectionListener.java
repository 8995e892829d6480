package com.zenvator.coberim.client;

/**
 * This interface is for receiving with connection events
 */
public interface ConnectionListener {
    /**
     * Connection state callbacks. The failure callbacks receive the exception that caused the
     * failure.
     */
    public void connectionClosed();
    public void connectionClosedOnError(Exception e);
    public void reconnectingIn(int seconds);
    public void reconnectionSuccessful();
    public void reconnectionFailed(Exception e);

}
