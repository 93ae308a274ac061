/*
 * Drives VideoCallActivity through Robolectric with device 2001, covering the waiting layout,
 * capture, hang-up, mute, push-to-talk, volume keys, back and pause. open builds the activity with
 * the uid and video-flag extras, then calls surfaceCreated on every callback registered on the
 * fake holder. Each test ends the call in some way and waits for the SDK's call count to reach
 * zero.
 */
package com.valnoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.qihoo360.replugin.loader.b.PluginLocalBroadcastManager;
import com.valnoza.app.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private static int calls() {
        return ((IcvssClientImpl) TestHost.sdk()).getCallCount();
    }

    /** the call screen for device 2001, with its surface created as a window system would */
    private static ActivityController<VideoCallActivity> open(boolean video) throws Exception {
        TestHost.signedInWith("2001");
        ActivityController<VideoCallActivity> controller = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent().putExtra("uid", "2001").putExtra("callHasVideo", video)).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surface_view);
        SurfaceHolder holder = surface.getHolder();
        // Each callback receives the view's own holder.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    private static MotionEvent touch(int action) {
        // A one-pointer event at (1, 1) whose down time and event time are both now.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
    }

    @Test
    public void callPlaysCapturesAndHangsUp() throws Exception {
        ActivityController<VideoCallActivity> controller = open(true);
        VideoCallActivity activity = controller.get();
        View waiting = activity.findViewById(R.id.dialog_layout);
        // The dialog layout is hidden once the call plays, so GONE means the call has started.
        TestHost.idleUntil(() -> waiting.getVisibility() == View.GONE);

        // Counts the files in the capture folder first, so the new snapshot shows up as one more
        // file.
        int before = new File(FileUtil.getCamPath()).list().length;
        activity.findViewById(R.id.btn_capture).performClick();
        // The toast appears at once, while the file is written later, so the file count is polled.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("抓拍成功"));
        TestHost.idleUntil(() -> new File(FileUtil.getCamPath()).list().length == before + 1);

        activity.findViewById(R.id.btn_hangupCall).performClick();
        // Hang-up finishes the activity at once; the call count drops later.
        assertTrue(activity.isFinishing());
        TestHost.idleUntil(() -> calls() == 0);
        controller.pause().stop().destroy();

        // the closed screen no longer hears the plug-in's broadcasts
        waiting.setVisibility(View.VISIBLE);
        PluginLocalBroadcastManager.sendBroadcast(PluginLocalBroadcastManager.getInstance(activity),
                new Intent("videoplay_status_playing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, waiting.getVisibility());
    }

    @Test
    public void muteTalkAndVolumeKeys() throws Exception {
        ActivityController<VideoCallActivity> controller = open(false);
        VideoCallActivity activity = controller.get();
        // Audio-only screen: the capture button is hidden, the preview picture is shown and the
        // speaker is on.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_capture).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_inComingCallPreviewPicture).getVisibility());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());

        activity.findViewById(R.id.btn_mute).performClick();
        // Mute toggles the music stream: the first click mutes it and the second unmutes it.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.btn_mute).performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        Button talk = activity.findViewById(R.id.btn_soundSwitch);
        // Holding talk turns the speaker off and changes the label; releasing restores both.
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals("松开 结束", talk.getText().toString());
        assertFalse(audio.isSpeakerphoneOn());
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("按住 说话", talk.getText().toString());
        assertTrue(audio.isSpeakerphoneOn());

        // The volume is set to 3 so one volume-up press gives 4. onKeyDown returns true for the
        // handled key.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back finishes the screen and ends the call, as hang-up does.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        TestHost.idleUntil(() -> calls() == 0);
    }

    @Test
    public void leavingTheScreenEndsTheCall() throws Exception {
        ActivityController<VideoCallActivity> controller = open(true);
        TestHost.idleUntil(() -> calls() == 1);
        // Pausing alone finishes the activity and ends the call.
        controller.pause();
        assertTrue(controller.get().isFinishing());
        TestHost.idleUntil(() -> calls() == 0);
    }
}
