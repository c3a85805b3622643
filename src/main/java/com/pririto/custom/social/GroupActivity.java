package com.pririto.custom.social;

public class GroupActivity {
}
