/*
 * Callback a dialog calls so its owner reloads its data.
 */
package com.zenvator.coberim.ui;

public interface ClickListener {
	public void reload();
}
