// Stand-in for libv2ray.Libv2ray of the Xray core's Go library (libv2ray.aar), which no registry
// serves: it keeps the core's environment and makes controllers.
package libv2ray;

public abstract class Libv2ray {
    /** Folder of the core's assets (geoip/geosite) and the device key, as initCoreEnv got them. */
    public static volatile String assetsPath;
    public static volatile String deviceKey;

    private Libv2ray() {
    }

    public static void initCoreEnv(String assetsDir, String key) {
        assetsPath = assetsDir;
        deviceKey = key;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
