/*
 * Adapts a list of GridItems to a grid, one cell per item, with its picture loaded by Glide and
 * its date label. The label is shown only on the first item of a section, which means the list has
 * to be grouped by section before it is passed in.
 */
package com.valnoza.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnoza.app.R;
import com.valnoza.app.entity.GridItem;

import java.util.List;

/**
 * The captured pictures in a grid; the first picture of each date carries that date above it.
 */
public class StickyGridAdapter extends BaseAdapter {

    public List<GridItem> list;
    private Context context;

    public StickyGridAdapter(Context context, List<GridItem> list, GridView gridView) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list is treated as an empty one, so the grid shows nothing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // An item's id is its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is filled in again in full below, so no view keeps anything from its
        // last item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sticky_grid, parent, false);
        }
        GridItem item = list.get(position);
        TextView date = (TextView) convertView.findViewById(R.id.grid_date);
        date.setText(item.getTime());
        // Sections are compared with the item just before this one. For sections [0, 0, 1],
        // positions 0 and 2 show their date and position 1 does not.
        boolean firstOfDate = position == 0 || list.get(position - 1).getSection() != item.getSection();
        // INVISIBLE keeps the label's space, so the pictures stay at the same height in every cell
        // of a row.
        date.setVisibility(firstOfDate ? View.VISIBLE : View.INVISIBLE);
        ImageView image = (ImageView) convertView.findViewById(R.id.grid_image);
        // Glide loads the picture asynchronously, and a new request on a recycled ImageView
        // replaces the one it had before.
        Glide.with(context).load(item.getPath()).into(image);
        return convertView;
    }
}
