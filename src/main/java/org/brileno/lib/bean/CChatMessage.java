/*
 * Serializable chat message bean holding a phone field, message id, timestamp and an inner
 * MsgContentRsp with the product, text, sender, type and link fields. copyValue fills a message
 * from a server ReplyBody, building a fresh content object, and IMMessage later reads these fields
 * to build its stored row.
 */
package org.brileno.lib.bean;

import java.io.Serializable;

import org.brileno.lib.http.model.ReplyBody;

public class CChatMessage implements Serializable {
	/**
	 * Fixed so serialized instances stay compatible with saved or transferred copies.
	 */
	private static final long serialVersionUID = -8212101078453484749L;
	private String tel;
	private String mid;
	private MsgContentRsp content;
	private long timestamp;

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public MsgContentRsp getContent() {
		return content;
	}

	public void setContent(MsgContentRsp content) {
		this.content = content;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "CChatMessage [tel=" + tel + ", mid=" + mid + ", content="
				+ content + ", timestamp=" + timestamp + "]";
	}

	/**
	 * Always replaces content with a new object, so with a null reply content the result has an
	 * empty content object, not null; tel is left unchanged.
	 */
	public void copyValue(ReplyBody replyMessage) {
		this.setTimestamp(replyMessage.getTimestamp());
		content = new MsgContentRsp();
		this.setMid(replyMessage.getMid());
		// parentCateId and cateId are never copied and stay null in the new content.
		if (replyMessage.getContent() != null) {
			content.setProduceclass(replyMessage.getContent().getProduceclass());
			content.setProducename(replyMessage.getContent().getProducename());
			content.setSenddate(replyMessage.getContent().getSenddate());
			content.setSmsbody(replyMessage.getContent().getSmsbody());
			content.setSenduser(replyMessage.getContent().getSenduser());
			content.setType(replyMessage.getContent().getType());
			content.setAdlink(replyMessage.getContent().getAdlink());
		}

	}

	/**
	 * Non-static inner class: each instance needs an enclosing CChatMessage and serializes it
	 * along with itself.
	 */
	public class MsgContentRsp implements Serializable {

		private static final long serialVersionUID = 3069939159879462929L;
		private String parentCateId;
		private String cateId;
		private String producename;
		private String produceclass;
		private String smsbody;
		private String senddate;
		private String senduser;
		private String type;
		private String adlink;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getAdlink() {
			return adlink;
		}

		public void setAdlink(String adlink) {
			this.adlink = adlink;
		}

		public String getParentCateId() {
			return parentCateId;
		}

		public void setParentCateId(String parentCateId) {
			this.parentCateId = parentCateId;
		}

		public String getCateId() {
			return cateId;
		}

		public void setCateId(String cateId) {
			this.cateId = cateId;
		}

		public String getProducename() {
			return producename;
		}

		public void setProducename(String producename) {
			this.producename = producename;
		}

		public String getProduceclass() {
			return produceclass;
		}

		public void setProduceclass(String produceclass) {
			this.produceclass = produceclass;
		}

		public String getSmsbody() {
			return smsbody;
		}

		public void setSmsbody(String smsbody) {
			this.smsbody = smsbody;
		}

		public String getSenddate() {
			return senddate;
		}

		public void setSenddate(String senddate) {
			this.senddate = senddate;
		}

		public String getSenduser() {
			return senduser;
		}

		public void setSenduser(String senduser) {
			this.senduser = senduser;
		}

		@Override
		public String toString() {
			return "MsgContentRsp [parentCateId=" + parentCateId + ", cateId="
					+ cateId + ", producename=" + producename
					+ ", produceclass=" + produceclass + ", smsbody=" + smsbody
					+ ", senddate=" + senddate + ", senduser=" + senduser
					+ ", type=" + type + ", adlink=" + adlink + "]";
		}

	}
}
