/*
 * Replaces com.chinalwb.are.spans.AreUrlSpan of the rich-text editor library (a fork not served by
 * any registry this build reaches): a link over its name in AREditText, written as <a href>.
 */
package com.chinalwb.are.spans;

import android.text.style.URLSpan;

public class AreUrlSpan extends URLSpan {
    public AreUrlSpan(String url) {
        super(url);
    }
}
