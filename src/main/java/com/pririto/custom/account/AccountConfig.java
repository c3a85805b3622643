/*
 * Holds account settings that Gson fills from JSON, with each field mapped to its key by
 * @SerializedName, so renaming a Java field leaves the JSON key unchanged.
 */
package com.pririto.custom.account;

import com.google.gson.annotations.SerializedName;

public class AccountConfig {
	@SerializedName("reward_service")
	public int rewardService;

	@SerializedName("withdrawMinAmount")
	public double withdrawMinAmount;

	@SerializedName("withdraw_url")
	public String withdrawUrl;

	@SerializedName("showtip_if_nopbwork")
	public  int showTipIfNoPbWork;

	@SerializedName("must_bindtel")
	public int mustBindTel;

	@SerializedName("regmode")
	public int regMode;

	@SerializedName("badwordnotice")
	public String badWordNotice;
	
}
