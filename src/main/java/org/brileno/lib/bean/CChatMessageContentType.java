/*
 * Message content kinds with their wire strings, and a lookup from a string back to the constant.
 */
package org.brileno.lib.bean;

public enum CChatMessageContentType {
	OTHER(""), 
	VOICE("voice"), 
	PICTURE("picture"), 
	TEXT("text");

	private String type;

	private CChatMessageContentType(String type) {
		this.type = type;
	}

	public String GetValue() {
		return this.type;
	}

	/**
	 * Case-insensitive, so "Voice" gives VOICE; null or an unknown value such as "video" gives
	 * OTHER.
	 */
	public static CChatMessageContentType ToCChatMessageContentType(String value) {
		if (value != null) {
			if (value.equalsIgnoreCase("voice")) {
				return CChatMessageContentType.VOICE;
			} else if (value.equalsIgnoreCase("picture")) {
				return CChatMessageContentType.PICTURE;
			} else if (value.equalsIgnoreCase("text")) {
				return CChatMessageContentType.TEXT;
			}
		}
		return CChatMessageContentType.OTHER;
	}
}
