/*
 * Builds one MainPageFragment per page entry, where each entry pairs a page id with its model in
 * insertion order. addPage and clearPages change the list without notifying the pager, so the
 * owner must call notifyDataSetChanged afterwards.
 */
package com.pririto.custom.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pririto.custom.main.MainPageFragment;
import com.pririto.custom.main.MainPageModel;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "h";

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private static final class PageEntry {
        private final long pageId;
        private final MainPageModel pageModel;

        PageEntry(long pageId, MainPageModel pageModel) {
            this.pageId = pageId;
            this.pageModel = pageModel;
        }

        static long getPageId(PageEntry pageEntry) {
            return pageEntry.pageId;
        }

        static MainPageModel getPageModel(PageEntry pageEntry) {
            return pageEntry.pageModel;
        }
    }

    private final ArrayList<PageEntry> pages = new ArrayList<>();

    public void addPage(long pageId, MainPageModel pageModel) {
        pages.add(new PageEntry(pageId, pageModel));
    }

    public void clearPages() {
        pages.clear();
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is created on each call; the state adapter calls this only when no
        // fragment exists for the position and then restores any saved state into it.
        PageEntry pageEntry = pages.get(position);

        // Only the first page receives its model up front
        return MainPageFragment.newInstance(PageEntry.getPageId(pageEntry), position == 0 ? PageEntry.getPageModel(pageEntry) : null);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
