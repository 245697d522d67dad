/*
 * Lets the user choose Chinese ("zh") or English ("en"). A choice rewrites the built-in sample
 * tasks and tags in the database into that language, stores it in preferences, sets the locale
 * directly before Android N, and restarts HomeIndexMainActivity in a cleared task. Two indicator
 * images mark the choice through their enabled state: the image for the chosen language stays
 * enabled and the other is disabled.
 */
package com.nortator.shuidilist.activity.setting;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.LocaleUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;

import java.util.List;

public class LanguageSwitchActivity extends NavigateActivity implements View.OnClickListener {

    private ImageView leftImage, rightImage;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.activity_language_switch, container, false);
        setTitle(R.string.prefer_lauguage_switch);
        view.findViewById(R.id.base_tip).setOnClickListener(this);
        view.findViewById(R.id.base_cover).setOnClickListener(this);
        leftImage = view.findViewById(R.id.base_left);
        rightImage = view.findViewById(R.id.base_right);
        // Any stored value other than "zh" is shown as English here.
        String preferredLanguage = AppPreferences.getInstance().getPreferredLanguage();
        if (preferredLanguage.equals("zh")) {
            rightImage.setEnabled(false);
        } else {
            leftImage.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // base_tip selects Chinese and base_cover English; the left image marks Chinese and the
        // right one English.
        if (R.id.base_tip == v.getId()) {
            leftImage.setEnabled(true);
            rightImage.setEnabled(false);
            switchLanguage("zh");
        } else if (R.id.base_cover == v.getId()) {
            leftImage.setEnabled(false);
            rightImage.setEnabled(true);
            switchLanguage("en");
        }
    }

    public void switchLanguage(String language) {
        updateDatabaseLanguage(language);
        AppPreferences.getInstance().setPreferredLanguage(language);
        // LocaleUtils.setLocale is applied only below Android N; from N on, this method changes
        // only the stored preference.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LocaleUtils.setLocale(this, language);
        }
        Intent intent = new Intent(LanguageSwitchActivity.this, HomeIndexMainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, this one included, and
        // starts the home screen fresh so its text loads in the new language.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static void updateDatabaseLanguage(String language) {
        // Only rows with id below 8 for tasks and below 7 for tags are rewritten. The apply
        // methods fill at most seven tasks and six tags by list position.
        List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class, "id<?", new Integer[]{8});
        List<MainTag> tags = DbUtils.findAllWhere(MainTag.class, "id<?", new Integer[]{7});
        // The apply methods call get(0) without a check, so they run only on non-empty lists. A
        // language other than zh or en leaves the rows unchanged, though they are still saved.
        if ("en".equals(language)) {
            if (null != tasks && tasks.size() > 0) {
                applyEnglishTasks(tasks);
            }
            if (null != tags && tags.size() > 0) {
                applyEnglishTags(tags);
            }
        }
        if ("zh".equals(language)) {
            if (null != tasks && tasks.size() > 0) {
                applyChineseTasks(tasks);
            }
            if (null != tags && tags.size() > 0) {
                applyChineseTags(tags);
            }
        }
        // Both lists are written back whichever language was chosen, so the renamed text persists.
        DbUtils.saveAll(tasks);
        DbUtils.saveAll(tags);
    }

    /**
     * Names are set by list position; each later name needs a long enough list, so a list of three
     * tags gets only the first three names.
     */
    private static void applyChineseTags(List<MainTag> tags) {
        tags.get(0).setTagName("#工作");
        if (tags.size() >= 2) {
            tags.get(1).setTagName("#生活");
        }
        if (tags.size() >= 3) {
            tags.get(2).setTagName("#购物");
        }
        if (tags.size() >= 4) {
            tags.get(3).setTagName("#旅游");
        }
        if (tags.size() >= 5) {
            tags.get(4).setTagName("#项目1");
        }
        if (tags.size() >= 6) {
            tags.get(5).setTagName("#项目2");
        }
    }

    /**
     * Each task gets both a tag name and a title. The tag names match those set by
     * applyChineseTags, so the tasks keep matching the renamed tags.
     */
    private static void applyChineseTasks(List<MainTask> tasks) {
        tasks.get(0).setTagName("#项目1");
        tasks.get(0).setTitle("长按事项可排序");
        if (tasks.size() >= 2) {
            tasks.get(1).setTagName("#工作");
            tasks.get(1).setTitle("向左划，可以编辑");
        }
        if (tasks.size() >= 3) {
            tasks.get(2).setTagName("#工作");
            tasks.get(2).setTitle("向右划，完成此事项");
        }
        if (tasks.size() >= 4) {
            tasks.get(3).setTagName("#工作");
            tasks.get(3).setTitle("向左划两次，直接删除事项");
        }
        if (tasks.size() >= 5) {
            tasks.get(4).setTagName("#项目1");
            tasks.get(4).setTitle("轻点＋，用文字添加事项");
        }
        if (tasks.size() >= 6) {
            tasks.get(5).setTagName("#项目1");
            tasks.get(5).setTitle("长按＋，说「提醒晚上跑步」");
        }
        if (tasks.size() >= 7) {
            tasks.get(6).setTagName("#工作");
            tasks.get(6).setTitle("安装「水滴清单」");
        }
    }

    /**
     * The English counterpart of applyChineseTags, with the same positions and the same length
     * checks.
     */
    private static void applyEnglishTags(List<MainTag> tags) {
        tags.get(0).setTagName("#Work");
        if (tags.size() >= 2) {
            tags.get(1).setTagName("#Life");
        }
        if (tags.size() >= 3) {
            tags.get(2).setTagName("#Shopping");
        }
        if (tags.size() >= 4) {
            tags.get(3).setTagName("#Tourism");
        }
        if (tags.size() >= 5) {
            tags.get(4).setTagName("#Project1");
        }
        if (tags.size() >= 6) {
            tags.get(5).setTagName("#Project2");
        }
    }

    /**
     * The English counterpart of applyChineseTasks; its tag names match those set by
     * applyEnglishTags.
     */
    private static void applyEnglishTasks(List<MainTask> tasks) {
        tasks.get(0).setTagName("#Project1");
        tasks.get(0).setTitle("Hold and drag me around to change position");
        if (tasks.size() >= 2) {
            tasks.get(1).setTagName("#Work");
            tasks.get(1).setTitle("Swipe left on me to edit");
        }
        if (tasks.size() >= 3) {
            tasks.get(2).setTagName("#Work");
            tasks.get(2).setTitle("Swipe right on me to finsh todo");
        }
        if (tasks.size() >= 4) {
            tasks.get(3).setTagName("#Work");
            tasks.get(3).setTitle("Swipe left twice on me to delete me\uD83D\uDE4A\"");
        }
        if (tasks.size() >= 5) {
            tasks.get(4).setTagName("#Project1");
            tasks.get(4).setTitle("Tap + to add todo");
        }
        if (tasks.size() >= 6) {
            tasks.get(5).setTagName("#Project1");
            tasks.get(5).setTitle("Long press +, meanwhile say \"Have meeting at 9 tomorrow\"");
        }
        if (tasks.size() >= 7) {
            tasks.get(6).setTagName("#Work");
            tasks.get(6).setTitle("Install「Watodo」");
        }
    }
}
