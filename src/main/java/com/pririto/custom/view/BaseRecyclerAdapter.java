/*
 * Generic RecyclerView adapter where a subclass only picks a layout per view type and binds one
 * element. onCreateViewHolder inflates the layout that getLayoutId returns, and onBindViewHolder
 * hands the list element at the position to bindItem. BaseViewHolder caches child views by id, so
 * repeated binds skip the tree search.
 */
package com.pririto.custom.view;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.BaseViewHolder>{
    /**
     * Holds the caller's list by reference, so getItemCount and binding see later changes to it
     * once the adapter is notified.
     */
    private List<T> items;

    public BaseRecyclerAdapter(List<T> items){
        this.items = items;
    }

    public abstract int getLayoutId(int viewType);

    public abstract void bindItem(BaseViewHolder holder,T item,int position);
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        bindItem(holder,items.get(position),position);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return BaseViewHolder.create(parent,getLayoutId(viewType));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class BaseViewHolder extends RecyclerView.ViewHolder{
        private SparseArray<View> views;

        private View rootView;

        private BaseViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            views = new SparseArray<>();
        }
        public static BaseViewHolder create(ViewGroup parent, int layoutId){
            // Passing parent with attachToRoot false keeps the XML root's layout params, while
            // RecyclerView attaches the view itself.
            View rootView = LayoutInflater.from(parent.getContext()).inflate(layoutId,parent,false);
            return new BaseViewHolder(rootView);
        }

        /**
         * The cast is unchecked, so asking for the wrong view type fails with ClassCastException
         * at the caller. A missing id stores null, and because null counts as a cache miss it is
         * searched again on the next call.
         */
        public <T extends View> T findView(int viewId){
            T t = (T) views.get(viewId);
            if(t !=null){
                return t;
            }
            t = rootView.findViewById(viewId);
            views.put(viewId,t);
            return t;
        }

        public void setText2(int viewId,String txt){
            TextView tv = findView(viewId);
            tv.setText(txt);
        }
    }
}
