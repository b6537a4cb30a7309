/*
 * Feeds a list of mixed items to an AdapterView and picks each item's view class from a map keyed
 * by item class. getView looks up the Context constructor of the view class mapped to the item. It
 * reuses convertView only when its class is exactly that view class, and binds the item through
 * IObjectView.setObject.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public class ObjectsViewAdapter<O> extends BaseAdapter {
    private List<O> items;

    private Map<Class, Class> views;

    public ObjectsViewAdapter(List<O> items, Map<Class, Class> views) {
        this.views = null;

        this.views = views;

        this.items = items;
    }

    /**
     * Walks the map keys and takes the first class the item is an instance of, so when a class and
     * its superclass are both keys, the map's iteration order decides; the reflective lookup
     * repeats on every call.
     */
    private Constructor<View> getConstructor(int position) {
        O item = getItem(position);

        for (Class classItem : views.keySet()) {
            if (classItem.isInstance(item)) {
                try {
                    return views.get(classItem).getConstructor(Context.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Resolved per position because neighbouring items may map to different view classes; the
        // check below compares classes exactly, so a recycled view of a subclass is rebuilt.
        Constructor<View> constructor = getConstructor(position);

        // A recycled view is reused only when it is of the class this item maps to.
        if ((view == null) || (constructor == null) || (view.getClass() != constructor.getDeclaringClass())) {
            view = null;
            try {
                view = constructor.newInstance(parent.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (view != null) {
            ((IObjectView) view).setObject(getItem(position));
        }

        return view;
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;

        return items.size();
    }

    @Override
    public O getItem(int position) {
        if (items == null)
            return null;

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
