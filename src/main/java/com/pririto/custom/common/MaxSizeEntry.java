/*
 * Keeps, per name, the largest width and height reported so far in a caller-owned list. updateMax
 * adds an entry the first time a name appears and afterwards raises each dimension independently:
 * reporting 100x50 then 80x120 leaves 100x120.
 */
package com.pririto.custom.common;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * 更新图片最大尺寸
 */
public class MaxSizeEntry {
	public String name;
	public int maxWidth;
	public int maxHeight;

	public MaxSizeEntry(String name, int maxWidth, int maxHeight) {
		this.name = name;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * 只保留最大尺寸
	 */
	public static void updateMax(@NonNull List<MaxSizeEntry> list, @NonNull String name, int width, int height) {
		MaxSizeEntry item = findByName(list, name);
		if (item == null) {
			list.add(new MaxSizeEntry(name, width, height));
		} else {
			item.maxWidth = Math.max(item.maxWidth, width);
			item.maxHeight = Math.max(item.maxHeight, height);
		}
	}

	/**
	 * Linear scan returning the first entry whose name equals the given one, or null.
	 */
	public static MaxSizeEntry findByName(@NonNull List<MaxSizeEntry> list, @NonNull String name) {
		for (MaxSizeEntry item : list) {
			if (name.equals(item.name)) {
				return item;
			}
		}
		return null;
	}
}
