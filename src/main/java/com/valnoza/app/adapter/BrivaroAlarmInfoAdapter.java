/*
 * Builds alarm-history rows from a list that mixes two entity types. AlarmEntity items show as
 * motion alarms and RingEntity items as visits. Each row gets its own icon and text, an HH:mm:ss
 * time, and the stored picture whose key is the same timestamp. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.valnoza.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnoza.app.R;
import com.valnoza.app.data.PicTable;
import com.valnoza.app.data.PicTableModule;
import com.valnoza.app.entity.AlarmEntity;
import com.valnoza.app.entity.RingEntity;
import com.valnoza.app.utils.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BrivaroAlarmInfoAdapter extends BaseAdapter {

    private Context context;
    private List<?> dataList;
    private int record;

    public BrivaroAlarmInfoAdapter(Context context, List<?> dataList, int record) {
        this.context = context;
        this.dataList = dataList;
        this.record = record;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem and getView are not called for it.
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_info, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Chooses the binding by runtime class. An item of any other type leaves the recycled row
        // showing whatever it held before.
        if (dataList.get(position) instanceof AlarmEntity) {
            AlarmEntity alarmEntity = (AlarmEntity) dataList.get(position);
            holder.mIconRecord.setBackgroundResource(R.mipmap.icon_alarm_info);
            // The timestamp is read as milliseconds since the epoch, and the same value is then
            // used as the picture key.
            holder.mTimeTv.setText(getLocalAlarmPicTime(Long.valueOf(alarmEntity.getTime())));
            holder.mContextTv.setText(R.string.body_alarm);
            showPicture(holder.mAlarmImv, alarmEntity.getTime());
        } else if (dataList.get(position) instanceof RingEntity) {
            RingEntity ringEntity = (RingEntity) dataList.get(position);
            holder.mIconRecord.setBackgroundResource(R.mipmap.icon_visit);
            holder.mTimeTv.setText(getLocalAlarmPicTime(Long.valueOf(ringEntity.getRingtime())));
            holder.mContextTv.setText(R.string.visit_info);
            showPicture(holder.mAlarmImv, ringEntity.getRingtime());
        }

        return convertView;
    }

    // 获取本地路径: shows the stored picture taken at picDate, or none, so a recycled row drops
    // the picture of the entry it showed before.
    private void showPicture(ImageView view, long picDate) {
        PicTable picTable = PicTableModule.getSinglePic(picDate);
        if(picTable != null){
            DebugUtil.log("path: "+picTable.localPath);
            Glide.with(context).load(picTable.localPath).into(view);
        } else {
            Glide.clear(view);
        }
    }

    // 返回时分秒格式
    public String getLocalAlarmPicTime(Long time) {
        // Formats in the device's default time zone. For example, 3661000 ms gives "01:01:01" when
        // that zone is UTC.
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }

    /**
     * Holds the four child views looked up once at inflation, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView mAlarmImv, mIconRecord;
        public TextView mTimeTv, mContextTv;

        private ViewHolder(View convertView) {
            mAlarmImv = (ImageView) convertView.findViewById(R.id.alarm_imv);
            mTimeTv = (TextView) convertView.findViewById(R.id.time_tv);
            mContextTv = (TextView) convertView.findViewById(R.id.context_tv);
            mIconRecord = (ImageView) convertView.findViewById(R.id.icon_record);
        }
    }
}
