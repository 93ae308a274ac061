/*
 * Holds the SDK's fixed name as a public constant.
 */
package com.brivaro.icvss.utils;

/**
 * Sdk常量
 */

public class SdkConstants {
    public static final String NAME = "icvss";
}
