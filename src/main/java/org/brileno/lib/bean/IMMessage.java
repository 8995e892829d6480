/*
 * afinal FinalDb table row for a locally stored message, keyed by message id, with category, read
 * and collected flags. copyValue turns a CChatMessage into row fields and resolves its category by
 * looking up a StateCategory whose name equals the product name. When no category matches, the
 * message goes into a fixed fallback group.
 */
package org.brileno.lib.bean;

import android.content.Context;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "table_im_message")
public class IMMessage {
	/**
	 * Primary key, filled from the chat message id by copyValue.
	 */
	@Id
	private String msgId;
	private String title;
	private String content;
	private String sendTime;
	private String parentCateId;
	private String parentCateName;
	private String cateId;
	private String cateName;
	private String type;
	private String adlink;
	private long timestamp;
	private boolean isReaded;
	private boolean isCollect;
	/**
	 * Defaults to false; copyValue never sets it.
	 */
	private boolean MessageType = false;
	
	public boolean getMessageType() {
		return MessageType;
	}

	public void setMessageType(boolean messageType) {
		MessageType = messageType;
	}
	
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

	public boolean isReaded() {
		return isReaded;
	}

	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getParentCateName() {
		return parentCateName;
	}

	public void setParentCateName(String parentCateName) {
		this.parentCateName = parentCateName;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	@Override
	public String toString() {
		return "IMMessage [msgId=" + msgId + ", title=" + title + ", content="
				+ content + ", sendTime=" + sendTime + ", parentCateId="
				+ parentCateId + ", parentCateName=" + parentCateName
				+ ", cateId=" + cateId + ", cateName=" + cateName
				+ ", isReaded=" + isReaded + "]";
	}

	/**
	 * Does nothing when the message has no content; it only fills this object and queries
	 * categories, without saving the row.
	 */
	public void copyValue(Context context, CChatMessage cChatMessage) {
		CChatMessage.MsgContentRsp contentRsp = cChatMessage.getContent();
		if (contentRsp != null) {
			this.setMsgId(cChatMessage.getMid());
			// Product name becomes the category name and product class becomes the title.
			this.setCateName(contentRsp.getProducename());
			this.setTitle(contentRsp.getProduceclass());
			this.setContent(contentRsp.getSmsbody());
			this.setSendTime(contentRsp.getSenddate());
			this.setTimestamp(cChatMessage.getTimestamp());
			// A missing type is stored as "0".
			if (contentRsp.getType() == null) {
				this.setType("0");
			} else {
				this.setType(contentRsp.getType());
			}
			this.setAdlink(contentRsp.getAdlink());
			FinalDb db = FinalDb.create(context);
			String productName = this.getCateName();
			// escape single quotes so the name is safe inside the SQL literal
			String escapedProductName = productName == null ? null : productName.replace("'", "''");
			// With a null product name the concatenation yields name='null', which matches only
			// rows whose name is that text.
			List<StateCategory> categories = db.findAllByWhere(
					StateCategory.class, "name='" + escapedProductName + "'");

			// 数据库中没有这样的别名情况时归入"其他"
			if (categories != null && categories.size() > 0) {
				// When several categories share the name, the first one returned is used.
				StateCategory category = categories.get(0);
				this.setCateId(category.getCateId());
				this.setParentCateId(category.getParentCateId());
				this.setParentCateName(category.getParentCateName());
			} else {
				// Fallback: cateId becomes the trimmed product name, or empty when it is null,
				// under parent id "-1000".
				this.setCateId(productName == null ? "" : productName.trim());
				this.setParentCateId("-1000");
				this.setParentCateName("其他");
			}
			// Each copy starts unread and not collected, overwriting any earlier flags on this
			// object.
			this.setReaded(false);
			this.setCollect(false);

		}
	}
}
