package com.pririto.custom.adapter;

public class TemplateAdapter {
}
