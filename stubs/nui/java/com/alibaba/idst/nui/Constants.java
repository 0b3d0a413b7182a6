// Stand-in for the Alibaba NUI speech SDK (not served by any registry): a speech engine is a
// renderer and is not rebuilt here. Only the members AliTts uses.
package com.alibaba.idst.nui;

public class Constants {

    /** 引擎工作模式。 */
    public enum ModeType { MODE_TTS }

    /** SDK 日志级别。 */
    public enum LogLevel { LOG_LEVEL_INFO }
}
