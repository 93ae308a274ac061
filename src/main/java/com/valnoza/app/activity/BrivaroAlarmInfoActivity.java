/*
 * Lists alarm or visitor-ring records passed as a JSON array in the "ALARMS" or "RINGS" extra. For
 * each record where PicTableModule.isHasBidAndDate with its bid and time returns false, it gets
 * the picture URL, queues a download named after the record's time and saves a row with isRead 1.
 * When a download finishes, the listener reads the time back out of the file name and stores the
 * local path on the row with that date. Tapping an item whose row has a local path sets isRead to
 * 0 and opens the picture viewer.
 */
package com.valnoza.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.valnoza.app.ICVSSUserModule;
import com.valnoza.app.R;
import com.valnoza.app.adapter.BrivaroAlarmInfoAdapter;
import com.valnoza.app.data.PicTable;
import com.valnoza.app.data.PicTableModule;
import com.valnoza.app.data.PicTable_Table;
import com.valnoza.app.entity.AlarmEntity;
import com.valnoza.app.entity.RingEntity;
import com.valnoza.app.utils.DebugUtil;
import com.valnoza.app.utils.DownloadUtil;
import com.valnoza.app.utils.FileUtil;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @功能 报警消息详情
 */

public class BrivaroAlarmInfoActivity extends BrivaroBaseActivity
{
    private ListView                        mList;
    private Activity                        mActivity;
    /**
     * Mode values passed to the adapter to say which entity type dataList holds.
     */
    public static final int                 IS_ALARM = 99;
    public static final int                 IS_VISIT = 100;
    private BrivaroAlarmInfoAdapter           mAdapter;

    private TextView                        title;

