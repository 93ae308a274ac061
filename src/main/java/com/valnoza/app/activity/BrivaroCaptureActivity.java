/*
 * Shows the image items from FileUtil.getAllFile in a sticky-header grid, grouped by their time
 * string. startThread loads the items on a worker thread, sorts them with YMComparator, gives each
 * a section number, then posts message 1 to mHandler. On the main thread, mHandler dismisses the
 * progress dialog, hands the new list to the adapter and refreshes the grid. Tapping a cell opens
 * BrivaroLookPicActivity with that item's path and sets mReLoading, so the next onResume reloads
 * the grid once.
 */
package com.valnoza.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valnoza.app.R;
import com.valnoza.app.adapter.StickyGridAdapter;
import com.valnoza.app.entity.GridItem;
import com.valnoza.app.utils.FileUtil;
import com.valnoza.app.utils.YMComparator;
import com.qihoo360.replugin.loader.a.PluginAppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class BrivaroCaptureActivity extends PluginAppCompatActivity {

    private GridView mGridView;

    List<File> imageFileList = new ArrayList<>();

    Map<String, List<File>> map = new HashMap<>();

    StickyGridAdapter mStickyGridAdapter;

    /**
     * Set when the viewer is opened. onResume reloads once on return and then clears it.
     */
    private boolean mReLoading = false;

    //图片
    private List<GridItem> mGridList = new ArrayList<>();

    /**
     * Maps a time string to the section number it was first given. Neither this map nor the static
     * counter below is ever reset, so a time seen in an earlier load keeps its number, and new
     * times keep counting up across reloads and activity instances.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    private static int section = 1;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brivaro_capture);

        init();
    }

    private void init() {
        initView();

        sortImageFile();

        // The worker thread may not have finished yet, so the adapter can start with the initial
        // empty list; mHandler later assigns the loaded list to the adapter's list field.
        mStickyGridAdapter = new StickyGridAdapter(this, mGridList, mGridView);
        mGridView.setAdapter(mStickyGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the path from the adapter's own list, which is the list the grid is
                // showing at this position.
                startActivity(new Intent(BrivaroCaptureActivity.this, BrivaroLookPicActivity.class)
                        .putExtra("IMG", mStickyGridAdapter.list.get(position).getPath()));
                mReLoading = true;
            }
        });
    }

    private void initView() {
        mGridView = (GridView) findViewById(R.id.asset_grid);
    }

    private void sortImageFile() {
        startThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the flag is still false then, so the first
        // load is not repeated.
        if (mReLoading) {
            startThread();
            mReLoading = false;
        }
    }

    /**
     *
     * 显示进度条
     */
    private void startThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread and replaces mGridList with a new list, so the adapter
                // keeps its old list until mHandler swaps it in.
                mGridList = FileUtil.getAllFile();
                Collections.sort(mGridList, new YMComparator());
                // Runs after sorting, so section numbers are handed out in sorted order.
                setSection();
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();

        // This call runs on the main thread, and mHandler handles messages there only after this
        // method returns, so mProgressDialog is already set when case 1 dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading_file));
    }

    /**
     * 设置同类的图片在同一类
     */
    private void setSection() {

        ListIterator<GridItem> iterator = mGridList.listIterator();
        while ((iterator.hasNext())) {
            GridItem gridItem = iterator.next();
            String time = gridItem.getTime();
            // Example: times "A", "B", "A" on a first load give sections 1, 2, 1, and the counter
            // ends at 3.
            if (!sectionMap.containsKey(time)) {
                gridItem.setSection(section);
                sectionMap.put(time, section);

                section++;
            } else {
                gridItem.setSection(sectionMap.get(time));
            }
        }
    }


    /**
     * 拍照的图片时间排序设置
     */
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.lastModified() < rhs.lastModified()) {
                return 1;
            }
            return -1;
        }
    }



    /**
     * Created without a looper while the activity is being built on the main thread, so its
     * messages are handled on the main thread, where views may be touched.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    mProgressDialog.dismiss();
                    // The adapter reads its public list field, so the new list must be assigned
                    // before notifyDataSetChanged.
                    mStickyGridAdapter.list = mGridList;
                    mStickyGridAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    mProgressDialog.dismiss();
                    mStickyGridAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
