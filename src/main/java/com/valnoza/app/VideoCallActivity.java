/*
 * Runs a call with the device named by the "uid" extra. Once the preview surface exists, it opens
 * the call: video is drawn on that surface when the "callHasVideo" extra is true, and a still
 * preview image is shown otherwise. The returned call id is then used by every later call action.
 * Buttons hang up, save a snapshot to a timestamped file and toggle mute. Holding the sound switch
 * turns recording on and playback off until release, and switches the speakerphone with it. The
 * music volume read at creation is written back on unmute and on destroy. A broadcast hides the
 * waiting panel once playback starts. Back, hang-up and pause each close the call and finish.
 */
package com.valnoza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.module.user.BuddyType;
import com.brivaro.icvss.utils.ELog;
import com.valnoza.app.activity.BrivaroBaseActivity;
import com.valnoza.app.utils.DebugUtil;
import com.valnoza.app.utils.FileUtil;
import com.qihoo360.replugin.loader.b.PluginLocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * @功能 视频Activity
 */
public class VideoCallActivity extends BrivaroBaseActivity
{
    // 手机音频管理工具类
    private AudioManager      audioManager;
    /**
     * Refreshed by openSpeaker and closeSpeaker from the live stream volume just before they write
     * it back. The field current instead keeps the volume read once in onCreate, and that is what
     * unmute and onDestroy restore.
     */
    private int               currVolume;
    private int               current;

    private ImageButton       btnCapture; // 抓拍
    private ImageButton       btnMute; // 静音
    private TextView       btnHangUpInComingCall; // 挂断来电--呼入
    private ImageButton       btnHangupCall;  // 挂断 呼出

    private Button            btnSoundSwitch; // 开关喇叭
    private FrameLayout       mFrameSurface;
    private SurfaceView       surfaceView;
    private ImageView         inComingImg;  //  视频来电  提示
    private String            uid;        // 设备id
    /**
     * Null until surfaceCreated opens the call, and null again after hangUpCall. The call-level
     * audio, mute and capture actions check it first, so they are skipped when no call is open.
     */
    private String            callId;     // 视频通话ID
    private boolean           isMuteFlag;      // 是否静音标志
    private boolean           hasVideo;   // true-有视频； false-无视频
    /**
     * Compared with BuddyType.TYPE_CAMERA_C01 to choose the portrait surface ratio and the capture
     * height.
     */
    private int               devType = 0; // 设备类型
    private int             screenWidthPx;     // 屏幕宽度
    private int             screenHeightPx;    // 屏幕高度
    private int             width = 640;
    private int             height = 480;
    private TextView        tvCapture;          // 抓拍提示

    private long            waitTime = 5000;
    private long            touchTime = 0 ;

    private LinearLayout    mDialogLayout;      // 等待提示
    private ICVSSUserInstance icvss;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //锁屏时也显示，并保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.videocall_capture_activity);
        registerReceiver();

        // The same instance serves every call-control method below, and it must be set before the
        // surface callback can open the call.
        icvss =  ICVSSUserModule.getInstance(null).getIcvss();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        //将当前音量对象保存到current中，方便以后设置
        current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //获取当前值
        // Writes the just-read volume back unchanged, with flags 0, so no volume panel appears.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
        currVolume = current;
        uid = getIntent().getStringExtra("uid");
        // Without the extra this defaults to false, which takes the audio-only path with the still
        // preview image.
        hasVideo = getIntent().getBooleanExtra("callHasVideo", false);

        initUI();

