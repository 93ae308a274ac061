/*
 * List adapter whose rows inflate item_capture and keep its nested grid and time label in a
 * ViewHolder stored in the row's tag. The row count follows the size of the list passed in, and
 * getView returns the inflated or recycled row as it is.
 */
package com.valnoza.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnoza.app.R;
import com.valnoza.app.views.MyGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BrivaroCaptureAdapter extends BaseAdapter {

    private Context context;
    private List<?> dataList;
    private int record;

    public BrivaroCaptureAdapter(Context context, List<?> dataList, int record) {
        this.context = context;
        this.dataList = dataList;
        this.record = record;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return (dataList != null) ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no recycled view. Otherwise the holder saved in the tag is
        // reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_capture, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        return convertView;
    }

    // 返回时分秒格式
    public String getLocalAlarmPicTime(Long time) {
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    /**
     * Caches the row's nested grid and time label so recycled rows skip the lookups.
     */
    private class ViewHolder {
        public MyGridView mImageGrid;
        public TextView mTimeTv;

        private ViewHolder(View convertView) {
            mImageGrid = (MyGridView) convertView.findViewById(R.id.image_grid);
            mTimeTv = (TextView) convertView.findViewById(R.id.time_tv);
        }
    }
}
