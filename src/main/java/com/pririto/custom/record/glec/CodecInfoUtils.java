package com.pririto.custom.record.glec;

public class CodecInfoUtils  {
}
