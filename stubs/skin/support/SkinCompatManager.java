// Stand-in for skin-support's SkinCompatManager (the library is not served). It applies a named skin
// for real: SkinCompatResources then gives the skin's colours and drawables, every live skin-aware
// view (SkinCompatSupportable) is re-skinned, and the default skin ("") gives the app's own
// resources. The skin in use is kept across starts.
//
// Skin file format: a UTF-8 text file "<name>" in the skin folder (SkinFileUtils.getSkinDir(context)),
// one resource a line as TYPE/NAME=#RRGGBB or #AARRGGBB, where TYPE is "color" or "drawable" and NAME
// is the app resource's name, e.g. "color/base_status_bar=#FF2D2D2D". A drawable line gives a plain
// drawable of that colour. Empty lines and lines starting with '#' are skipped. Resources the file
// does not name keep the app's own values.
//
// withoutActivity(app) also puts a view factory on each activity's LayoutInflater: it asks the
// inflaters given to addInflater for a skin-aware view first, then AppCompat, and remembers each
// skin-aware view it creates. loadSkin() then applies the skin in use at the last start.
package skin.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import skin.support.app.SkinLayoutInflater;
import skin.support.content.res.SkinCompatResources;
import skin.support.utils.SkinFileUtils;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatManager {
    /** Load listener: onStart() when loading starts, onSuccess() when the skin is applied, onFailed(message) on failure. */
    public interface SkinLoaderListener {
        void onStart();

        void onSuccess();

        void onFailed(String errMsg);
    }

    private static SkinCompatManager instance = new SkinCompatManager(null);
    private final Set<SkinCompatSupportable> views = Collections.newSetFromMap(new WeakHashMap<SkinCompatSupportable, Boolean>());
    private final List<SkinLayoutInflater> inflaters = new ArrayList<>();
    private final Context context;
    private String current = "";

    private SkinCompatManager(Context context) {
        this.context = context;
    }

    public static SkinCompatManager getInstance() {
        return instance;
    }

    /** The manager of this app start: the app's own resources until a skin is loaded. */
    public static SkinCompatManager withoutActivity(Application app) {
        instance = new SkinCompatManager(app);
        SkinCompatResources.getInstance().setSkin(app, Collections.<String, Integer>emptyMap());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // The system calls onActivityPreCreated only on Android 10 and later, so on older
            // systems this stub sets no view factory, unlike skin-support, which sets its factory
            // on every activity.
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                if (inflater.getFactory() == null) inflater.setFactory2(instance.new Factory(activity));
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        return instance;
    }

    public SkinCompatManager addInflater(SkinLayoutInflater inflater) {
        inflaters.add(inflater);
        return this;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("skin_support", Context.MODE_PRIVATE);
    }

    /** The name of the skin in use, "" for the app's own. */
    public String getCurSkinName() {
        return current;
    }

    /** Applies the skin that was in use at the last start. */
    public void loadSkin() {
        loadSkin(prefs().getString("skin", ""));
    }

    public void loadSkin(String name) {
        loadSkin(name, null);
    }

    /**
     * This stub reads and applies the skin on the calling thread, and the listener is called
     * before this method returns, unlike skin-support, which loads the skin in a background task
     * and reports to the listener afterwards.
     */
    public void loadSkin(String name, SkinLoaderListener listener) {
        if (listener != null) listener.onStart();
        Map<String, Integer> values = new HashMap<>();
        if (name != null && !name.isEmpty()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(SkinFileUtils.getSkinDir(context), name)), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    values.put(line.substring(0, eq).trim(), Color.parseColor(line.substring(eq + 1).trim()));
                }
            } catch (Exception e) {
                if (listener != null) listener.onFailed(String.valueOf(e));
                return;
            }
        }
        current = name == null ? "" : name;
        prefs().edit().putString("skin", current).apply();
        SkinCompatResources.getInstance().setSkin(context, values);
        for (SkinCompatSupportable view : new ArrayList<>(views)) view.applySkin();
        if (listener != null) listener.onSuccess();
    }

    /** Skin-aware views are re-skinned whenever a skin is applied, for as long as they live. */
    public void register(SkinCompatSupportable view) {
        views.add(view);
    }

    private class Factory implements LayoutInflater.Factory2 {
        private final Activity activity;

        Factory(Activity activity) {
            this.activity = activity;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = null;
            for (int i = 0; view == null && i < inflaters.size(); i++) view = inflaters.get(i).createView(context, name, attrs);
            if (view == null && activity instanceof AppCompatActivity)
                view = ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs);
            if (view instanceof SkinCompatSupportable) register((SkinCompatSupportable) view);
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
