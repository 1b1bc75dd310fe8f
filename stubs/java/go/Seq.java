// Stand-in for gomobile's go.Seq from the Xray core's Go library (libv2ray.aar), which no registry
// serves: it only keeps the context the app hands to the Go side.
package go;

public abstract class Seq {
    private static volatile Object context;

    private Seq() {
    }

    public static void setContext(Object ctx) {
        context = ctx;
    }

    public static Object getContext() {
        return context;
    }
}
