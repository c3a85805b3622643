package com.pririto.custom.mv;

public class CreationFragment extends com.pririto.custom.bean.BaseFragment {
}
