/*
 * Maps integer apply states to constants and back; any code other than 1 or 2 becomes None.
 */
package com.zenvator.coberim.bean;

/**申请状态
 * 0:未申请
 * 1:申请中
 * 2:已同意
 */

public enum ApplyStatus {
	None(0), Applied (1), OK(2);

	private int status;
	ApplyStatus(int status){
		this.status  = status;
	}

	public static ApplyStatus ToApplyStatus(int status){
		switch (status){
			case 1:
				return Applied;
			case 2:
				return OK;
		}
		return None;
	}

	public int GetValue(){
		return status;
	}
}