    private static ICVSSUserInstance        icvss;
    /**
     * Holds either AlarmEntity or RingEntity items, never a mix; the casts in init and the
     * instanceof checks in the click handler both rely on that.
     */
    private List<?>                         dataList = new ArrayList<>();
    /**
     * Download request id, incremented for each queued download. onFinish ignores it and finds the
     * row by file name instead.
     */
    public    int                           what = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brivaro_alarm_info);
        mActivity = this;
        init();
    }

    @SuppressWarnings("unchecked")
    private void init()
    {
        icvss =  ICVSSUserModule.getInstance(null).getIcvss();
        title = (TextView) findViewById(R.id.title);
        Calendar cal = Calendar.getInstance();
        DebugUtil.log("毫秒值= " + cal.getTimeInMillis());

        String alarms = getIntent().getStringExtra("ALARMS");
        String rings = getIntent().getStringExtra("RINGS");
        // ALARMS wins when both extras are present; an empty or missing value falls through to
        // RINGS.
        if (!TextUtils.isEmpty(alarms)){
            DebugUtil.log("alarms=" + alarms);
            title.setText(R.string.alarm_info);
            dataList = JSONArray.parseArray(alarms,AlarmEntity.class);
            for (int i =0;i<dataList.size();i++){

                if (PicTableModule.isHasBidAndDate(((AlarmEntity)(dataList.get(i))).getBid(), ((AlarmEntity)(dataList.get(i))).getTime())){
                    continue;
                }
                //获取该报警的 url 图片链接
                URL url = icvss.brivaroGetThumbUrl(((AlarmEntity)(dataList.get(i))).getPvid().get(0), ((AlarmEntity)(dataList.get(i))).getBid());
                DebugUtil.log("Url=" + url);
                //去下载图片,并添加到本地数据库
                DownloadUtil.getInstance().download(what++,
                        new DownloadRequest(url.toString(), RequestMethod.GET, FileUtil.getAlarmPath(),
                                ((AlarmEntity)(dataList.get(i))).getTime() + ".jpg", true, true), downloadListener);
                // The row is saved right after the request is queued, so it has no localPath until
                // the download finishes.
                PicTable picTable = new PicTable();
                picTable.picUrl = url.toString();
                picTable.bid = ((AlarmEntity)(dataList.get(i))).getBid();
                picTable.picDate = ((AlarmEntity)(dataList.get(i))).getTime();
                // 1 marks a picture not yet opened; tapping it in the list sets it to 0.
                picTable.isRead = 1;
                picTable.fid = ((AlarmEntity)(dataList.get(i))).getFid().get(0);
                picTable.pvid = ((AlarmEntity)(dataList.get(i))).getPvid().get(0);
                picTable.save();
            }
            mAdapter = new BrivaroAlarmInfoAdapter(mActivity, dataList, IS_ALARM);

        }else if (!TextUtils.isEmpty(rings)){
            DebugUtil.log("rings=" + rings);
            title.setText(R.string.visit_record);
            dataList = JSONArray.parseArray(rings, RingEntity.class);
            for (int i =0;i<dataList.size();i++){

                if (PicTableModule.isHasBidAndDate(((RingEntity)(dataList.get(i))).getBid(), ((RingEntity)(dataList.get(i))).getRingtime())){
                    continue;
                }

                //获取为访客拍的照片。
                URL url = icvss.brivaroGetRingPictureUrl(((RingEntity)(dataList.get(i))).getFid(), ((RingEntity)(dataList.get(i))).getBid());
                //去下载图片,并添加到本地数据库
                DebugUtil.log("url = " + url.toString());
                // Same naming as for alarms, but the file goes to the visit folder.
                DownloadUtil.getInstance().download(what++,
                        new DownloadRequest(url.toString(), RequestMethod.GET, FileUtil.getVisitPath(),
                                ((RingEntity)(dataList.get(i))).getRingtime() + ".jpg", true, true), downloadListener);

                PicTable picTable = new PicTable();
                picTable.picUrl = url.toString();
                picTable.bid = ((RingEntity)(dataList.get(i))).getBid();
                picTable.picDate = ((RingEntity)(dataList.get(i))).getRingtime();
                picTable.isRead = 1;
                // Ring rows store no fid or pvid.
                picTable.save();
            }
            mAdapter = new BrivaroAlarmInfoAdapter(mActivity, dataList, IS_VISIT);

        }
        // With neither extra set, mAdapter is still null and the list shows nothing.
        mList = (ListView) findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String localPath = null;
                PicTable picTable = null;
                // Looks up the row by the record's time alone. Until onFinish has stored the path,
                // localPath is null and the tap does nothing.
                if (dataList.get(position) instanceof AlarmEntity){
                    picTable = PicTableModule.getSinglePic(((AlarmEntity)(dataList.get(position))).getTime());
                    if (picTable != null){
                        localPath = picTable.localPath;
                    }

                }else if (dataList.get(position) instanceof RingEntity){
                    picTable = PicTableModule.getSinglePic(((RingEntity)(dataList.get(position))).getRingtime());
                    if (picTable != null){
                        localPath = picTable.localPath;
                    }
                }
                DebugUtil.log("localPath=" + localPath);

                //  更新数据库    标记为  isRead =0
                if (null != localPath) {
                    // Matches on localPath rather than time, since that is the value just read
                    // from the row.
                    SQLite.update(PicTable.class)
                            .set(PicTable_Table.isRead.eq(0))
                            .where(PicTable_Table.localPath.eq(localPath))
                            .execute();

                    startActivity(new Intent(BrivaroAlarmInfoActivity.this, BrivaroLookPicActivity.class).putExtra("IMG", localPath));

                }

            }
        });


    }

    /**
     * 下载图片时的回调
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadError(int what, Exception exception) {
        }

        @Override
        public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {
        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {

        }

        @Override
        public void onFinish(int what, String filePath) {
            // Recovers the time from the path: cut at the first dot, then take the last
            // slash-separated part. For /a/b/1500000000.jpg that gives 1500000000, which is
            // matched against picDate. The folder path must therefore contain no dot.
            DebugUtil.log("下载完成,地址为: " + filePath);
            String[] date = filePath.split("\\.");
            String[] dates = date[0].split("\\/");
            String breakDate = dates[dates.length -1];
            SQLite.update(PicTable.class)
                    .set(PicTable_Table.localPath.eq(filePath))
                    .where(PicTable_Table.picDate.eq(Long.valueOf(breakDate)))
                    .execute();
            // Refreshes the list so the adapter can see the newly stored path.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCancel(int what) {
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DebugUtil.log("onDestroy start ");

    }


}
