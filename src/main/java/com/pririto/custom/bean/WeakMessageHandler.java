/*
 * Holds its MessageReceiver through a weak reference so that queued messages don't keep an
 * activity or fragment alive. handleMessage drops a message when the receiver has been collected,
 * is an activity that is finishing, or is a framework or androidx fragment that is detached.
 * Otherwise it passes the message to onMessageReceived, and receivers of other types always get
 * it.
 */
package com.pririto.custom.bean;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class WeakMessageHandler extends Handler {

    private final WeakReference<MessageReceiver> ref;

    public WeakMessageHandler(MessageReceiver receiver) {
        ref = new WeakReference<MessageReceiver>(receiver);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        MessageReceiver receiver = ref.get();
        if (null == receiver) {
            return;
        }

        if(receiver instanceof Activity){
            if(((Activity)receiver).isFinishing()){
                return;
            }
        }else if(receiver instanceof Fragment){
            if(((Fragment)(receiver)).isDetached()){
                return;
            }
        }else if(receiver instanceof androidx.fragment.app.Fragment){
            if(((androidx.fragment.app.Fragment)(receiver)).isDetached()){
                return;
            }
        }

        receiver.onMessageReceived(msg);
    }
}