        // Forces the loudspeaker on only when no wired headset is plugged in, so headset users
        // keep the sound in the headset.
        boolean flag = audioManager.isWiredHeadsetOn();
        DebugUtil.log("是否打开说话: " + flag);
        if (!flag) {
            openSpeaker();
        }

    }

    /**
     * Binds views and listeners and fixes the surface size. Opening the call is left to the
     * surface callback registered here, because that needs the created Surface.
     */
    private void initUI() {
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        btnCapture = (ImageButton) findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(new MyOnClickListener());
        btnMute = (ImageButton) findViewById(R.id.btn_mute);
        btnMute.setOnClickListener(new MyOnClickListener());
        btnHangupCall = (ImageButton) findViewById(R.id.btn_hangupCall);
        btnHangUpInComingCall = (TextView) findViewById(R.id.btn_hangUpInComingCall);
        btnHangupCall.setOnClickListener(new MyOnClickListener());
        btnHangUpInComingCall.setOnClickListener(new MyOnClickListener());
        btnSoundSwitch = (Button) findViewById(R.id.btn_soundSwitch);
        // A touch listener rather than a click, so talking lasts exactly as long as the finger is
        // down.
        btnSoundSwitch.setOnTouchListener(new MyOnTouchListener());
        mFrameSurface = (FrameLayout) findViewById(R.id.frame_surfaceview);
        inComingImg = (ImageView) findViewById(R.id.iv_inComingCallPreviewPicture);
        tvCapture = (TextView) findViewById(R.id.tv_capture);
        RelativeLayout parentVideoCall = (RelativeLayout) findViewById(R.id.relative_videocall);
        parentVideoCall.setOnClickListener(new MyOnClickListener());
        mDialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);
        // Stays visible until videoCallReceiver sees the playing broadcast.
        mDialogLayout.setVisibility(View.VISIBLE);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                DebugUtil.log("是否显示视频:" + hasVideo);

                //是否显示视频：
                if (hasVideo) {
                    // Video path: the call renders into the holder's Surface. The returned id is
                    // kept for close, mute, capture and audio control.
                    callId = icvss.brivaroOpenCall(uid, holder.getSurface(), false);
                } else {
                    // Audio-only path: uses the other overload, passing the SurfaceView and a
                    // null. Capture controls are hidden and the still preview image is shown
                    // instead.
                    callId = icvss.brivaroOpenCall(uid, surfaceView, null, false);
                    btnCapture.setVisibility(View.INVISIBLE);
                    tvCapture.setVisibility(View.INVISIBLE);

                    inComingImg.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

        // Runs after every view is bound, since it sizes surfaceView and, through setAudioMute,
        // changes btnSoundSwitch.
        setVideoSize();
        //设备类型 9 或其他
        if (devType == BuddyType.TYPE_CAMERA_C01) {
            new LinearLayout.LayoutParams(screenWidthPx, screenWidthPx / 5);
        } else {
            new LinearLayout.LayoutParams(screenWidthPx, screenWidthPx / 7);
        }
    }

    /**
     * 喇叭设置
     */
    private void callSpeakerSetting(boolean isPress) {
        // While pressed, the call records but does not play, and the loudspeaker is off. On
        // release, playback returns, recording stops and the speaker goes back on. The speaker
        // switch and button text change even without a call; only the call methods need callId.
        if (isPress) {
            btnSoundSwitch.setText("松开 结束");
            if (null != callId) {
                icvss.brivaroAudioRecordEnable(true, callId);
                icvss.brivaroAudioPlayEnable(false, callId);
            }
            //关闭扬声器
            closeSpeaker();
        } else {
            btnSoundSwitch.setText("按住 说话");
            if (null != callId) {
                icvss.brivaroAudioPlayEnable(true, callId);
                icvss.brivaroAudioRecordEnable(false, callId);
            }
            //打开扬声器
            openSpeaker();
        }
    }

    /**
     * 设置视频界面的样式
     */
    private void setVideoSize() {
        // 1、获取宽度和高度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidthPx = dm.widthPixels;
        screenHeightPx = dm.heightPixels;

        if (screenWidthPx == 1812){
            screenWidthPx = 1920;
        }
        // Applies the initial state, where isMuteFlag is false: this restores the saved volume and
        // calls callSpeakerSetting(false). Since callId is still null here, only the speaker and
        // the button text change.
        setAudioMute();
        /* 2、获取横竖屏 */
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the surface buffer takes the full screen size, with no aspect
            // correction.
            surfaceView.getHolder().setFixedSize(screenWidthPx, screenHeightPx);

        } else {
            getVerticalPixel();

        }

    }

    /**
     * 获取竖屏的比例
     */
    private void getVerticalPixel() {
        // Height follows the width at 4:3, or at 16:9 for TYPE_CAMERA_C01. For a 1080 px wide
        // screen that gives 810 or 607, because integer division drops the half.
        int mHeight = screenWidthPx * 3 / 4;
        if (devType == BuddyType.TYPE_CAMERA_C01) {
            mHeight = screenWidthPx * 9 / 16;
        }

        surfaceView.getHolder().setFixedSize(screenWidthPx, mHeight);
    }

    /**
     * 将数字格式化为至少两位，不足时前面补 0
     */
    public String format(int num) {
        String res;
        String s;
        s = num + "";
        // Pads only one-character strings: 7 becomes "07", while -5 stays "-5" because its string
        // is already two characters.
        if (s.length() == 1) {
            res = "0" + s;
        } else {
            res = s;
        }

        return res;
    }

    public void onBackPressed() {
        // Does not call super; the finish inside hangUpCall ends the activity instead.
        hangUpCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends both the call and the activity, so the call does not go on in
        // the background.
        hangUpCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Undoes the mute, restores the volume read in onCreate and turns the speaker off. The
        // AudioManager settings are device-wide and would otherwise outlive this screen.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
        closeSpeaker();
        unRegisterReceiver();
    }


    /**
     * 获取设置抓拍的文件名
     */
    private String getPicName() {
        Calendar calendar = Calendar.getInstance();
        // Fourteen digits in local time, one value per second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(calendar.getTime());
    }

    /**
     * Chooses the action by view id; both hang-up buttons share one path.
     */
    class MyOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (v.getId() == R.id.btn_hangupCall || v.getId() == R.id.btn_hangUpInComingCall) {
                hangUpCall();
            } else if (v.getId() == R.id.btn_capture) {

                String strPicPath = FileUtil.getCamPath();
                // The directory must also exist or be created; if either check fails, the failure
                // toast is shown.
                if (callId != null && FileUtil.createDirectory(strPicPath)) {
                    // Joins the parts with no separator, so the path from getCamPath must end with
                    // its own separator for the file to land inside it.
                    String strFilename = StringUtils.join(new String[]{strPicPath, getPicName(), ".jpg"});  // 存放路径
                    DebugUtil.log("pic format = " +getPicName());

                    //狗眼设备默认高宽640*360
                    if (devType == BuddyType.TYPE_CAMERA_C01) {
                        height = 360;
                    }

                    // Only an open call is captured; the success toast is shown without waiting for
                    // the capture to finish.
                    icvss.brivaroSnapCapture(5, strFilename);
                    ELog.showToastLong(VideoCallActivity.this,"抓拍成功\n图片保存地址:" + strFilename);
                } else {
                    ELog.showToastLong(VideoCallActivity.this,"抓拍失败");
                }
            } else if (v.getId() == R.id.btn_mute) {
                if (null != callId) {
                    // Toggles only while a call is open; setAudioMute then applies the new state
                    // to both the stream and the call.
                    isMuteFlag = !isMuteFlag;
                    setAudioMute();
                }
            }
        }
    }

    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning true consumes the event, so the button gets no click; down starts talking,
            // and up or a cancelled gesture ends it.
            switch (event.getAction()) {
                // 手指按住 喇叭开关
                case MotionEvent.ACTION_DOWN:
                    callSpeakerSetting(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    callSpeakerSetting(false);
                    break;
            }
            return true;
        }
    }

    /**
     * 处理手机侧面音频按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust the music stream, the one the speaker and mute logic here use.
        // Returning true stops the default volume handling from also running.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                //调节媒体播放声音音量，如果需要调节铃声音量（来电铃声/短信铃声/提示音/电话接通时对方的声音），就要用AudioManager.STREAM_RING
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 5); //5表示声音调节过程是否显示面板,面板显示声音的大小
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 5);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 打开扬声器
     */
    public void openSpeaker() {
        // Re-fetches the AudioManager and reads the live volume into currVolume. Only if the
        // speaker is off does it switch it on and write the same volume back. Any exception is
        // printed and swallowed.
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        currVolume, 0);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭扬声器
     */
    public void closeSpeaker() {
        // Mirror of openSpeaker: acts only when audioManager is set and the speaker is on, and
        // swallows exceptions the same way.
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 静音
     */
    private void setAudioMute() {

        // Muting silences the music stream and, on an open call, stops both playback and
        // recording. Unmuting clears the stream mute, restores the onCreate volume and hands audio
        // back to the released push-to-talk state.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMuteFlag);
        if (isMuteFlag){
            if (null != callId) {
                icvss.brivaroAudioPlayEnable(false, callId);
                icvss.brivaroAudioRecordEnable(false, callId);
            }
        }else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    current, 0);
            // 打开扬声器
            callSpeakerSetting(false);

        }
    }

    /**
     * 挂断视频
     */
    private void hangUpCall() {
        // With no call open it just finishes; it can run more than once, from the back key and
        // then from onPause, but closes the call only once.
        if (callId != null) {
            //callId 由 brivaroOpenCall() 返回
            icvss.brivaroCloseCall(callId);
            // Clearing the id makes later mute, capture and hang-up calls see no open call.
            callId = null;
        }
        finish();
    }

    /**
     * 注册广播
     */
    private void registerReceiver(){
        DebugUtil.log("正在注册广播...");
        IntentFilter filter = new IntentFilter();
        // The only action this receiver is registered for; onReceive reacts to nothing else.
        filter.addAction("videoplay_status_playing");
        // Registered both globally and with the plugin-local manager; unRegisterReceiver removes
        // both, then clears the field so a second call does nothing.
        registerReceiver(videoCallReceiver, filter);
        PluginLocalBroadcastManager.registerReceiver(PluginLocalBroadcastManager.getInstance(this),
                videoCallReceiver, filter);
    }

    /*
     *销毁广播
     */
    private void unRegisterReceiver(){
        if (videoCallReceiver != null){
            unregisterReceiver(videoCallReceiver);
            PluginLocalBroadcastManager.unregisterReceiver(PluginLocalBroadcastManager.getInstance(this),
                    videoCallReceiver);
            videoCallReceiver = null;

        }
    }

    /**
     * 视频播放状态广播监听器
     */
    private BroadcastReceiver videoCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //收到视频开始播放的广播后隐藏等待提示
            DebugUtil.log("收到广播; action=" + action + "; is = " + action.equals("videoplay_status_playing"));
            if (action.equals("videoplay_status_playing")) {
                // The only reaction is to hide the panel, so repeated broadcasts just set GONE
                // again.
                mDialogLayout.setVisibility(View.GONE);
            }
        }
    };
}
