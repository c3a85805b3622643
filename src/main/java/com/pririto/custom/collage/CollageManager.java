package com.pririto.custom.collage;

public class CollageManager {
}
