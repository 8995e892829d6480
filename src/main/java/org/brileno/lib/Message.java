/*
 * Plain message model with public fields for sender, recipient, id, chat kind, content kind,
 * duration, content and timestamp, plus a callback interface for content fetching.
 */
package org.brileno.lib;

import java.sql.Timestamp;

public class Message {
	public String from;
	public String to;
	public String mid;
	public enum type {
		P2P, GROUP
	};

	public enum contentType {
		TEXT, VOICE, PICTURE
	};

	public type type;
	public contentType contentType;
	public double duration;
	public String content;
	public Timestamp timestamp;

	interface contentReciever {
		void onRecivedContent(String content);

		void onProgress(float progress);

		void onError(Error error);
	}

	public void fetchContent(contentReciever reciever) {

	}
}
