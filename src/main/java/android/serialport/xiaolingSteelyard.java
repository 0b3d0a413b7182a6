/*
 * Wraps a native serial-port library for a weighing device, exposing one shared instance whose
 * native methods open and close the port, start and stop a reading thread, and send zero and tare
 * commands. Three weight values passed to on_getWeigtHandler are handed to whichever callback was
 * last set.
 */
package android.serialport;

public class xiaolingSteelyard {

    static {
        // Runs at class initialisation, so the native methods are bound before any instance
        // exists.
        System.loadLibrary("serialport");
    }


    //**********单例模式******//
    private static volatile xiaolingSteelyard sIntance = null;

    public static xiaolingSteelyard getInstance() {
        if (sIntance == null) {
            synchronized (xiaolingSteelyard.class) {
                // The second check stops two threads that both passed the first check from
                // creating two instances.
                if (sIntance == null) {
                    sIntance = new xiaolingSteelyard();
                }
            }
        }
        return sIntance;
    }

    // 定义回调接口
    public interface WeightsCallback {
        void onWeightsReceived(double value1, double value2, double value3);
    }
    private WeightsCallback weightsCallback;
    public void setWeightsCallback(WeightsCallback callback) {
        this.weightsCallback = callback;
    }
    /**
     * @param port 串口设备文件名
     * @param baudRate 波特率
     */
    public native int openSerialPort(String port, int baudRate);//打开串口

    public native int closeSerialPort();//关闭串口

    public native int runThread();//开启读称重线程

    public native int stopThread();//停止读称重线程

    public native int sendMakZero();//调零

    public native int sendPackage();//去皮

    public native int sendDecorticate();//去皮后恢复原值

    public native int setCallBackFunction(Object obj);//设置回调

    /**
     * 称重回调函数，将三个称重值转交给已设置的回调
     */
    public int on_getWeigtHandler(double value1,double value2,double value3) {
        // A local copy keeps a concurrent setWeightsCallback(null) from nulling the field between
        // the check and the call.
        WeightsCallback weightsCallback = this.weightsCallback;
        if (weightsCallback != null) {
            weightsCallback.onWeightsReceived(value1,value2,value3);
        }
        // Returns 0 whether or not a callback was set.
        return 0;
    }
}
