/*
 * Loads the native tunnel library when the class initializes, then exposes native start, stop,
 * running-check and statistics calls.
 */
package hev.htproxy;

public final class TProxyService {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }
    public native boolean TProxyStartService(final String config_path, final int fd);
    public native boolean TProxyStopService();
    public native boolean TProxyIsRunning();
    public native long[] TProxyGetStats();
}
