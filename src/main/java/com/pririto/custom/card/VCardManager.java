/*
 * Holds one process-wide VCard and keeps it as JSON in a file in the app's cache directory. init
 * must run before save or the first getCard, because both use the file set there. getCard reads
 * the file once, falling back to a new default card, and afterwards returns that same object;
 * callers edit it and call save to write it back. The static helpers map card input types to
 * Android InputType flags and share one KeyListener for each resulting flag value.
 */
package com.pririto.custom.card;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 单例
 */

public class VCardManager {
	private static final String cacheFileName = "vcard";
	private static VCardManager instance = null;
	private static final Object lock = new Object();
	private VCard card;
	private File cacheFile;

	private VCardManager() {

	}

	/**
	 * Double-checked creation: once the instance exists, the fast path returns it without taking
	 * the lock.
	 */
	public static VCardManager getInstance() {
		if (instance != null) return instance;
		synchronized (lock) {
			if (instance == null) {
				instance = new VCardManager();
			}
		}
		return instance;
	}

	public void init(@NonNull Context context) {
		cacheFile = new File(context.getCacheDir(), cacheFileName);
	}

	/**
	 * Does nothing until getCard has loaded a card. Any serialization or write exception is
	 * printed and swallowed, so the caller gets this back whether or not the write worked. The
	 * file write holds the same lock used for instance creation and for reads.
	 */
	public VCardManager save() {
		if (card == null) {
			return this;
		}
		if (!cacheFile.getParentFile().exists()) {
			cacheFile.getParentFile().mkdirs();
		}
		try {
			String json = new Gson().toJson(card);
			AppConstants.logError("名片", "VCard:" + json);
			synchronized (lock) {
				FileUtil.writeText(cacheFile, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	@NonNull
	private VCard readCard() {
		// A missing file, empty text, a null parse result or any exception all produce a fresh
		// default card, so this never returns null.
		if (!cacheFile.exists()) {
			return new VCard();
		}
		try {
			String json;
			synchronized (lock) {
				json = FileUtil.readText(cacheFile);
			}
			if (TextUtils.isEmpty(json)) {
				return new VCard();
			}
			AppConstants.logError("名片", "read VCard:" + json);
			final VCard card = new Gson().fromJson(json, VCard.class);
			return card == null ? new VCard() : card;
		} catch (Exception e) {
			e.printStackTrace();
			return new VCard();
		}
	}

	public VCard getCard() {
		if (card == null) {
			card = readCard();
		}
		return card;
	}


	/**
	 * Only url sets a separate variant; the other types combine class and variation into type. For
	 * example, email gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, while empty, null
	 * or unknown give plain TYPE_CLASS_TEXT.
	 */
	public static int toInputType(@VCard.ValueDef final String inputType) {
		int type;
		int variant = 0;
		if (TextUtils.isEmpty(inputType)) {
			type = InputType.TYPE_CLASS_TEXT;
		} else {
			switch (inputType) {
				case VCard.InputTypes.textType:
					type = InputType.TYPE_CLASS_TEXT;
					break;
				case VCard.InputTypes.urlType:
					type = InputType.TYPE_CLASS_TEXT;
					variant = InputType.TYPE_TEXT_VARIATION_URI;
					break;
				case VCard.InputTypes.numberType:
					type = InputType.TYPE_CLASS_NUMBER;
					break;
				case VCard.InputTypes.decimalType:
					type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case VCard.InputTypes.phoneType:
					type = InputType.TYPE_CLASS_PHONE;
					break;
				case VCard.InputTypes.dateType:
					type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
					break;
				case VCard.InputTypes.timeType:
					type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
					break;
				case VCard.InputTypes.datetimeType:
					type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL;
					break;
				case VCard.InputTypes.emailType:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				case VCard.InputTypes.addressType:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
					break;
				default:
					type = InputType.TYPE_CLASS_TEXT;
			}
		}
		return type | variant;
	}

	private final static Map<Integer, KeyListener> keyListeners = new HashMap<>(8);

	/**
	 * Listeners are cached by the computed int, so text, unknown and empty types share one
	 * listener. Each listener is a TextKeyListener with no capitalization and no autotext that
	 * reports that int as its input type.
	 */
	public static KeyListener getKeyListener(@VCard.ValueDef final String inputType) {
		final int type = toInputType(inputType);
		KeyListener listener = keyListeners.get(type);
		if (listener != null) {
			return listener;
		}
		listener = new TextKeyListener(TextKeyListener.Capitalize.NONE, false) {
			@Override
			public int getInputType() {
				return type;
			}
		};
		keyListeners.put(type, listener);
		return listener;
	}

}
