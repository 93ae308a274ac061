package com.brivaro.icvss.core.module.call;

/**
 * Call policy: which side this is, which transports are tried and which media a call plays.
 */
public class CallConfig {
    /**
     * Every role flag starts off.
     */
    public boolean clientFlag = false;
    public boolean deviceFlag = false;
    public boolean sharedFlag = false;
    public boolean clientOnlyFlag = false;
    public int clientOption = 0;

    /** incoming calls are taken while fewer than this many calls exist */
    public int maxCallCount = 4;

    public boolean clientVideo = true;
    public boolean deviceVideo = true;
    public boolean deviceRole = false;

    /**
     * All four transports start enabled.
     */
    public boolean lanEnabled = true;
    public boolean p2pEnabled = true;
    public boolean turnEnabled = true;
    public boolean relayEnabled = true;

    public boolean enableVideoPlay = true;
    /**
     * Video recording starts off, while audio runs both ways.
     */
    public boolean enableVideoRecord = false;
    public boolean enableAudioPlay = true;
    public boolean enableAudioRecord = true;
    public boolean defaultPauseAudioPlay = false;
    public boolean defaultPauseAudioRecord = false;
    public boolean useVoiceCall = false;
}
