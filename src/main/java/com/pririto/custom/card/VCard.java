/*
 * Models a business card as a flat list of properties, each carrying a key (flag), a display
 * label, an input type, a required flag and a value. A new card starts with one empty property for
 * each key in PropertyNames.allKeys, with its label from labelOf and its input type from
 * inputTypeOf; only name and phone are marked required. Values are read and written by key,
 * optionally narrowed by display name, and setValueNamed appends a plain text property for a key
 * the card does not hold yet. Static helpers turn an input type into character filters for text
 * fields and read a value from a plain list of beans.
 */
package com.pririto.custom.card;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 名片
 */
public class VCard {

	/**
	 * Serialized under properties. It can hold several entries with the same flag, which are told
	 * apart by display name.
	 */
	@SerializedName("properties")
	public final ArrayList<VCardProperty> properties;

	/**
	 * Source-only marker for strings meant to be PropertyNames keys; it carries no constraint of
	 * its own.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface KeyDef {

	}

	/**
	 * Source-only marker for strings meant to be InputTypes values; it carries no constraint of
	 * its own.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ValueDef {

	}

	public static class CardExtraKeys {
		// 个人介绍
		public final static String personalIntroKey = "personalintro";
		// 公司介绍
		public final static String companyIntroKey = "companyintro";
		// 产品介绍
		public final static String prodIntroKey = "prodintro";
		// 公司电话
		public final static String companyTelKey = "companytel";
		// 公司地址
		public final static String companyAddrKey = "companyaddr";
	}

	public static class PropertyNames {
		public static final String nameKey = "name";
		public static final String phoneKey = "phone";
		public static final String companyKey = "company";
		public static final String telKey = "tel";
		public static final String jobTitleKey = "jobtitle";
		public static final String departmentKey = "department";
		public static final String faxKey = "fax";
		public static final String emailKey = "email";
		public static final String addrKey = "addr";
		public static final String postcodeKey = "postcode";
		public static final String webKey = "web";
		public static final String qqKey = "qq";
		public static final String weixinKey = "weixin";
		public static final String weiboKey = "weibo";
		public static final String alipayKey = "alipay";

		/**
		 * This order sets the order of properties in a new card, and isKnownProperty scans this
		 * array.
		 */
		public final static String[] allKeys = new String[]{nameKey, phoneKey, companyKey, departmentKey, jobTitleKey, telKey, faxKey,
				emailKey, addrKey, postcodeKey, webKey, qqKey, weixinKey, weiboKey, alipayKey};

		/**
		 * These two keys are the only ones marked required when a new card is built.
		 */
		public static boolean isNameOrPhone(@KeyDef String key) {
			return nameKey.equals(key) || phoneKey.equals(key);
		}

