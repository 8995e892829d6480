/*
 * Serializable holder of a list of IMMessage objects, which HistoryMessageModel fills when
 * converting history replies.
 */
package org.brileno.lib.bean;

import java.io.Serializable;
import java.util.List;

public class HistoryRecordModel implements Serializable {
	private static final long serialVersionUID = 5216820537018396137L;
	private List<IMMessage> messages;

	public List<IMMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<IMMessage> messages) {
		this.messages = messages;
	}
}
