// Stand-in for gomobile's go.Seq from the Xray core's Go library (libv2ray.aar), which no registry
// serves: the stand-in core needs no Android context, so setContext takes it and keeps nothing.
package go;

public abstract class Seq {
    private Seq() {
    }

    public static void setContext(Object ctx) {
    }
}
