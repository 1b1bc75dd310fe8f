// Stand-in for libv2ray.CoreCallbackHandler of the Xray core's Go library (libv2ray.aar), which no
// registry serves: the core tells the app of its start, its stop and its status lines.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String status);
}
