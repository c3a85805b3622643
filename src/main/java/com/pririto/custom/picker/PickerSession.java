package com.pririto.custom.picker;

public class PickerSession {
}
