package com.example.seccondscreen;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * 后屏开关磁贴服务。
 * 
 * 添加到快速设置磁贴：用户下拉通知栏 → 编辑快捷设置 → 拖拽"后屏开关"磁贴即可。
 * 一次点击 → 显示/隐藏 切换。
 */
public class RearTileService extends TileService {

    private static final String TAG = "RearTileService";
    private static final String PREF = "rear";
    private static final String KEY_ON = "on";

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The tile state mirrors the "on" flag in the "rear" preferences. This service only reads
        // that flag and never writes it.
        updateTile(isOn());
    }

    @Override
    public void onClick() {
        super.onClick();
        if (isOn()) {
            Intent intent = new Intent(this, BackScreenService.class);
            intent.setAction("action_hide");
            startService(intent);
        } else {
            Intent intent = new Intent(this, BackScreenService.class);
            intent.setAction("action_show");
            startService(intent);
        }
        // The started service changes the flag only after this returns, so the tile shows the state
        // it was asked for; onStartListening reads the flag again.
        updateTile(!isOn());
    }

    private boolean isOn() {
        return getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_ON, false);
    }

    private void updateTile(boolean on) {
        Tile tile = getQsTile();
        if (tile == null) return;
        tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
