/*
 * Keeps one shared MediaPlayer. Each load releases the previous player before creating the next,
 * so a new sound stops the one playing. The file is opened from the assets, prepared synchronously
 * and started at once, and any failure is only logged.
 */
package com.nortator.base.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays a sound file from the assets by name, one at a time; a missing file plays nothing.
 */
public class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();
    private MediaPlayer player;

    public static SoundPlayer getInstance() {
        return instance;
    }

    public void load(Context context, String name) {
        if (player != null) player.release();
        player = new MediaPlayer();
        try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();
        } catch (Exception e) {
            LogUtils.log("sound " + name + ": " + e);
        }
    }
}
