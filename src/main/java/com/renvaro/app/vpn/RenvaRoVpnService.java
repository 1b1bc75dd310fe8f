/*
 * Runs a local VPN. onStartCommand either handles VPN_STOP or copies the start extras and hands
 * them to a VpnStarter on a daemon thread. startPdnsd writes pdnsd.conf and launches the bundled
 * pdnsd, optionally adding DNS bridges on 127.0.0.1. startTun2Socks launches the bundled tun2socks
 * and passes it the TUN descriptor over a local socket. Static fields expose state to the rest of
 * the app, such as running, which the tile reads. stopVpn undoes everything and is reached from
 * VPN_STOP, onRevoke and onDestroy.
 */
package com.renvaro.app.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.renvaro.app.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.AddressFormatter;
import unnamed.AppLog;
import unnamed.ArrayWrapper;
import unnamed.Checks;
import unnamed.CollectionUtil;
import unnamed.CoreHelpers;
import unnamed.CoroutineConstants;
import unnamed.CoroutineUtils;
import unnamed.DnsBridge;
import unnamed.EmptyLists;
import unnamed.Encodings;
import unnamed.EngineHandle;
import unnamed.FileBytes;
import unnamed.ForegroundHelper;
import unnamed.HostPortPair;
import unnamed.ListUtil;
import unnamed.MutableLists;
import unnamed.NotificationBuilder;
import unnamed.NotificationHelper;
import unnamed.ProcessReader;
import unnamed.ProxyTask;
import unnamed.SetUtils;
import unnamed.TemplateFormatter;
import unnamed.VpnNetworkCallback;
import unnamed.VpnStarter;

/**
 * VPN local (VpnService): cria a interface TUN e passa o fd a um processo
 * `tun2socks` ligado ao SOCKS local; o DNS passa por um `pdnsd` local.
 */
public final class RenvaRoVpnService extends VpnService {
    public static volatile boolean running;
    /**
     * -1 means there is no SOCKS port; stopVpn resets it to -1, and both start helpers accept only
     * ports 1 to 65535.
     */
    public static volatile int socksPort = -1;
    public static volatile String dns1;
    public static volatile String dns2;
    public static volatile String engineMode = "SSH";
    public static volatile boolean connected;
    public static volatile String xrayConfig = "";
    public static volatile String clientUuid = "";
    public static VpnNetworkCallback networkCallback;
    public static volatile List dnsServers = EmptyLists.INSTANCE;
    public static volatile EngineHandle xrayEngine;

    /**
     * These processes, bridges and the TUN descriptor belong to this instance; stopVpn and
     * stopDnsBridges release them and set the fields back to null.
     */
    public volatile Process tun2socksProcess;
    public volatile Process pdnsdProcess;
    public volatile DnsBridge dnsBridge;
    public volatile DnsBridge secondDnsBridge;
    public volatile ParcelFileDescriptor tunFd;
    public volatile boolean alive;
    public volatile long lastStartTime;
    public PowerManager.WakeLock wakeLock;
    public ConnectivityManager connectivityManager;

    /**
     * On API 26+ it first creates the VPN channel if it does not exist yet; the notification is
     * ongoing and opens MainActivity when tapped.
     */
    public final Notification buildNotification(String status) {
        Notification build;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (NotificationBuilder.existingChannel(nm) == null) {
                NotificationHelper.prepareChannel();
                nm.createNotificationChannel(NotificationHelper.createVpnChannel());
            }
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationBuilder.createBuilder(this)
                : new Notification.Builder(this);
        build = builder
                .setContentTitle(Checks.appTitle)
                .setContentText(status)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(contentIntent).setOngoing(true)
                .build();
        Checks.checkExpressionValue(build, "build(...)");
        return build;
    }

