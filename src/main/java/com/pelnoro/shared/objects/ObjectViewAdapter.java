/*
 * Feeds a list to an AdapterView and shows every item in a view of one class built by reflection.
 * The view's Context constructor is looked up once, in the constructor. getView builds a view only
 * when no recycled one is passed, then binds the item through IObjectView.setObject. setItems
 * swaps the list and asks the AdapterView to redraw.
 */
package com.pelnoro.shared.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

public class ObjectViewAdapter<O, V> extends BaseAdapter {
    private List<O> items;

    private Constructor<V> viewconstructor;

    public ObjectViewAdapter(List<O> items, Class<V> viewclass) {
        this.viewconstructor = null;

        this.items = items;

        if (viewclass != null) {
            try {
                // getConstructor finds only a public constructor that takes exactly a Context; if
                // there is none, the stack trace is printed and viewconstructor stays null.
                this.viewconstructor = viewclass.getConstructor(Context.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IObjectView view = (IObjectView) convertView;

        if (view == null) {
            try {
                view = (IObjectView) viewconstructor.newInstance(parent.getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // getItemId returns the position itself, so this fetches the item at position.
        view.setObject(getItem((int) getItemId(position)));

        return (View) view;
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

    public void setItems(List<O> items) {
        this.items = items;

        this.notifyDataSetChanged();
    }
}
