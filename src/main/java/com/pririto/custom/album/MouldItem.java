package com.pririto.custom.album;

public class MouldItem  {
}
