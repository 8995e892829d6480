/*
 * Protocol event names carried in messages, with a case-insensitive lookup from the wire string
 * back to the constant.
 */
package org.brileno.lib.bean;

public enum CChatMessageEvent {

	/**
	 * NONE carries a null value, so getValue can return null.
	 */
	NONE(null), USER_AUTHENTICATION_EVENT("authentication"), USER_AUTHENTICATION_RESULT(
			"authentication-result"), CHAT_HISTORY_EVENT("chat-history"), CHAT_MESSAGE_EVENT(
			"chat-message"), CHAT_MESSAGE_RECEIVED("chat-message-received"), CHAT_MESSAGE_DELIVERED(
			"chat-message-delivered"), CHAT_MESSAGE_DID_RECEIVED(
			"chat-message-did-received"), CHAT_HISTORY_DELIVERED(
			"chat-history-delivered"), USER_LOGGED_IN_FROM_OTHER_DEVICE(
			"user-logged-in-from-other-device");

	private String event;

	private CChatMessageEvent(String event) {
		this.event = event;
	}

	public String getValue() {
		return this.event;
	}

	/**
	 * Each named constant's string has its own branch here, so ToCChatMessageEvent(e.getValue())
	 * gives back e for every constant, NONE included since null maps to NONE. A new constant needs
	 * its own branch too, or it decodes as NONE.
	 */
	public static CChatMessageEvent ToCChatMessageEvent(String value) {
		if (value != null) {
			if (value.equalsIgnoreCase("authentication")) {
				return CChatMessageEvent.USER_AUTHENTICATION_EVENT;
			} else if (value.equalsIgnoreCase("authentication-result")) {
				return CChatMessageEvent.USER_AUTHENTICATION_RESULT;
			} else if (value.equalsIgnoreCase("chat-history")) {
				return CChatMessageEvent.CHAT_HISTORY_EVENT;
			} else if (value.equalsIgnoreCase("chat-message")) {
				return CChatMessageEvent.CHAT_MESSAGE_EVENT;
			} else if (value.equalsIgnoreCase("chat-message-received")) {
				return CChatMessageEvent.CHAT_MESSAGE_RECEIVED;
			} else if (value.equalsIgnoreCase("chat-message-delivered")) {
				return CChatMessageEvent.CHAT_MESSAGE_DELIVERED;
			} else if (value.equalsIgnoreCase("chat-message-did-received")) {
				return CChatMessageEvent.CHAT_MESSAGE_DID_RECEIVED;
			} else if (value.equalsIgnoreCase("chat-history-delivered")) {
				return CChatMessageEvent.CHAT_HISTORY_DELIVERED;
			} else if (value.equalsIgnoreCase("user-logged-in-from-other-device")) {
				return CChatMessageEvent.USER_LOGGED_IN_FROM_OTHER_DEVICE;
			}
		}
		return CChatMessageEvent.NONE;
	}

}
