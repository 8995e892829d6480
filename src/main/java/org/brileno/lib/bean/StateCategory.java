/*
 * Plain category record: a category id and name, the parent's id and name, and an int apply
 * status, each with a getter and setter.
 */
package org.brileno.lib.bean;

/**
 * FinalDb stores this class in its own table with id as the key. applyStatus holds an ApplyStatus
 * value.
 */
public class StateCategory {
	/**
	 * Row key; unlike the other fields, it has no getter or setter in this class.
	 */
	private int id;
	private String cateId;
	private String name;
	private String parentCateId;
	private String parentCateName;
	private int applyStatus;

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentCateId() {
		return parentCateId;
	}

	public void setParentCateId(String parentCateId) {
		this.parentCateId = parentCateId;
	}

	public String getParentCateName() {
		return parentCateName;
	}

	public void setParentCateName(String parentCateName) {
		this.parentCateName = parentCateName;
	}

	public int getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(int applyStatus) {
		this.applyStatus = applyStatus;
	}
}
