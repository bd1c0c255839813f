/*
 * Each tap starts BackScreenService with action "action_launcher" and marks the tile active; this
 * class never sets it back to inactive.
 */
package com.example.seccondscreen;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * 后屏桌面磁贴服务。
 * 一次点击 → 在副屏显示 launcher。
 */
public class RearLauncherTileService extends TileService {

    @Override
    public void onClick() {
        super.onClick();
        Intent intent = new Intent(this, BackScreenService.class);
        intent.setAction("action_launcher");
        startService(intent);
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
    }
}
