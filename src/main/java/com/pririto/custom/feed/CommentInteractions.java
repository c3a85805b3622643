package com.pririto.custom.feed;

public class CommentInteractions {
}
