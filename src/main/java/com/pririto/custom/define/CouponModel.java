package com.pririto.custom.define;

import com.pririto.custom.bean.BaseBean;

public class CouponModel implements BaseBean {
}
