/*
 * Callbacks handed to the client at creation, for disconnect codes, ping-pong times and JSON
 * messages.
 */
package com.brivaro.icvss.api;

import org.json.JSONObject;

public interface ICVSSListener {
    void onDisconnect(int responseCode);

    void onPingPong(int time);

    void onMeaasgeResponse(JSONObject jsonObject);
}
