/*
 * Fetches skin files into the directory that SkinFileUtils gives: numbered skins 0 through 12 plus
 * a night skin, each downloaded only when its file is missing. When the preferences flag a skin
 * update, all these files are deleted first and the flag is cleared, so every file is fetched
 * again. Work runs on the IntentService worker thread, one intent at a time.
 */
package com.nortator.shuidilist.activity.setting;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import cn.finalteam.okhttpfinal.FileDownloadCallback;
import cn.finalteam.okhttpfinal.HttpRequest;

import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.ApiConfig;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;
import skin.support.utils.SkinFileUtils;

public class DownloadSkinService extends IntentService {

    /**
     * Set at the start of downloadSkins; while it is true, later intents handled by this instance
     * skip the work.
     */
    private boolean downloading;

    public DownloadSkinService() {
        super("DownloadSkinService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (!downloading) {
            downloadSkins();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void downloadSkins() {
        downloading = true;
        // From Android M on, the method returns without deleting or downloading anything unless
        // both storage permissions are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
        }
        String basePath = SkinFileUtils.getSkinDir(getApplicationContext());
        File path = new File(basePath);
        if (AppPreferences.getInstance().isSkinToUpdate()) {
            // 旧皮肤文件清除
            for (int i = 0; i <= 12; i++) {
                File file = new File(path, i + ".skin");
                if (file.exists()) {
                    file.delete();
                }
            }
            File file = new File(path, "night.skin");
            if (file.exists()) {
                file.delete();
            }
            AppPreferences.getInstance().clearSkinToUpdate();
        }
        // 不存在，则下载
        for (int i = 0; i <= 12; i++) {
            File file = new File(path, i + ".skin");
            if (!file.exists()) {
                // Each missing file is fetched from baseUrl plus /droplist/data/skins/ and its
                // file name; for example, skin 5 comes from .../skins/5.skin.
                HttpRequest.download(ApiConfig.baseUrl + "/droplist/data/skins/" + i + ".skin",
                        file, new FileDownloadCallback());
            }
        }
        File file = new File(path, "night.skin");
        if (!file.exists()) {
            HttpRequest.download(ApiConfig.baseUrl + "/droplist/data/skins/night.skin",
                    file, new FileDownloadCallback());
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it runs only through started intents.
        return null;
    }
}
