/*
 * Replaces com.bigkoo.convenientbanner.listener.OnItemClickListener of the ConvenientBanner
 * library (not served by any registry this build reaches): a tap on the page of data item position.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
