// Stand-in for the Alibaba NUI speech SDK (not served by any registry): a speech engine is a
// renderer and is not rebuilt here. Only the members AliTts uses.
package com.alibaba.idst.nui;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 离线合成引擎替身：参数存在 map 里；startTts 在自己的线程上回调
 * START → PCM（16bit 单声道正弦提示音，每字 150 ms）→ END。
 */
public class NativeNui {

    private final Map<String, String> params = new ConcurrentHashMap<>();
    private volatile INativeTtsCallback callback;
    /** 当前合成线程；cancelTts/tts_release 置 null 即停止。 */
    private volatile Thread worker;

    public NativeNui(Constants.ModeType mode) {
    }

    /** ticket 为 JSON，其中 workspace 必须是已存在的目录；成功返回 0。 */
    public int tts_initialize(INativeTtsCallback callback, String ticket,
                              Constants.LogLevel level, boolean saveLog) {
        String ws;
        try {
            ws = new JSONObject(ticket).optString("workspace", "");
        } catch (Exception e) {
            ws = "";
        }
        if (ws.isEmpty() || !new File(ws).isDirectory()) {
            params.put("error_msg", "workspace 不存在：" + ws);
            return -1;
        }
        this.callback = callback;
        return 0;
    }

    public int setparamTts(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public String getparamTts(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    public int startTts(String priority, String taskId, String text) {
        INativeTtsCallback cb = callback;
        if (cb == null) {
            params.put("error_msg", "引擎未初始化");
            return -1;
        }
        Thread t = new Thread(() -> synth(cb, taskId, text == null ? "" : text), "nui-tts");
        worker = t;
        t.start();
        return 0;
    }

    public int cancelTts(String taskId) {
        worker = null;
        return 0;
    }

    public int tts_release() {
        callback = null;
        worker = null;
        return 0;
    }

    private void synth(INativeTtsCallback cb, String taskId, String text) {
        cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, taskId, 0);
        int rate;
        try {
            rate = Integer.parseInt(getparamTts("sample_rate"));
        } catch (NumberFormatException e) {
            rate = 16000;
        }
        // At 16000 Hz a 5-character text gives 12000 samples, sent in chunks of 1600 samples (3200
        // bytes). The real engine's PCM carries the text as speech, while here it is only a tone
        // of that length.
        int total = Math.max(1, text.length()) * rate * 150 / 1000;
        int chunk = rate / 10;
        for (int i = 0; i < total && worker == Thread.currentThread(); i += chunk) {
            int n = Math.min(chunk, total - i);
            byte[] pcm = new byte[n * 2];
            for (int j = 0; j < n; j++) {
                short s = (short) (Math.sin(2 * Math.PI * 440 * (i + j) / rate) * 3000);
                pcm[2 * j] = (byte) s;
                pcm[2 * j + 1] = (byte) (s >> 8);
            }
            cb.onTtsDataCallback(taskId, 0, pcm);
        }
        // 取消后同样以 END 结束本次会话；释放后不再回调。
        if (callback != null) cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, taskId, 0);
    }
}
