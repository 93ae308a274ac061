/*
 * Carries a failed login's outcome to WSCallback.onLoginError. It holds either a raw numeric code
 * from a server reply or a ResultCode whose reason is copied in. Try count and freeze time stay -1
 * unless a reply supplies them.
 */
package com.brivaro.icvss.websocket;

import com.brivaro.icvss.utils.ResultCode;

public class AuthError
{
    private int code;

    private String reason = null;

    /**
     * -1 means no value; WSClient also falls back to -1 when the reply lacks the key.
     */
    private int tryCount = -1;
    private int freezeTime = -1;

    private ResultCode resultCode;

    public AuthError()
    {
    }

    /**
     * Leaves resultCode and reason null, so only getCode holds the outcome.
     */
    public AuthError(int code)
    {
        this.code = code;
    }

    /**
     * Leaves code at 0; the outcome is in resultCode and its reason.
     */
    public AuthError(ResultCode resultCode)
    {
        this.resultCode = resultCode;
        reason = resultCode.getReason();
    }

    public AuthError(ResultCode resultCode, String reason)
    {
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public ResultCode getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode)
    {
        this.resultCode = resultCode;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public int getTryCount()
    {
        return tryCount;
    }

    public void setTryCount(int tryCount)
    {
        this.tryCount = tryCount;
    }

	public int getFreezeTime() {
		return freezeTime;
	}

	public void setFreezeTime(int freezeTime) {
		this.freezeTime = freezeTime;
	}

} // AuthError
