package com.pririto.custom.record.service;

public class ScreenCaptureService extends android.app.Service {
}
