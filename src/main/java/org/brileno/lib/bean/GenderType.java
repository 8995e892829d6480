/*
 * Gender values with their wire strings.
 */
package org.brileno.lib.bean;

public enum GenderType {
	FEMALE("female"), MALE("male");

	private String gender;

	private GenderType(String sex) {
		this.gender = sex;
	}

	public String GetValue() {
		return this.gender;
	}

	/**
	 * Instance method with a case-sensitive match: only "male" gives MALE, while null, "Male" and
	 * anything else give FEMALE.
	 */
	public GenderType ToGenderType(String value) {
		if (value != null && "male".equals(value))
			return GenderType.MALE;
		return GenderType.FEMALE;
	}
}
