package com.pririto.custom.record;

public class MusicCache  {
}
