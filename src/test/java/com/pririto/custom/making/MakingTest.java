package com.pririto.custom.making;

import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.JobTest;
import com.pririto.custom.account.SignIn;
import com.pririto.custom.article.CoverImageSelectActivity;
import com.pririto.custom.main.MainActivity;

import org.robolectric.shadows.ShadowToast;

/** The making jobs' shared steps: the app's start, and taps on list rows and grid cells. */
public abstract class MakingTest extends JobTest {

    /** From the launcher to the main screen (the agreement and the guide on a first start). */
    protected void start() throws Exception {
        app.launch();
        for (int i = 0; i < 10 && !(app.activity() instanceof MainActivity); i++) {
            if (app.screen().contains("同意")) app.tap("同意");
            else if (app.screen().contains("立即体验")) app.tap("立即体验");
            else if (app.activity() instanceof CoverImageSelectActivity) app.back();
            else app.settle(500);
        }
        app.settle(1000);
    }

    /** Signs in from the app's start and comes back to the home tab. */
    protected String signIn(String phone) throws Exception {
        String userId = SignIn.as(app, server, phone);
        app.tap("#tab_indicator_0");
        return userId;
    }

    /** Taps the row of a list (ListView, GridView) that shows this text. */
    protected void tapRow(String text) throws Exception {
        View view = app.find(text, false);
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int at = list.getPositionForView(view);
        list.performItemClick(view, at, list.getItemIdAtPosition(at));
        app.settle(500);
    }

    /** Taps the view with this id inside cell AT of the RecyclerView GRID (#id), or the cell itself for null. */
    protected void tapCell(String grid, int at, String id) throws Exception {
        RecyclerView list = (RecyclerView) app.find(grid, false);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(at);
        if (holder == null) throw new AssertionError("no cell " + at + " of " + list.getAdapter().getItemCount()
                + " (" + list.getChildCount() + " shown, " + list.getWidth() + "x" + list.getHeight() + ")\n" + app.screen());
        View cell = holder.itemView;
        View target = id == null ? cell
                : cell.findViewById(cell.getResources().getIdentifier(id, "id", cell.getContext().getPackageName()));
        target.performClick();
        app.settle(500);
    }

    /** Scrolls the RecyclerView LIST (#id) down until TEXT shows. */
    protected void scrollTo(String list, String text) throws Exception {
        RecyclerView view = (RecyclerView) app.find(list, false);
        for (int i = 0; i < view.getAdapter().getItemCount() && !app.screen().contains(text); i++) {
            view.scrollToPosition(i);
            app.settle(100);
        }
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }
}
