/*
 * Sets up the app's shared services once per process, before any screen is created. In order, it
 * initialises the preferences and the user session and turns logging on only for debuggable
 * builds. It then opens the ActiveAndroid database with the listed model classes. Finally it loads
 * the saved skin with the app's widget inflater, gives the image loader a default configuration
 * and sets up the Evernote sync session.
 */
package com.nortator.shuidilist;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.activeandroid.ActiveAndroid;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.LogUtils;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.DeleteTask;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.WidgetConfig;
import com.nortator.shuidilist.database.person.PunchinResource;
import com.nortator.shuidilist.evernote.EvernoteSync;
import com.nortator.shuidilist.wealth.WealthChange;
import com.nortator.shuidilist.widget.SkinWidgetInflater;

import skin.support.SkinCompatManager;

public class ShuidiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.getInstance().init(this);
        UserSession.getInstance().init(this);
        // FLAG_DEBUGGABLE is set for debuggable builds, so LogUtils is in debug mode only there.
        LogUtils.setDebug((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        ActiveAndroid.initialize(this, MainTask.class, MainTag.class, DeleteTask.class, WidgetConfig.class,
                WealthChange.class, PunchinResource.class);
        SkinCompatManager.withoutActivity(this).addInflater(new SkinWidgetInflater()).loadSkin();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        EvernoteSync.initSession(this);
    }
}
