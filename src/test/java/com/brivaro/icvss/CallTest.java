/*
 * Drives video calls through the signed-in SDK against a stub server and checks which messages the
 * server logged, with unit checks of transport choice, session timeouts and result codes.
 * serverGot searches the server's log by method, state and session id, and calls() reads the SDK's
 * live call count. playingCall opens a call and returns its sid only after the playing broadcast
 * has arrived and the server has logged the call's update. After each test, hangUp ends every call
 * and waits for the count to reach zero, so no call carries over into a test that asserts an exact
 * count.
 */
package com.brivaro.icvss;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSONObject;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.module.call.Result;
import com.brivaro.icvss.core.module.transport.P2PSession;
import com.brivaro.icvss.core.module.transport.TransportNegotiator;
import com.brivaro.icvss.core.module.transport.TurnSession;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/** The video call, from its open to its media and its close. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Shared server from TestHost; its received() log is what serverGot searches.
     */
    private final StubServer server;

    public CallTest() throws Exception {
        server = TestHost.server();
    }

    @After
    public void hangUp() {
        ((IcvssClientImpl) TestHost.sdk()).hangUpAll();
        // The wait for zero matters because later tests assert the call count exactly, as the
        // answer-limit test does with 4.
        TestHost.idleUntil(() -> calls() == 0);
    }

    private static int calls() {
        return ((IcvssClientImpl) TestHost.sdk()).getCallCount();
    }

    /**
     * True if any logged message has this method and state. A null sid matches any session, which
     * the relay check relies on.
     */
    private boolean serverGot(String method, String state, String sid) {
        return server.received().stream().anyMatch(m -> method.equals(m.getString("method"))
                && state.equals(m.getString("state")) && (sid == null || sid.equals(m.getString("sid"))));
    }

    /** opens a call to the device and waits until it plays */
    private String playingCall(ICVSSUserInstance sdk, String uid) {
        // Created before the call opens, so a playing broadcast sent while the call is opening is
        // still caught.
        Inbox inbox = new Inbox("videoplay_status_playing");
        String sid = sdk.brivaroOpenCall(uid, new Surface(new SurfaceTexture(false)), false);
        assertNotNull(sid);
        inbox.await("videoplay_status_playing");
        // Playing alone is not enough: the server must also have logged an update for this same
        // sid.
        TestHost.idleUntil(() -> serverGot("call", "update", sid));
        return sid;
    }

    @Test
    public void callPlaysCapturesAndCloses() throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith("2001", "2002");
        String sid = playingCall(sdk, "2001");

        sdk.brivaroAudioPlayEnable(false, sid);
        sdk.brivaroAudioRecordEnable(true, sid);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snap.jpg");
        // The snapshot is written to the cache dir. The wait below polls the file's length because
        // the file is filled in after this call returns.
        sdk.brivaroSnapCapture(0x0b, picture.getPath());
        TestHost.idleUntil(() -> picture.length() > 0);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decodes only the bounds, which gives the 864 by 480 frame size without loading any
        // pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), size);
        assertEquals(864, size.outWidth);
        assertEquals(480, size.outHeight);

        sdk.brivaroCloseCall(sid);
        // Closing must both drop the local count to zero and send a close for this sid to the
        // server.
        TestHost.idleUntil(() -> calls() == 0 && serverGot("call", "close", sid));
    }

    @Test
    public void callsThroughASurfaceView() throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith("2001", "2002");
        Inbox inbox = new Inbox("videoplay_status_playing");
        // An open to uid 9999 returns null instead of a sid. The same kind of view then opens a
        // call to 2001.
        assertNull(sdk.brivaroOpenCall("9999", new SurfaceView(RuntimeEnvironment.getApplication()), null, false));
        String sid = sdk.brivaroOpenCall("2001", new SurfaceView(RuntimeEnvironment.getApplication()), null, false);
        assertNotNull(sid);
        inbox.await("videoplay_status_playing");
    }

    @Test
    public void aDeviceThatCantBePunchedIsCalledOverRelay() throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith("2002");
        // device 2002 refuses punch and turn, and answers relay
        playingCall(sdk, "2002");
        // A null sid matches a relay open for any session.
        assertTrue(serverGot("relay", "open", null));
    }

    @Test
    public void aCallFailsWhenEveryTransportFails() throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith("2004");
        // device 2004 refuses punch, turn and relay alike
        String sid = sdk.brivaroOpenCall("2004", (Surface) null, false);
        TestHost.idleUntil(() -> serverGot("call", "close", sid));
        // The failed call is not left counted.
        assertEquals(0, calls());
    }

    @Test
    public void answersCallsFromDevicesUpToTheMaximum() throws Exception {
        TestHost.signedInWith("2001");
        // Five incoming opens for device 2001, with sids in0 to in4.
        for (int i = 0; i < 5; i++) {
            JSONObject open = new JSONObject();
            open.put("method", "call");
            open.put("state", "open");
            open.put("sid", "in" + i);
            server.pushFromDevice("2001", open);
        }
        // in0 to in3 are answered with try, which fills four slots. The fifth, in4, is answered
        // with close and never with try.
        TestHost.idleUntil(() -> serverGot("call", "try", "in3") && serverGot("call", "close", "in4"));
        assertFalse(serverGot("call", "try", "in4"));
        assertEquals(4, calls());
    }

    @Test
    public void negotiationPrefersP2pThenTurn() {
        TransportNegotiator negotiator = new TransportNegotiator();
        P2PSession p2p = new P2PSession(null, null, "p");
        TurnSession turn = new TurnSession(null, null, "t");
        negotiator.p2pSession = p2p;
        negotiator.turnSession = turn;
        // Neither session is marked ok yet, so none is chosen.
        assertNull(negotiator.selectSession());
        turn.markOk();
        assertSame(turn, negotiator.selectSession());
        // Once p2p is ok it wins over turn, and choosing it closes the turn session.
        p2p.markOk();
        assertSame(p2p, negotiator.selectSession());
        assertTrue(turn.isClosed());
    }

    @Test
    public void aSessionTimesOutOnlyBeforeItRuns() {
        P2PSession waiting = new P2PSession(null, null, "w");
        // A session that never started closes on timeout with 4002, the code LookupsTest maps to
        // timeout.
        waiting.onTimeout();
        assertTrue(waiting.isClosed());
        assertEquals(4002, waiting.getErrorCode());

        P2PSession running = new P2PSession(null, null, "r");
        // After prepare, and likewise after markOk below, a timeout leaves the session active.
        running.prepare();
        running.onTimeout();
        assertTrue(running.isActive());

        P2PSession connected = new P2PSession(null, null, "c");
        connected.markOk();
        connected.onTimeout();
        assertTrue(connected.isActive());
    }

    @Test
    public void resultCodes() {
        Result result = new Result(Result.TIMEOUT);
        for (int code = 4001; code < 4006; code++) {
            // Adds the five codes 4001 to 4005. The code given to the constructor stays TIMEOUT,
            // and the string form must match the asserted text exactly.
            result.add(code);
        }
        assertEquals(Result.TIMEOUT, result.getCode());
        assertEquals("fa20fa10fa20fa3", result.toString());
        assertFalse(result.isSuccess());
        assertTrue(new Result(0).isSuccess());
        // The no-argument constructor starts at UNKNOWN.
        assertEquals(Result.UNKNOWN, new Result().getCode());
    }
}
