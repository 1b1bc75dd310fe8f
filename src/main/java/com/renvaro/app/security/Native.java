/*
 * Puts the tcsec JNI library behind one shared instance. Every public safe method first calls
 * loadNativeLibrary, which loads the library and records success in the volatile loaded flag. If
 * the load or the native call throws, the method returns a preset fallback: an empty string for
 * most getters, null for safeCheck, -1 for safeVerifySig, and nothing at all for safeAntiAttach. A
 * failed load is not recorded, so later calls retry System.loadLibrary.
 */
package com.renvaro.app.security;

/**
 * Ponte para a libtcsec. Cada chamada carrega a biblioteca sob demanda e nunca lança:
 * se a biblioteca ou a chamada nativa falhar, devolve um valor neutro.
 */
public final class Native {
    public static final Native instance = new Native();

    public static volatile boolean loaded;

    /** Carrega a libtcsec uma vez; uma falha não derruba o app. */
    public static boolean loadNativeLibrary() {
        // The flag is read without a lock, so concurrent first callers may each call
        // System.loadLibrary; loading a library that is already loaded by the same class loader
        // does nothing.
        if (loaded) return true;
        try {
            System.loadLibrary("tcsec");
            loaded = true;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // --- Helpers seguros: nunca lançam; se a nativa falhar, devolvem valor neutro. ---
    public final String safeCheck() {
        // Unlike the other string getters, this one falls back to null, not an empty string.
        String result = null;
        if (loadNativeLibrary()) {
            try { result = check(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final int safeVerifySig(String pkg, String mySha) {
        // -1 means no native result was obtained; any other value is whatever verifySig returned.
        int result = -1;
        if (loadNativeLibrary()) {
            try { result = verifySig(pkg, mySha); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeGitUrl() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = getGitUrl(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeAppName() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = getAppName(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeNonce() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = nonce(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeToken() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = getToken(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeSigSha() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = getSigSha(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeSecret() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = getSecret(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeApiPath() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = apiPath(); } catch (Throwable ignored) {}
        }
        return result;
    }

    public final String safeVerPath() {
        String result = "";
        if (loadNativeLibrary()) {
            try { result = verPath(); } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * JNI resolves these by class name, method name and parameter types, so renaming one makes its
     * call throw UnsatisfiedLinkError, which the matching safe method turns into its fallback.
     */
    private final native int verifySig(String pkg, String mySha);

    public final void safeAntiAttach() {
        if (loadNativeLibrary()) {
            try { antiAttach(); } catch (Throwable ignored) {}
        }
    }

    // =====================  Métodos nativos (JNI) — nomes/assinaturas fixos!  =====================
    private final native String check();
    private final native String getGitUrl();
    private final native String getAppName();
    private final native String nonce();
    private final native String getToken();
    private final native String getSigSha();
    private final native String getSecret();
    private final native String apiPath();
    private final native String verPath();
    private final native void antiAttach();
}
