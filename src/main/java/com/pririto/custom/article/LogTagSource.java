package com.pririto.custom.article;

public class LogTagSource extends androidx.fragment.app.Fragment {
}
