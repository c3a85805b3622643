package com.pririto.custom.screenrecorder;

public class EncoderConfig  {
}
