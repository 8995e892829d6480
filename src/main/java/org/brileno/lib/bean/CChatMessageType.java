/*
 * Chat kinds, one-to-one or group, with their wire strings and a reverse lookup.
 */
package org.brileno.lib.bean;

public enum CChatMessageType {
	OTHER(""), P2P("p2p"), GROUP("group");

	private String type;

	private CChatMessageType(String type) {
		this.type = type;
	}

	public String GetValue() {
		return this.type;
	}

	/**
	 * Case-insensitive; null or any other value gives OTHER.
	 */
	public static CChatMessageType ToCChatMessageType(String value) {
		if (value != null) {
			if ("p2p".equalsIgnoreCase(value))
				return CChatMessageType.P2P;
			else if ("group".equalsIgnoreCase(value))
				return CChatMessageType.GROUP;
		}
		return CChatMessageType.OTHER;
	}
}
