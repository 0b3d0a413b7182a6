// Stand-in for the Alibaba NUI speech SDK (not served by any registry): a speech engine is a
// renderer and is not rebuilt here. Only the members AliTts uses.
package com.alibaba.idst.nui;

/** 合成回调：事件、PCM 数据、音量、SDK 日志。 */
public interface INativeTtsCallback {

    enum TtsEvent { TTS_EVENT_START, TTS_EVENT_END, TTS_EVENT_ERROR }

    void onTtsEventCallback(TtsEvent event, String taskId, int ret);

    void onTtsDataCallback(String taskId, int retCode, byte[] data);

    void onTtsVolCallback(int volume);

    void onTtsLogTrackCallback(Constants.LogLevel level, String log);
}
