/*
 * Shows and toggles the VPN from Quick Settings. When the panel opens, the tile is drawn active if
 * RenvaRoVpnService.running is set; a tap opens MainActivity with the TILE_TOGGLE action, and the
 * activity then performs the switch.
 */
package com.renvaro.app.qs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.renvaro.app.MainActivity;
import com.renvaro.app.vpn.RenvaRoVpnService;

import unnamed.TileHelper;

/** Bloco do Painel de Controle: toggle VPN. */
public final class RenvaRoTileService extends TileService {
    public static final int initialZero;

    static {
        initialZero = 0;
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        Tile t = getQsTile();
        if (t != null) {
            // Tile.STATE_ACTIVE is 2 and STATE_INACTIVE is 1, so this code only ever shows the
            // tile as active or inactive, never as unavailable.
            t.setState(RenvaRoVpnService.running ? 2 : 1);
            t.updateTile();
        }
    }

    @Override
    public final void onClick() {
        super.onClick();
        // Abre a MainActivity com a ação de alternar a VPN; no Android 14+ via PendingIntent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.renvaro.app.action.TILE_TOGGLE");
        // With SINGLE_TOP, a MainActivity already on top receives the toggle through onNewIntent
        // instead of a second instance being stacked on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= 34) {
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            TileHelper.startActivity(this, pending);
        } else {
            startActivityAndCollapse(intent);
        }
    }
}
