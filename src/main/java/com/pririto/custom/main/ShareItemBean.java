/*
 * Gson mapping of one share entry: product type, count, title, URL and a command detail, read from
 * their JSON keys.
 */
package com.pririto.custom.main;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.common.CmdHelper;

public class ShareItemBean {
	@SerializedName("prodtype")
	String prodType;
	@SerializedName("count")
	int count;
	@SerializedName("title")
	String title;
	@SerializedName("url")
	String url;
	@SerializedName("cmd")
	CmdHelper.CmdDetail cmd;
}
