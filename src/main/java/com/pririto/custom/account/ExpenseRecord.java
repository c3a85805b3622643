package com.pririto.custom.account;

import com.google.gson.annotations.SerializedName;
import com.pririto.custom.util.AppUtils;

/**
 * One row of the wallet's expense page (AccountApi.getExpenseRecords): a withdrawal or a payment
 * out of the wallet. sortKey is the paging key of the next request.
 */
public class ExpenseRecord {
    @SerializedName("money")
    private double money;
    @SerializedName("sortkey")
    private long sortKey;
    @SerializedName("createtime")
    private String createTime;
    @SerializedName("title")
    private String title;

    public String getMoneyText() {
        return AppUtils.formatMoney(money);
    }

    public double getMoney() {
        return money;
    }

    public long getSortKey() {
        return sortKey;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getTitle() {
        return title;
    }
}
