package com.pririto.custom.feed;

public class MessageManager {
}