		/**
		 * Linear, case-sensitive scan of allKeys; a null or empty key is never known.
		 */
		public static boolean isKnownProperty(@KeyDef String key) {
			if (TextUtils.isEmpty(key)) return false;
			for (String item : allKeys) {
				if (key.equals(item)) return true;
			}
			return false;
		}
	}

	public static class InputTypes {
		public static final String textType = "text";
		public static final String urlType = "url";
		public static final String numberType = "number";
		public static final String decimalType = "decimal";
		public static final String phoneType = "phone";
		public static final String dateType = "date";
		public static final String timeType = "time";
		public static final String datetimeType = "datetime";
		public static final String emailType = "email";
		public static final String addressType = "address";
	}

	/**
	 * Only number, phone and datetime produce a filter. Every other listed type, an unknown type,
	 * null or empty returns an empty array, so input is left unrestricted.
	 */
	@NonNull
	public static InputFilter[] inputFiltersFor(@ValueDef final String inputType) {
		if (TextUtils.isEmpty(inputType)) {
			return new InputFilter[0];
		}
		ArrayList<InputFilter> filters = new ArrayList<>();

		switch (inputType) {
			case InputTypes.textType:
				break;
			case InputTypes.urlType:
				break;
			case InputTypes.numberType:
				filters.add(VCard::digitsOnlyFilter);
				break;
			case InputTypes.decimalType:
				break;
			case InputTypes.phoneType:
				filters.add(new InputFilter() {
					private boolean isSignChar(char c) {
						return (c == '+' || c == '*' || c == '#' || c == ',' || c == ';' || c == '-');
					}

					@Override
					public CharSequence filter(CharSequence source, int start, int end,
					                           Spanned dest, int dstart, int dend) {
						// Keeps digits and the signs + * # , ; -, so '+86 138-0000' becomes
						// '+86138-0000' with the space dropped. Every character of source is
						// checked, and the kept ones are returned as the replacement text.
						if (source == null) {
							return "";
						} else {
							StringBuilder builder = new StringBuilder();
							int len = source.length();
							char c;
							for (int i = 0; i < len; i++) {
								c = source.charAt(i);
								if (c >= '0' && c <= '9') {
									builder.append(c);
								} else if (isSignChar(c)) {
									builder.append(c);
								}
							}
							return builder;
						}
					}
				});
				break;
			case InputTypes.dateType:
				break;
			case InputTypes.timeType:
				break;
			case InputTypes.datetimeType:
				filters.add(VCard::dateTimeFilter);
				break;
			case InputTypes.emailType:
				break;
			case InputTypes.addressType:
				break;
			default:
		}
		return filters.toArray(new InputFilter[filters.size()]);
	}

	@NonNull
	public static String labelOf(@KeyDef final String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		String name = "";
		switch (key) {
			case PropertyNames.nameKey:
				name = "姓名";
				break;
			case PropertyNames.phoneKey:
				name = "手机";
				break;
			case PropertyNames.departmentKey:
				name = "部门";
				break;
			case PropertyNames.companyKey:
				name = "公司";
				break;
			case PropertyNames.jobTitleKey:
				name = "职位";
				break;
			case PropertyNames.telKey:
				name = "座机";
				break;
			case PropertyNames.faxKey:
				name = "传真";
				break;
			case PropertyNames.emailKey:
				name = "邮箱";
				break;
			case PropertyNames.addrKey:
				name = "地址";
				break;
			case PropertyNames.postcodeKey:
				name = "邮编";
				break;
			case PropertyNames.webKey:
				name = "网址";
				break;
			case PropertyNames.qqKey:
				name = "QQ";
				break;
			case PropertyNames.weixinKey:
				name = "微信";
				break;
			case PropertyNames.weiboKey:
				name = "微博";
				break;
			case PropertyNames.alipayKey:
				name = "支付宝";
				break;
			default:
		}
		return name;
	}

	/**
	 * 内部属性
	 */
	public static class VCardBean implements Parcelable {
		/**
		 * 标志
		 */
		@SerializedName("flagstr")
		public String flagStr;
		/**
		 * 标志
		 */
		@SerializedName("flag")
		public String flag;
		/**
		 * 值
		 */
		@SerializedName("value")
		public String value;

		/**
		 * flagStr stays null here; only Gson or a parcel fills it.
		 */
		public VCardBean(String flag, String value) {
			this.flag = flag;
			this.value = value;
		}

		/**
		 * Creates a new Gson on each call; malformed JSON makes Gson throw.
		 */
		public static VCardBean fromJson(String json) {
			return new Gson().fromJson(json, VCardBean.class);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order flagStr, flag, value must match the Parcel constructor below, which
			// reads in the same order.
			dest.writeString(this.flagStr);
			dest.writeString(this.flag);
			dest.writeString(this.value);
		}

		protected VCardBean(Parcel in) {
			this.flagStr = in.readString();
			this.flag = in.readString();
			this.value = in.readString();
		}

		public static final Parcelable.Creator<VCardBean> CREATOR = new Parcelable.Creator<VCardBean>() {
			@Override
			public VCardBean createFromParcel(Parcel source) {
				return new VCardBean(source);
			}

			@Override
			public VCardBean[] newArray(int size) {
				return new VCardBean[size];
			}
		};
	}

	public static class VCardProperty extends VCardBean {
		@SerializedName("name")
		public String displayName;
		@SerializedName("inputType")
		public String inputType;
		@SerializedName("needFilled")
		public boolean needFilled;

		/**
		 * displayName is serialized under the JSON key name, and needFilled stores the required
		 * argument.
		 */
		public VCardProperty(@KeyDef String flag, String displayName, @ValueDef String inputType, boolean required, String value) {
			super(flag, value);
			this.displayName = displayName;
			this.inputType = inputType;
			this.needFilled = required;
		}
	}

	public VCard() {
		// The capacity equals the length of allKeys, so the 15 default entries fit without the
		// list growing.
		properties = new ArrayList<>(PropertyNames.allKeys.length);
		for (@KeyDef String key : PropertyNames.allKeys) {
			properties.add(new VCardProperty(key, labelOf(key), inputTypeOf(key), PropertyNames.isNameOrPhone(key), null));
		}
	}

	@NonNull
	private static String inputTypeOf(@KeyDef String key) {
		if (TextUtils.isEmpty(key)) {
			return InputTypes.textType;
		}
		switch (key) {
			case PropertyNames.postcodeKey:
				return InputTypes.numberType;
			case PropertyNames.addrKey:
				return InputTypes.addressType;
			case PropertyNames.emailKey:
				return InputTypes.emailType;
			case PropertyNames.webKey:
				return InputTypes.urlType;
			case PropertyNames.telKey:
			case PropertyNames.phoneKey:
			case PropertyNames.faxKey:
				return InputTypes.phoneType;
			case PropertyNames.nameKey:
			case PropertyNames.companyKey:
			case PropertyNames.departmentKey:
			case PropertyNames.jobTitleKey:
			case PropertyNames.qqKey:
			case PropertyNames.weixinKey:
			case PropertyNames.weiboKey:
			case PropertyNames.alipayKey:
			default: {
				return InputTypes.textType;
			}
		}
	}

	/**
	 * Target of the number filter: keeps only ASCII digits, so '12 34-5' becomes '12345'.
	 */
	private static CharSequence digitsOnlyFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (source == null) {
			return "";
		} else {
			StringBuilder builder = new StringBuilder();
			int len = source.length();
			char c;
			for (int i = 0; i < len; i++) {
				c = source.charAt(i);
				if (c >= '0' && c <= '9') {
					builder.append(c);
				}
			}
			return builder;
		}
	}

	/**
	 * Keeps digits and the separators '-', space, ':' and '.', so '1/2 3:4' becomes '12 3:4'.
	 */
	private static CharSequence dateTimeFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (source == null) {
			return "";
		} else {
			StringBuilder builder = new StringBuilder();
			int len = source.length();
			char c;
			for (int i = 0; i < len; i++) {
				c = source.charAt(i);
				if (c >= '0' && c <= '9') {
					builder.append(c);
				} else if (c == '-') {
					builder.append(c);
				} else if (c == ' ') {
					builder.append(c);
				} else if (c == ':') {
					builder.append(c);
				} else if (c == '.') {
					builder.append(c);
				}
			}
			return builder;
		}
	}

	/**
	 * Returns null only for an empty key. Otherwise it returns a new list, possibly empty, of
	 * every property whose flag equals the key, in card order.
	 */
	private ArrayList<VCardProperty> findProperties(@KeyDef String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		ArrayList<VCardProperty> list = new ArrayList<>();
		for (VCardProperty property : properties) {
			if (key.equals(property.flag)) {
				list.add(property);
			}
		}
		return list;
	}

	@NonNull
	public String getValue(@KeyDef String key) {
		return getValueNamed(key, null);
	}

	@NonNull
	public String getValueNamed(@KeyDef String key, String displayName) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}
		ArrayList<VCardProperty> list = findProperties(key);
		if (list == null || list.isEmpty()) {
			// 属性不存在
			return "";
		}
		VCardProperty item;
		if (!TextUtils.isEmpty(displayName)) {
			for (Iterator<VCardProperty> iterator = list.iterator(); iterator.hasNext(); ) {
				item = iterator.next();
				if (displayName.equals(item.displayName)) {
					return item.value != null ? item.value : "";
				}
			}
		}
		for (Iterator<VCardProperty> iterator = list.iterator(); iterator.hasNext(); ) {
			item = iterator.next();
			if (item.value != null) {
				return item.value;
			}
		}
		return "";
	}

	public VCard setValue(@KeyDef String key, String value) {
		return setValueNamed(key, value, null);
	}

	public VCard setValueNamed(@KeyDef String key, String value, String displayName) {
		if (TextUtils.isEmpty(key)) {
			return this;
		}
		// A null value becomes an empty string only when an existing property is updated; a newly
		// added property keeps null.
		String text = value;
		if (text == null) {
			text = "";
		}
		ArrayList<VCardProperty> list = findProperties(key);
		if (list == null || list.isEmpty()) {
			// 新增的属性保存传入的原始值
			properties.add(new VCardProperty(key, displayName, InputTypes.textType, false, value));
			return this;
		}

		VCardProperty item;
		if (!TextUtils.isEmpty(displayName)) {
			for (Iterator<VCardProperty> iterator = list.iterator(); iterator.hasNext(); ) {
				item = iterator.next();
				if (displayName.equals(item.displayName)) {
					item.value = text;
					return this;
				}
			}
		}
		// With no display-name match, the first property with this flag is overwritten and any
		// others are left untouched.
		item = list.get(0);
		item.value = text;
		return this;
	}

	/**
	 * 从属性列表中提取值.
	 * <p>取特定{@code flag}的值</p>
	 *
	 * @param flag 取值的标志 {@link VCardBean#flag}
	 */
	public static String getValueFromList(List<VCardBean> list, @KeyDef String flag) {
		// Returns the value of the first bean whose flag matches, turning null into an empty
		// string. Unlike getValueNamed, a null value here does not move on to later beans.
		if (flag == null || list == null || list.isEmpty()) {
			return "";
		}
		for (VCardBean value : list) {
			if (flag.equals(value.flag)) {
				return value.value != null ? value.value : "";
			}
		}
		return "";
	}
}
