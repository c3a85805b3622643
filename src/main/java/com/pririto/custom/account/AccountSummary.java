/*
 * Holds an account's balance, withdrawal and income amounts, along with reward words and an unread
 * reward count, filled by Gson from the JSON keys in the annotations. Each Text getter passes its
 * raw double through AppUtils.formatMoney for display, while the plain getters return the stored
 * value unchanged.
 */
package com.pririto.custom.account;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.util.AppUtils;

/**
 * 账户余额汇总
 */
public class AccountSummary {
	/**
	 * 余额
	 */
	@SerializedName("balance")
	private double balance;

	/**
	 * 提现金额
	 */
	@SerializedName("withdraw")
	private double withdraw;

	/**
	 * 收入
	 */
	@SerializedName("income")
	private double income;

	/**
	 * 打赏留言
	 */
	@SerializedName("rewardwords")
	private String rewardWords;

	/**
	 * 用户未读打赏记录条目数
	 */
	@SerializedName("reward_unread_count")
	private int rewardUnreadCount;

	public double getBalance() {
		return balance;
	}

	public String getBalanceText() {
		return AppUtils.formatMoney(balance);
	}

	public double getIncome() {
		return income;
	}

	public String getIncomeText() {
		return AppUtils.formatMoney(income);
	}

	public String getRewardWords() {
		return rewardWords;
	}

	/**
	 * Stays 0 when the JSON omits reward_unread_count, because Gson leaves absent primitive fields
	 * at their default.
	 */
	public int getRewardUnreadCount() {
		return rewardUnreadCount;
	}

	public double getWithdraw() {
		return withdraw;
	}

	public String getWithdrawText() {
		return AppUtils.formatMoney(withdraw);
	}

	public void setRewardWords(String rewardWords) {
		this.rewardWords = rewardWords;
	}
}
