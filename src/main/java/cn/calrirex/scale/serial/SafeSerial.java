/*
 * Wraps the serial library's singleton lookup so that any exception or error thrown while loading
 * or initializing it yields null instead of propagating.
 */
package cn.calrirex.scale.serial;

import android.serialport.xiaolingSteelyard;

/**
 * 安全获取 xiaolingSteelyard 单例。
 * 串口库加载或初始化时抛出任何异常都只返回 null，不会把调用方炸掉。
 */
public final class SafeSerial {
    private SafeSerial() {
    }

    public static xiaolingSteelyard get() {
        try {
            return xiaolingSteelyard.getInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
