package com.pririto.custom.define;

public class TaskDatabase {
}
