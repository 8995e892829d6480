/*
 * Maps chat event name strings to enum constants and back. ToCChatMessageEvent resolves a received
 * name to a constant, and getValue returns the string that a constant stands for.
 */
package com.zenvator.coberim.client;

public enum CoberMessageEvent {
    /**
     * NONE has no name, so getValue returns null for it; it is also the result for a null or
     * unknown name.
     */
    NONE(null),
    USER_AUTHENTICATION_EVENT("authentication"),
    USER_AUTHENTICATION_RESULT("authentication-result"),
    CHAT_HISTORY_EVENT("chat-history"),
    // 【单聊】消息
    CHAT_MESSAGE_EVENT("chat-message"),
    CHAT_MESSAGE_RECEIVED("chat-message-received"),
    // 【消息】送达
    CHAT_MESSAGE_DELIVERED("chat-message-delivered"),
    CHAT_MESSAGE_DID_RECEIVED("chat-message-did-received"),
    CHAT_HISTORY_DELIVERED("chat-history-delivered"),
    // 【多设备登录】强行下线
    USER_LOGGED_IN_FROM_OTHER_DEVICE(
            "user-logged-in-from-other-device");


    /**
     * Compares case-insensitively against each constant's string in turn, so "Chat-Message" gives
     * CHAT_MESSAGE_EVENT, while null or an unmatched name such as "typing" gives NONE. The method
     * does not loop over values(), so a new constant needs its own branch here.
     */
    public static CoberMessageEvent ToCChatMessageEvent(String name) {
        if (name != null) {
            if (name.equalsIgnoreCase("authentication")) {
                return USER_AUTHENTICATION_EVENT;
            }
            if (name.equalsIgnoreCase("authentication-result")) {
                return USER_AUTHENTICATION_RESULT;
            }
            if (name.equalsIgnoreCase("chat-history")) {
                return CHAT_HISTORY_EVENT;
            }
            if (name.equalsIgnoreCase("chat-message")) {
                return CHAT_MESSAGE_EVENT;
            }
            if (name.equalsIgnoreCase("chat-message-received")) {
                return CHAT_MESSAGE_RECEIVED;
            }
            if (name.equalsIgnoreCase("chat-message-delivered")) {
                return CHAT_MESSAGE_DELIVERED;
            }
            if (name.equalsIgnoreCase("chat-message-did-received")) {
                return CHAT_MESSAGE_DID_RECEIVED;
            }
            if (name.equalsIgnoreCase("chat-history-delivered")) {
                return CHAT_HISTORY_DELIVERED;
            }
            if (name.equalsIgnoreCase("user-logged-in-from-other-device")) {
                return USER_LOGGED_IN_FROM_OTHER_DEVICE;
            }
        }
        return NONE;
    }

    /**
     * The event's name string, set once by the constructor.
     */
    private String event;

    private CoberMessageEvent(String event) {
        this.event = event;
    }

    public String getValue() {
        return event;
    }


}
