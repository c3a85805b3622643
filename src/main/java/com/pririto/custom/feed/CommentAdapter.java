package com.pririto.custom.feed;

public class CommentAdapter {
}
