/*
 * Adapts a list of strings to an AdapterView, showing each one as the text of a platform
 * simple_list_item_1 row in list order.
 */
package com.zallador.xuebacamera.UI.ImageListViewActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the change_subject dialog: one plain text row per subject name, in list order.
 */
public class LableSelectAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * This holds the caller's list itself, not a copy, so getCount and getView always read its
     * current contents.
     */
    private List<String> datas;

    public LableSelectAdapter(Context context, List<String> datas) {
        this.mInflater = LayoutInflater.from(context);
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id names a row slot rather than a subject and changes when
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row passed in by the list view is reused. Only a missing row is inflated,
        // with parent supplied for layout params but not attached.
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // The root of simple_list_item_1 is a TextView, so the cast holds for every row this
        // method inflates.
        TextView textView = (TextView) convertView;
        textView.setText(datas.get(position));
        return convertView;
    }
}
