// Stand-in for libv2ray.Libv2ray of the Xray core's Go library (libv2ray.aar), which no registry
// serves: it makes controllers; the stand-in core reads no assets and no device key.
package libv2ray;

public abstract class Libv2ray {
    private Libv2ray() {
    }

    public static void initCoreEnv(String assetsDir, String key) {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
