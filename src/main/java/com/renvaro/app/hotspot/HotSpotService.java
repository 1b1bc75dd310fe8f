package com.renvaro.app.hotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.renvaro.app.MainActivity;

import unnamed.AppLog;
import unnamed.Checks;
import unnamed.CoroutineBuilders;
import unnamed.NotificationHelper;
import unnamed.PortConfig;
import unnamed.ProxyServer;
import unnamed.ServiceForeground;

/**
 * HOTSPOT: proxy aberto em 0.0.0.0 para que outros aparelhos da rede usem
 * o IP:porta deste aparelho como proxy.
 */
public final class HotSpotService extends Service {
    public volatile ProxyServer proxyServer;

    /**
     * Can run more than once, for example after the stop action and again in onDestroy; the null
     * check makes the second close a no-op.
     */
    public final void stopHotspot() {
        running = false;
        try { if (proxyServer != null) proxyServer.close(); } catch (Exception e) {}
        proxyServer = null;
        if (Build.VERSION.SDK_INT >= 24) ServiceForeground.stopForegroundCompat(this);
        else stopForeground(true);
        stopSelf();
    }

    @Override
    public final int onStartCommand(Intent i, int flags, int id) {
        String action = i != null ? i.getAction() : null;
        if (Checks.areEqual(action, "com.renvaro.app.HOTSPOT_STOP")) {
            stopHotspot();
            return START_NOT_STICKY;
        }
        int port = i != null ? i.getIntExtra("port", 8578) : 8578;
        // A repeat start while a server is held skips binding and simply returns START_STICKY, so
        // the port in the new intent is ignored.
        if (proxyServer == null) {
            ProxyServer ps = new ProxyServer("0.0.0.0", PortConfig.DEFAULT);
            // When the bind fails, the unused server is closed and the full teardown runs, which
            // also clears running and removes the foreground state.
            if (!ps.bind(port)) {
                AppLog.INSTANCE.log("Falha ao iniciar o HotSpot (porta " + port + " ocupada?)");
                ps.close();
                stopHotspot();
                return START_STICKY;
            }
            proxyServer = ps;
            running = true;
            String ip = CoroutineBuilders.getLocalIp();

            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (NotificationHelper.findChannel(nm) == null) {
                    NotificationHelper.prepareChannel();
                    nm.createNotificationChannel(NotificationHelper.createChannel());
                }
            }
            PendingIntent open = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                    ? NotificationHelper.builderFor(this) : new Notification.Builder(this);
            Notification n = nb
                    .setContentTitle("HOTSPOT")
                    .setContentText("IP: " + ip + "  •  Porta: " + port)
                    .setSmallIcon(android.R.drawable.ic_menu_share)
                    .setContentIntent(open).setOngoing(true).build();
            Checks.checkExpressionValue(n, "build(...)");
            // Uses notification id 2, while the VPN service uses id 1, so both notifications can
            // be shown at the same time.
            startForeground(2, n);
            AppLog.INSTANCE.log("<b>HOTSPOT</b> proxy em " + ip + ":" + port
                    + " (aponte o proxy do aparelho aqui)");
        }
        return START_STICKY;
    }

    @Override public final IBinder onBind(Intent i) { return null; }
    @Override public final void onDestroy() { stopHotspot(); super.onDestroy(); }

    public static volatile boolean running = false;
}
