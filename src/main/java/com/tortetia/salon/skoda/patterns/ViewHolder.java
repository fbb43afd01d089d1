package com.tortetia.salon.skoda.patterns;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    private ViewHolder() {
    }

    /**
     * Returns the child with the given id, cached in a SparseArray kept in the view's tag, so a
     * recycled row looks each child up only once. The view's tag must not be used for anything else.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
