/*
 * Logs a user into a WebSocket server, then relays the server's text messages to a WSCallback. A
 * login call opens the connection through WebSocketConnector, and its listener sends the first
 * login message when the connection opens. Each reply then moves the shared state field from
 * LOGINING, through AUTHORIZING when the server sends a digest challenge, to LOGINED or
 * DISCONNECTED. Only in LOGINED are incoming texts forwarded. A static daemon Timer reports a
 * timeout if the login has not ended in time, and the closed flag set by close silences later
 * close, error and pong reports.
 */
package com.brivaro.icvss.websocket;

import com.brivaro.icvss.digest.Md5Utils;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.ResultCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WSClient implements SimpleWebSocket
{
    protected static final String      TAG       = "WSClient";

    private static final int           FLAG_ONE  = 1;

    private static final int           FLAG_TWO  = 2;

    private static final SecureRandom  RANDOM    = new SecureRandom();

    /**
     * Shared by every WSClient; as a daemon thread it does not keep the JVM alive, and each login
     * call schedules one task on it.
     */
    private static final Timer         TIMER     = new Timer("ws-login-timeout", true);

    public boolean                     enabled   = false;

    private URI                        uri;

    private String                     username;

    private String                     password;

    private JSONObject                 extra;

    private boolean                    secure    = false;

    /**
     * Set to true only by close and never cleared; the close, error and pong handlers and the
     * timeout task return early once it is true.
     */
    boolean                            closed    = false;

    private WebSocketConnector         connector;

    WSCallback                         callback;

    /**
     * No method here sets it back to UNLOGIN, and the login calls proceed only from UNLOGIN, so an
     * instance can log in only once.
     */
    State                              state     = State.UNLOGIN;

    /**
     * While this is non-null, a further login call returns without connecting.
     */
    private TimerTask                  timeoutTask;

    public enum State
    {
        UNKNOWN, // 未知
        UNLOGIN, // 未登录
        LOGINING, // 登录中
        AUTHORIZING, // 授权中
        LOGINED, // 已登录
        DISCONNECTED; // 已断开
    }

    /**
     * Routes connector events by state: login replies are parsed here, and after LOGINED, text is
     * passed straight to the callback.
     */
    private final WebSocketConnector.WebSocketListener listener = new WebSocketConnector.WebSocketListener()
    {

        @Override
        public void onOpen()
        {
            ELog.v(TAG, "connect success");
            // 当连接成功后发送登录信息
            sendLogin();
        }

        @Override
        public void onMessage(String message)
        {
            try
            {
                // The same text means different things per state: the first login reply, the reply
                // to the challenge answer, or application data. Messages in UNLOGIN, UNKNOWN or
                // DISCONNECTED are dropped.
                switch (state)
                {
                case LOGINING:
                {
                    handleAuthorize(message);
                    break;
                }
                case AUTHORIZING:
                {
                    JSONObject json = new JSONObject(message);
                    // getString throws JSONException when method is absent, and the catch below
                    // turns that into a NETWORK_ERROR login error, since state is AUTHORIZING.
                    String method = json.getString("method");
                    if(!StringUtils.isBlank(method) && method.equals("login"))
                    {
                        int code = json.getInt("code");
                        if(code != ResultCode.SUCCESS)
                        {
                            loginRejected(json, code);
                        }
                        else
                        {
                            ELog.i(TAG, "login success");
                            // State is set before the callback, so a callback that calls isLogined
                            // already sees true.
                            state = State.LOGINED;
                            callback.onLoginSuccess(turnConfigOf(json));
                        }
                    }
                    else
                    {
                        ELog.e(TAG, "this method is not login method. fatal error");
                        // Any reply other than a login reply during AUTHORIZING ends the login as
                        // UNAUTHORIZED.
                        state = State.DISCONNECTED;
                        final AuthError error = new AuthError(ResultCode.UNAUTHORIZED);
                        callback.onLoginError(error);
                        return;
                    }
                    break;
                }
                case LOGINED:
                {
                    callback.onMessage(message);
                    break;
                }
                default:
                    break;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // Only AUTHORIZING needs handling here: LOGINED does no parsing, and
                // handleAuthorize catches its own errors for LOGINING.
                if(state == State.AUTHORIZING)
                {
                    state = State.DISCONNECTED;
                    callback.onLoginError(new AuthError(ResultCode.NETWORK_ERROR));
                }
            }
        }

        @Override
        public void onClose(int code, String reason)
        {
            ELog.i(TAG, "Connection closed: ", code, ", reason: ", reason);
            // After close, the disconnect that close started would otherwise be reported as a
            // network error.
            if(closed)
            {
                    return;
            }
            state = State.DISCONNECTED;
            // This close code is reported as a login error rather than a network error, and the
            // client is closed so that no further events reach the callback.
            if(code == ResultCode.NOTFOUND_LOGINNAME){
            	ELog.i(TAG, " onDisconnect not found user ", code);
            	callback.onLoginError(new AuthError(ResultCode.NOTFOUND_LOGINNAME));
            	close();
            	return ;
            } 
            callback.onError(ResultCode.NETWORK_ERROR);
        }

        @Override
        public void onError()
        {
            ELog.e(TAG, "onWebSocketError ");
            if(closed)
            {
                    ELog.d(TAG, "is stoped. return");
                    return;
            }
            State previousState = state;
            state = State.DISCONNECTED;
            // A failure before LOGINED counts as a failed login and closes the client. After
            // LOGINED, or when already DISCONNECTED or UNKNOWN, it is reported as a network error.
            // Example: an error while AUTHORIZING gives onLoginError(NETWORK_ERROR) and then
            // close.
            if (previousState != State.UNLOGIN && previousState != State.AUTHORIZING && previousState != State.LOGINING)
            {
                callback.onError(ResultCode.NETWORK_ERROR);
            }
            else
            {
                ELog.d(TAG, "on login failed...");
                callback.onLoginError(new AuthError(ResultCode.NETWORK_ERROR));
                close();
            }
        }

        @Override
        public void onBinary(byte[] payload)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void onPong()
        {
            if(closed)
            {
                return;
            }
            // Each pong that answers ping is reported as onConnected, so ping and pong together
            // act as a liveness check.
            callback.onConnected();
        }
    };

    /**
     * Only stores the callback; no connection is made until loginUser or loginWithPassword runs.
     */
    public WSClient(WSCallback wsCallback)
    {
        closed = false;
        callback = wsCallback;
    }

    @Override
    public void ping()
    {
        // connector exists only after a login call, so ping and both send methods need a login
        // call first.
        connector.sendPing();
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public void close()
    {
        ELog.d(TAG, "close stoped: ", closed);
        if(closed)
        {
                return;
        }
        ELog.d(TAG, "close web socket client..");
        // Set before the disconnect starts, so that listener events raised by the disconnect are
        // ignored.
        closed = true;
        try
        {
                // The disconnect runs on its own thread, so close returns without waiting for the
                // connector.
                new CloseThread().start();
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
    }

    class CloseThread extends Thread
    {
        @Override
        public void run()
        {
                // No connector exists until a login call has made one.
                if(connector != null)
                {
                        connector.disconnect();
                }
        }
    }

    @Override
    public void sendMessage(String message) throws IOException
    {
        // Messages with method repass or zigbee_open_lock are logged by method name only, without
        // the body; a match at index 0 does not count.
        int repassStartIndex = message.indexOf("\"method\":\"repass\"");
        int zigbeeStartIndex = message.indexOf("\"method\":\"zigbee_open_lock\"");
        
        if((repassStartIndex>0) || (zigbeeStartIndex>0)) {
        	ELog.i(TAG, "send: method : repass || method : zigbee_open_lock");
        } else {
        	ELog.i(TAG, "send: ", message);
        }
        
        connector.send(message);
    }

    @Override
    public void sendBinary(byte[] payload) throws IOException
    {
        connector.send(payload);
    }

    /**
     * The server addresses and credentials that a successful login reply carries.
     */
    private static TurnConfig turnConfigOf(JSONObject json)
    {
        // When a key is absent, strings stay null, turnport becomes 3582, the stun and relay ports
        // become 0 and curtime becomes 0.
        TurnConfig turnconfig = new TurnConfig();
        turnconfig.turnIp = json.optString("turnip", null);
        turnconfig.turnPort = json.optInt("turnport", 3582);
        turnconfig.turnPass = json.optString("turnpass", null);
        turnconfig.turnUsr = json.optString("turnusr", null);
        turnconfig.srvFlx = json.optString("srvflx", null);
        turnconfig.stunIp = json.optString("stunip", null);
        turnconfig.stunPort = json.optInt("stunport", 0);
        turnconfig.relayIp = json.optString("relayip", null);
        turnconfig.relayPort = json.optInt("relayport", 0);
        turnconfig.curTime = json.optLong("curtime");
        turnconfig.uid = json.optString("uid",null);
        return turnconfig;
    }

    /**
     * Ends the login with the reply's code, freeze time and try count.
     */
    private void loginRejected(JSONObject json, int code)
    {
        ELog.e(TAG, "login failed");
        // AuthError(int) leaves resultCode and reason null, so the reply's raw code is what the
        // callback gets.
        final AuthError error = new AuthError(code);
        // A missing key gives -1, which matches AuthError's own defaults.
        error.setFreezeTime(json.optInt("freezetime", -1));
        error.setTryCount(json.optInt("trycount", -1));
        state = State.DISCONNECTED;
        callback.onLoginError(error);
    }

    /**
     * Handles the first login reply. Returns true only for an immediate 4000 success. A 4100 reply
     * is a digest challenge: an answer is sent and the state becomes AUTHORIZING. Any other code
     * ends the login with that code, and any exception with login error 4003.
     */
    public boolean handleAuthorize(String msg)
    {
        ELog.v(TAG, "handle authorize");
        try
        {
            JSONObject json = new JSONObject(msg);
            String method = json.optString("method");
            // When this is called from the listener, a reply for another method is ignored. State
            // stays LOGINING, so a later reply can still complete the login.
            if(StringUtils.isBlank(method) || !method.equals("login"))
            {
                return false;
            }
            int code = json.getInt("code");
            if(code == ResultCode.SUCCESS)
            {
                state = State.LOGINED;
                callback.onLoginSuccess(turnConfigOf(json));

                return true;
            }
            else if(code == ResultCode.UNAUTHORIZED)
            {
                JSONObject respJson = new JSONObject();
                String qop = null;
                String nonce = json.optString("nonce");
                String realm = json.optString("realm");
                qop = json.optString("qop", null);
                
                qop = "auth-pwd";
                if(secure)
                {
                    qop = "auth-pwd";
                }
                // cnonce is a fresh random int in hex; for example, -1 gives ffffffff. nc stays
                // 00000001 because one answer is sent per challenge.
                final String cnonce = Integer.toHexString(RANDOM.nextInt());
                final String nc = "00000001";
                final String algorithm = "md5";
                // a1 is built from the credentials, the server's realm and nonce, and our cnonce.
                // a2 is built from the method, which is always login here, and the URI path. The
                // response combines both with nonce, nc, cnonce and qop.
                String a1 = Md5Utils.computeDigestResponse(algorithm, username,password, realm, nonce,cnonce);
                String a2 = Md5Utils.md5Pair(method,uri.getPath());
                String newResponse = Md5Utils.computeDigestResponseWithAuthInfo(a1, a2, nonce, nc, cnonce,qop);

                respJson.put("method", "login");
                respJson.put("username", username);
                // Without a password, as in loginUser, the answer carries only method, username
                // and extra.
                if(password != null)
                {
                    respJson.put("qop", qop);
                    respJson.put("cnonce", cnonce);
                    respJson.put("nc", nc);
                    respJson.put("response", newResponse);
                }
                if(extra != null)
                {
                    respJson.put("extra", extra);
                }
                // State changes before sending, so the reply goes to the AUTHORIZING branch of
                // onMessage even if it arrives before sendMessage returns.
                state = State.AUTHORIZING;
                this.sendMessage(respJson.toString());
            }
            else
            {
                loginRejected(json, code);
            }
        }
        catch (Exception e)
        {
            // Reached on malformed JSON, a missing code or a failed send; each of these ends the
            // login as DISCONNECTED with a NETWORK_ERROR error.
            e.printStackTrace();
            state = State.DISCONNECTED;
            callback.onLoginError(new AuthError(ResultCode.NETWORK_ERROR));
        }
        return false;
    }

    public void loginUser(String uriStr, String subProtocol, String userName,
            JSONObject extra,int timeout)
    {
        // Any state but UNLOGIN, including DISCONNECTED after a failed login, refuses a new login.
        if(state != State.UNLOGIN)
        {
            ELog.w(TAG, "warning, this client logined , do not login again");
            return;
        }
        this.username = userName;
        // A null password selects the password-less path in both sendLogin and handleAuthorize.
        this.password = null;
        this.extra = extra;
        try
        {
            ELog.i(TAG, "timeout: ", timeout);
            // 开始连接
            if(timeoutTask != null)
            {
                ELog.e(TAG, "login timer task is not null. ");
                return;
            }
            // The timeout task reports login error 4002 unless the login has ended within timeout
            // ms.
            timeoutTask = new TimerTask()
            {

                @Override
                public void run()
                {
                    // LOGINED and DISCONNECTED both mean the login has already ended, with its
                    // success or error already reported.
                    if(closed || state == State.LOGINED || state == State.DISCONNECTED)
                    {
                        return;
                    }
                    state = State.DISCONNECTED;
                    final AuthError error = new AuthError(ResultCode.TIMEOUT);
                    callback.onLoginError(error);
                    timeoutTask.cancel();
                    timeoutTask = null;
                }
            };
            // timeout is in milliseconds. A negative value makes schedule throw
            // IllegalArgumentException, which the catch reports as a NETWORK_ERROR login error.
            TIMER.schedule(timeoutTask, timeout);
            
            List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();
            extraHeaders.add(new BasicNameValuePair("Sec-WebSocket-Protocol", subProtocol));
            // A malformed URI throws here and is reported through the catch. The task already
            // scheduled then finds DISCONNECTED and does nothing.
            uri = new URI(uriStr);
            // The timer is already running before connect, so a connect that never completes still
            // ends in TIMEOUT.
            connector = new WebSocketConnector(uri, listener, extraHeaders);
            connector.connect();
        }
        catch (Exception e)
        {
            state = State.DISCONNECTED;
            callback.onLoginError(new AuthError(ResultCode.NETWORK_ERROR));
            e.printStackTrace();
        }
    }

    /**
     * Same flow as loginUser, but it keeps the password and secure flag, so the server's challenge
     * is answered with a digest response.
     */
    public void loginWithPassword(String url, String subProtocol, final String userName,
            String password, boolean secure, JSONObject extra,int timeout)
    {
        if(state != State.UNLOGIN)
        {
            ELog.w(TAG, "warning, this client logined , do not login again");
            return;
        }
        this.username = userName;
        this.password = password;
        this.secure = secure;
        this.extra = extra;
        try
        {
            ELog.i(TAG, "timeout: ", timeout);
            // 开始连接
            if(timeoutTask != null)
            {
                ELog.e(TAG, "login timer task is not null. ");
                return;
            }
            timeoutTask = new TimerTask()
            {

                @Override
                public void run()
                {
                    if(closed || state == State.LOGINED || state == State.DISCONNECTED)
                    {
                        return;
                    }
                    state = State.DISCONNECTED;
                    final AuthError error = new AuthError(ResultCode.TIMEOUT);
                    callback.onLoginError(error);
                    timeoutTask.cancel();
                    timeoutTask = null;
                }
            };
            TIMER.schedule(timeoutTask, timeout);
            List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();
            extraHeaders.add(new BasicNameValuePair("Sec-WebSocket-Protocol", subProtocol));
            this.uri = new URI(url);
            
            connector = new WebSocketConnector(uri, listener, extraHeaders);
            connector.connect();
        }
        catch (Exception e)
        {
            state = State.DISCONNECTED;
            callback.onLoginError(new AuthError(ResultCode.NETWORK_ERROR));
            e.printStackTrace();
        }
    }

    /**
     * Called by the listener once the connection opens; LOGINING makes the next message go to
     * handleAuthorize.
     */
    final void sendLogin()
    {
        try
        {
            JSONObject json = new JSONObject();
            // With a password, only the method is sent now, and the username goes out later in the
            // digest answer. Without one, username and extra are sent now.
            if(password != null)
            {
                json.put("method", "login");
            }
            else
            {
                json.put("method", "login");
                json.put("username", username);
                if(extra != null)
                {
                    json.put("extra", extra);
                }
            }

            // Set before sending, so the first reply is parsed as a login reply.
            state = State.LOGINING;

            this.sendMessage(json.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            state = State.DISCONNECTED;
            callback.onLoginError(new AuthError(ResultCode.NETWORK_ERROR));
        }

    }

    public State getState()
    {
        return state;
    }

    public boolean isLogined()
    {
        return state == State.LOGINED;
    }

    @Override
    public InetSocketAddress getRemoteAddress()
    {
        return null;
    }
}
