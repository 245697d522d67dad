// Stand-in for skin-support's skin manager (skin.support.b_2, obfuscated name; the library is not
// served). It applies a named skin for real: SkinCompatResources then gives the skin's
// colours and drawables, every live skin-aware view (SkinCompatSupportable) is re-skinned, and the
// default skin ("") gives the app's own resources. The skin in use is kept across starts.
//
// Skin file format: a UTF-8 text file "<name>" in the skin folder (SkinFileUtils.getSkinDir(context)),
// one resource a line as TYPE/NAME=#RRGGBB or #AARRGGBB, where TYPE is "color" or "drawable" and NAME
// is the app resource's name, e.g. "color/base_status_bar=#FF2D2D2D". A drawable line gives a plain
// drawable of that colour. Empty lines and lines starting with '#' are skipped. Resources the file
// does not name keep the app's own values.
//
// init(app, inflaters) also puts a view factory on each activity's LayoutInflater: it asks the given
// inflaters (SkinLayoutInflater) for a skin-aware view first, then AppCompat, and remembers each
// skin-aware view it creates.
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
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import skin.support.app.SkinLayoutInflater;
import skin.support.content.res.SkinCompatResources;
import skin.support.utils.SkinFileUtils;
import skin.support.widget.SkinCompatSupportable;

public class b_2 {
    /** Load listener: b() when loading starts, a() when the skin is applied, a(message) on failure. */
    public interface b {
        void b();

        void a(String message);

        void a();
    }

    private static final b_2 instance = new b_2();
    private final Set<SkinCompatSupportable> views = Collections.newSetFromMap(new WeakHashMap<SkinCompatSupportable, Boolean>());
    private SkinLayoutInflater[] inflaters = new SkinLayoutInflater[0];
    private Context context;
    private String current = "";

    public static b_2 a() {
        return instance;
    }

    public static b_2 init(Application app, SkinLayoutInflater... inflaters) {
        instance.context = app;
        instance.inflaters = inflaters;
        SkinCompatResources.getInstance().setSkin(app, Collections.<String, Integer>emptyMap());
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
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
        instance.a(prefs().getString("skin", ""));
        return instance;
    }

    private static SharedPreferences prefs() {
        return instance.context.getSharedPreferences("skin_support", Context.MODE_PRIVATE);
    }

    /** The name of the skin in use, "" for the app's own. */
    public String d() {
        return current;
    }

    public void a(String name) {
        a(name, null);
    }

    public void a(String name, b listener) {
        if (listener != null) listener.b();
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
                if (listener != null) listener.a(String.valueOf(e));
                return;
            }
        }
        current = name == null ? "" : name;
        prefs().edit().putString("skin", current).apply();
        SkinCompatResources.getInstance().setSkin(context, values);
        for (SkinCompatSupportable view : new ArrayList<>(views)) view.applySkin();
        if (listener != null) listener.a();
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
            for (int i = 0; view == null && i < inflaters.length; i++) view = inflaters[i].createView(context, name, attrs);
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