    /**
     * Inicia o pdnsd com os DNS dados: com porta SOCKS válida, os dois primeiros ganham uma
     * ponte local (127.0.0.1:10809/10810); os demais, ou se a ponte falhar, vão direto à porta 53.
     */
    public final boolean startPdnsd(List nameServers, int socksPort) {
        // Stops any pdnsd and bridges left from an earlier run first, so ports 10809 and 10810 can
        // be bound again.
        stopDnsBridges();
        File bin = new File(getApplicationInfo().nativeLibraryDir, "libpdnsd.so");
        if (!bin.exists()) return false;
        try {
            List bridgePorts = ListUtil.listOf(new Integer[]{10809, 10810});
            ArrayList servers = new ArrayList(CollectionUtil.sizeOrDefault(nameServers));
            int index = 0;
            Iterator it = nameServers.iterator();
            while (it.hasNext()) {
                Object t = it.next();
                int label = index + 1;
                // index grows by one per server, so this guard can only trigger after more than
                // Integer.MAX_VALUE entries.
                if (index < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                String server = (String) t;
                Integer bridgePort = null;
                // Example: with socksPort 1080 and servers [a, b, c], a gets a bridge on 10809 as
                // s1, b gets one on 10810 as s2, and c goes straight to c:53 as s3; with socksPort
                // -1, all three go to port 53.
                if (1 <= socksPort && socksPort < 65536 && index < bridgePorts.size()) {
                    try {
                        // If building the bridge or binding its ServerSocket throws, bridgePort
                        // stays null and the server falls back to direct port 53.
                        DnsBridge bridge = new DnsBridge(socksPort, server);
                        int port = ((Number) bridgePorts.get(index)).intValue();
                        ServerSocket serverSocket = bridge.serverSocket =
                                new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                        bridge.running.set(true);
                        Thread thread = new Thread(new ProxyTask(bridge, 8, serverSocket), "TcDnsBridge-accept");
                        thread.setDaemon(true);
                        thread.start();
                        // Only indexes 0 and 1 reach this point, because bridgePorts has two
                        // entries; the second field therefore holds the bridge for index 1.
                        if (index == 0) {
                            dnsBridge = bridge;
                        } else {
                            secondDnsBridge = bridge;
                        }
                        bridgePort = (Integer) bridgePorts.get(index);
                    } catch (Exception ignored) {
                    }
                }
                HostPortPair hostPortPair = bridgePort != null
                        ? new HostPortPair("127.0.0.1", bridgePort)
                        : new HostPortPair(server, 53);
                String host = (String) hostPortPair.host;
                int serverPort = ((Number) hostPortPair.port).intValue();
                // Each server becomes one pdnsd server block labelled s1, s2 and so on; trimIndent
                // strips the shared leading whitespace.
                servers.add(TemplateFormatter.trimIndent("\n                server {\n                    label=s" + label + ";\n                    ip=" + host + ";\n                    port=" + serverPort + ";\n                    uptest=none;\n                }\n                "));
                index = label;
            }
            String serverBlocks = SetUtils.join(servers, "\n", null, null, null, 62);

            String cacheDir = getFilesDir().getAbsolutePath();
            String conf = TemplateFormatter.trimIndent("\n                global {\n                    perm_cache=2048;\n                    cache_dir=\"" + cacheDir + "\";\n                    server_port=10808;\n                    server_ip=10.10.0.1;\n                    query_method=tcp_only;\n                    min_ttl=15m;\n                    max_ttl=1w;\n                    timeout=10;\n                    daemon=off;\n                }\n                " + serverBlocks + "\n                rr {\n                    name=localhost;\n                    reverse=on;\n                    a=127.0.0.1;\n                    owner=localhost;\n                    soa=localhost,root.localhost,42,86400,900,86400,86400;\n                }\n            ");
            File confFile = new File(getFilesDir(), "pdnsd.conf");
            Charset charset = Encodings.DEFAULT;
            Checks.checkNotNullParameter(charset, "charset");
            byte[] bytes = conf.getBytes(charset);
            Checks.checkExpressionValue(bytes, "getBytes(...)");
            FileBytes.writeBytes(confFile, bytes);
            // Makes sure the cache file exists in cache_dir; createNewFile leaves an existing file
            // untouched.
            new File(getFilesDir(), "pdnsd.cache").createNewFile();

            // redirectErrorStream merges stderr into stdout, so the single ProcessReader thread
            // drains both and the child is not blocked by a full pipe.
            ProcessBuilder builder = new ProcessBuilder(bin.getAbsolutePath(), "-v9", "-c", confFile.getAbsolutePath())
                    .directory(getFilesDir())
                    .redirectErrorStream(true);
            Process p = builder.start();
            Checks.checkNotNull(p);
            Thread thread2 = new Thread(new ProcessReader(19, p));
            thread2.setDaemon(true);
            thread2.setName("Pdnsd");
            thread2.start();
            pdnsdProcess = p;
            return true;
        } catch (Exception e) {
            // Any failure, including a failed process start, also closes the bridges opened
            // earlier in this call.
            stopDnsBridges();
            return false;
        }
    }

    /** Liga o tun2socks ao SOCKS local e lhe entrega o fd do TUN pelo socket local sock_path. */
    public final boolean startTun2Socks(ParcelFileDescriptor tun, boolean v2forceDnsgw, boolean transparentDns, boolean xrayMode, int socksPort) throws IOException, InterruptedException {
        String bin = new File(getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath();
        String sockOption = xrayMode ? "--sock-path" : "--sock";
        File sockFile = new File(getFilesDir(), "sock_path");
        // The connect loop below targets this path, so any file left there from an earlier run is
        // removed before tun2socks creates its socket.
        sockFile.delete();

        if (1 <= socksPort && socksPort < 65536) {
            // xray mode uses a /30 netmask and --sock-path with UDP relay; the other mode uses a
            // /24 netmask and --sock. The relative name sock_path resolves against the working
            // directory getFilesDir(), which matches sockFile.
            List cmd = new ArrayList(new ArrayWrapper(new String[]{bin, "--loglevel", "notice", "--netif-ipaddr", "10.10.0.2", "--netif-netmask", xrayMode ? "255.255.255.252" : "255.255.255.0", "--socks-server-addr", AddressFormatter.format(socksPort, "127.0.0.1:"), "--tunmtu", "1500", sockOption, "sock_path"}, true));
            if (xrayMode) {
                cmd.add("--enable-udprelay");
            }

            if (v2forceDnsgw) {
                MutableLists.addAll(cmd, ListUtil.listOf(new String[]{"--dnsgw", "10.10.0.1:10808"}));
            }
            // Sem relay UDP, o UDP segue pelo udpgw local quando há porta válida.
            int udpgwPort = CoreHelpers.forwardedPort;
            if (!xrayMode && 1 <= udpgwPort && udpgwPort < 65536) {
                MutableLists.addAll(cmd, ListUtil.listOf(new String[]{"--udpgw-remote-server-addr", AddressFormatter.format(udpgwPort, "127.0.0.1:")}));
                if (transparentDns) {
                    cmd.add("--udpgw-transparent-dns");
                }
                AppLog.INSTANCE.log("UDP habilitado (udpgw 127.0.0.1:" + udpgwPort + ")");
            }
            Process p = new ProcessBuilder(cmd).directory(getFilesDir()).redirectErrorStream(true).start();
            Checks.checkNotNull(p);
            Thread pumpThread = new Thread(new ProcessReader(19, p));
            pumpThread.setDaemon(true);
            pumpThread.setName("Tun2Socks");
            pumpThread.start();
            tun2socksProcess = p;

            // Retries connecting to the socket that tun2socks creates, sleeping 50, 100, 200, 400,
            // 800 and 1600 ms after failed attempts (3.15 s in total), and stops early if the
            // process has exited.
            for (int attempt = 0; attempt < 6; attempt++) {
                if (!p.isAlive()) {
                    return false;
                }
                LocalSocket socket = null;
                try {
                    socket = new LocalSocket();
                    socket.connect(new LocalSocketAddress(sockFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                    // The TUN descriptor is sent as ancillary data with the one byte written next;
                    // a write is required because descriptors are only sent together with data.
                    socket.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
                    socket.getOutputStream().write(42);
                    socket.getOutputStream().flush();
                    try {
                        socket.close();
                    } catch (Exception e) {}
                    return true;
                } catch (Exception e) {
                    Thread.sleep(50L << attempt);
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Returns false after every attempt has failed; tun2socksProcess stays set, so stopVpn
            // can still destroy the process.
            return false;
        }
        // A port outside 1 to 65535 starts no process at all.
        return false;
    }

    /**
     * Each teardown step catches its own failure so the later steps still run, and each handle is
     * set to null after use, so a repeat call finds nothing left to release.
     */
    public final void stopVpn() {
        alive = false;
        running = false;
        // running is cleared before the tile is asked to refresh, so the tile reads the stopped
        // state.
        CoreHelpers.requestQsTileListening(this);

        try {
            VpnNetworkCallback callback = networkCallback;
            if (callback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(callback);
            }
        } catch (Exception e) {
        }
        networkCallback = null;
        connectivityManager = null;
        connected = false;

        stopDnsBridges();

        try {
            Process p = tun2socksProcess;
            if (p != null) p.destroy();
        } catch (Exception e) {
        }
        tun2socksProcess = null;

        try {
            ParcelFileDescriptor tun = tunFd;
            if (tun != null) tun.close();
        } catch (Exception e) {
        }
        tunFd = null;

        CoreHelpers.resetTunnelState();
        try {
            // The engine is stopped through reflection by calling a public no-argument stop
            // method, so it works for any engine type that has one; failures are logged rather
            // than thrown.
            Object engine = CoroutineConstants.engine;
            if (engine != null) {
                engine.getClass().getMethod("stop", new Class[0]).invoke(engine, new Object[0]);
            }
        } catch (Throwable t) {
            CoroutineUtils.logError(t);
        }

        socksPort = -1;
        // These are reset to their defaults, so a read before the next start sees no port and SSH
        // mode.
        engineMode = "SSH";

        try {
            PowerManager.WakeLock wl = wakeLock;
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Throwable th) {
        }
        wakeLock = null;
        if (Build.VERSION.SDK_INT >= 24) {
            ForegroundHelper.stopForegroundService(this);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Also called at the start of startPdnsd and on its failure path; each field is set to null
     * even if destroy or close throws.
     */
    public final void stopDnsBridges() {
        try { if (pdnsdProcess != null) pdnsdProcess.destroy(); } catch (Exception e) {}
        pdnsdProcess = null;
        try { if (dnsBridge != null) dnsBridge.close(); } catch (Exception e) {}
        dnsBridge = null;
        try { if (secondDnsBridge != null) secondDnsBridge.close(); } catch (Exception e) {}
        secondDnsBridge = null;
    }

    @Override
    public final void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The hash test is only a quick precheck; equals makes the actual match.
        if (action != null && action.hashCode() == -346266926 && action.equals("com.renvaro.app.VPN_STOP")) {
            // Se ainda não está em primeiro plano, entra nele antes de parar.
            if (Build.VERSION.SDK_INT >= 26 && !running) {
                try { startForeground(1, buildNotification("Parando…")); } catch (Throwable ignored) {}
            }
            stopVpn();
            return START_NOT_STICKY;
        }

        // Missing extras become -1, SSH, empty strings or an empty list, so VpnStarter never
        // receives null for any of these values.
        final int socksPort = intent != null ? intent.getIntExtra("socksPort", -1) : -1;
        String modeExtra = intent != null ? intent.getStringExtra("engineMode") : null;
        final String engineModeExtra = modeExtra != null ? modeExtra : "SSH";
        final String dns1Extra = Objects.toString(intent != null ? intent.getStringExtra("dns1") : null, "");
        final String dns2Extra = Objects.toString(intent != null ? intent.getStringExtra("dns2") : null, "");
        String v2rayExtra = intent != null ? intent.getStringExtra("xrayConfigV2ray") : null;
        final String v2rayConfigExtra = v2rayExtra != null ? v2rayExtra : "";
        String uuidExtra = intent != null ? intent.getStringExtra("xrayClientUuid") : null;
        final String clientUuidExtra = uuidExtra != null ? uuidExtra : "";
        ArrayList dnsServersExtra = intent != null ? intent.getStringArrayListExtra("xrayDnsServers") : null;
        final ArrayList xrayDnsServersExtra = dnsServersExtra == null ? new ArrayList() : dnsServersExtra;
        // Setup runs on a daemon thread so that onStartCommand returns at once; START_NOT_STICKY
        // means the system will not recreate the service after killing it.
        Thread t = new Thread(new VpnStarter(this, socksPort, engineModeExtra, dns1Extra, dns2Extra, v2rayConfigExtra, clientUuidExtra, xrayDnsServersExtra), "RenvaRoVpn-start");
        t.setDaemon(true);
        t.start();
        return START_NOT_STICKY;
    }
}
