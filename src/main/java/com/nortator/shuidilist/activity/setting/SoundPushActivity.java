/*
 * Settings screen for reminder sounds and notifications, shown as one RecyclerView of eleven rows.
 * createAdapter builds a SoundOption for each row and hands the list to SoundSwitchAdapter. Each
 * option uses a layout resource as its view type and string resources for its title and, on switch
 * rows, a description. The adapter holds a sound player and an AsyncTask, which onDestroy releases
 * and cancels so they do not outlive the screen.
 */
package com.nortator.shuidilist.activity.setting;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.activity.NavigateActivity;
import com.nortator.shuidilist.R;

import java.util.ArrayList;
import java.util.List;

public class SoundPushActivity extends NavigateActivity {

    /**
     * Kept in a field so onDestroy can reach the player and the play task. It is assigned in
     * createAdapter, which has to run before onDestroy.
     */
    private SoundSwitchAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.activity_sound_push, container, false);
        RecyclerView recyclerView = layout.findViewById(R.id.base_recycler);
        setTitle(getResources().getString(R.string.prefer_sound_and_push));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(createAdapter());
        return layout;
    }

    private RecyclerView.Adapter createAdapter() {
        adapter = new SoundSwitchAdapter(this);
        // List order is display order: the top-layout item, two repeat items, the middle-layout
        // item, four voice items, and then three switch rows using the top, center and bottom
        // switch layouts.
        List<SoundOption> options = new ArrayList<>();
        options.add(createNormalTopItem());
        options.add(createRepeat3Item());
        options.add(createRepeat5Item());
        options.add(createMiddleVoiceItem());
        options.add(createShuidiVoiceItem());
        options.add(createTiaoyueVoiceItem());
        options.add(createHuanleVoiceItem());
        options.add(createQingcuiVoiceItem());
        options.add(createKeywordSwitchItem());
        options.add(createOfficialSwitchItem());
        options.add(createNotificationItem());
        adapter.setOptions(options);
        return adapter;
    }

    private SoundOption createNormalTopItem() {
        SoundOption soundOption = new SoundOption();
        // The layout resource id doubles as the view type. Rows sharing adapter_soundselect_item
        // share one view type, while the top, middle and switch rows each get their own.
        soundOption.setViewType(R.layout.adapter_soundselect_top);
        soundOption.setTitleRes(R.string.voice_tixing_normal_text);
        return soundOption;
    }

    private SoundOption createRepeat3Item() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_item);
        soundOption.setTitleRes(R.string.voice_tixing_reapt3_text);
        return soundOption;
    }

    private SoundOption createRepeat5Item() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_item);
        soundOption.setTitleRes(R.string.voice_tixing_reapt5_text);
        return soundOption;
    }

    private SoundOption createMiddleVoiceItem() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_middle);
        soundOption.setTitleRes(R.string.voice_tixing_voice_normal);
        return soundOption;
    }

    private SoundOption createShuidiVoiceItem() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_item);
        soundOption.setTitleRes(R.string.voice_tixing_voice_shuidi);
        return soundOption;
    }

    private SoundOption createTiaoyueVoiceItem() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_item);
        soundOption.setTitleRes(R.string.voice_tixing_voice_tiaoyue);
        return soundOption;
    }

    private SoundOption createHuanleVoiceItem() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_item);
        soundOption.setTitleRes(R.string.voice_tixing_voice_huanle);
        return soundOption;
    }

    private SoundOption createQingcuiVoiceItem() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundselect_item);
        soundOption.setTitleRes(R.string.voice_tixing_voice_qingcui);
        return soundOption;
    }

    private SoundOption createKeywordSwitchItem() {
        SoundOption keywordOption = new SoundOption();
        keywordOption.setViewType(R.layout.adapter_soundswitch_top);
        keywordOption.setTitleRes(R.string.voice_key_word);
        // Switch rows also carry a description string; the select rows built above have only a
        // title.
        keywordOption.setDescRes(R.string.voice_key_word_samll);
        return keywordOption;
    }

    private SoundOption createOfficialSwitchItem() {
        SoundOption officialOption = new SoundOption();
        officialOption.setViewType(R.layout.adapter_soundswitch_center);
        officialOption.setTitleRes(R.string.voice_key_guanfang);
        officialOption.setDescRes(R.string.voice_key_guanfang_small);
        return officialOption;
    }

    private SoundOption createNotificationItem() {
        SoundOption soundOption = new SoundOption();
        soundOption.setViewType(R.layout.adapter_soundswitch_bottom);
        soundOption.setTitleRes(R.string.prefer_notification_show);
        soundOption.setDescRes(R.string.prefer_notification_tip);
        return soundOption;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first; the player is released only if the adapter created one.
        if (adapter.getPlayer() != null) {
            adapter.getPlayer().release();
        }
        // A play task that is still live is cancelled with interruption allowed, and then the
        // adapter drops its reference. A task that is already cancelled is left as it is.
        AsyncTask<Void, Void, Void> task = adapter.getPlayTask();
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
            adapter.clearPlayTask();
        }
    }
}
