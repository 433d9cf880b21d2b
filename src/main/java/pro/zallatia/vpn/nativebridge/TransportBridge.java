/*
 * Static native entry points into a library loaded when the class first initializes, grouping
 * router start, stop and diagnostics, key generation, proxy start, stop and stats, and socket
 * policy calls.
 */
package pro.zallatia.vpn.nativebridge;

import android.net.VpnService;

public final class TransportBridge {
    static {
        System.loadLibrary("zallatia-go");
    }

    /**
     * The private constructor blocks instantiation, so all access goes through the static native
     * methods.
     */
    private TransportBridge() {
    }

    public static native String startRouter(String routerConfigJson, int addressFamily, int warpProfile);

    public static native void stopRouter();

    public static native String routerDiagnostics();

    public static native String generateKeyPair();

    public static native String startProxy(String serverConfigJson, String privateKey, int mode);

    public static native void stopProxy();

    public static native String proxyStats();

    public static native int applySocketPolicy(int policy);

    public static native void configureSocketProtection(VpnService service, long timeoutMilliseconds);

    public static native void clearSocketProtection();

    public static native String socketPolicyDiagnostics();
}
