package com.example.seccondscreen;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 背屏控制中心的磁贴：手电筒、Wi-Fi、蓝牙、关闭背屏。磁贴的下标就是
 * controlCenter(action) 的动作码，也是 controlState() 里对应状态的位置。
 */
public final class ControlTiles {
    public static final int TORCH = 0, WIFI = 1, BLUETOOTH = 2, REAR_OFF = 3;
    public static final String[] LABELS = {"手电筒", "Wi-Fi", "蓝牙", "关闭背屏"};

    private ControlTiles() {}

    /** The tile set as setControlTiles takes it: {"accent": color, "tiles": [{"action", "label"}, ...]}. */
    public static String encode(int accent) {
        try {
            JSONArray tiles = new JSONArray();
            for (int i = 0; i < LABELS.length; i++) tiles.put(new JSONObject().put("action", i).put("label", LABELS[i]));
            return new JSONObject().put("accent", accent).put("tiles", tiles).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
