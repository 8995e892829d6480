package com.zenvator.coberim.ui;

public interface ReloadListener {
	public void reload();
}
