/*
 * Lists the reminder sound settings as SoundOption rows and writes each choice to AppPreferences.
 * Each row's view type is its layout id: the three switch layouts get a SoundSwitchHolder bound to
 * a toggle, and all other layouts get a plain item holder with a selection icon. Positions are
 * fixed: rows 0 to 2 set the repeat count to 1, 3 or 5, rows 3 to 7 choose a voice type, and rows
 * 8 to 10 are toggles. Binding records the selected rows in repeatIndex and voiceIndex, and a
 * click uses them to redraw the old selection. Choosing a voice plays a preview, through
 * SoundPlayer or through a MediaPlayer on an AsyncTask, depending on the repeat count.
 */
package com.nortator.shuidilist.activity.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.SoundPlayer;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.reminder.RemindingService;

import java.io.IOException;

/**
 * Adapter allow user to select push style or voice
 */

class SoundSwitchAdapter extends BaseRecyclerAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Used for asset access and for starting RemindingService; the toast path casts it to
     * SoundPushActivity.
     */
    private Context context;
    /**
     * Positions of the rows currently shown as selected in the repeat group (0 to 2) and the voice
     * group (3 to 7); both start at 0 until a bound row or a click sets them.
     */
    private int repeatIndex;
    private int voiceIndex;
    /**
     * Most recent long-preview task and the player it drives; the player is created lazily and set
     * back to null when a preview finishes.
     */
    private AsyncTask<Void, Void, Void> playTask;
    private MediaPlayer player;

    /**
     * These accessors hand out the live preview objects; clearPlayTask only drops the task
     * reference and does not cancel the task.
     */
    MediaPlayer getPlayer() {
        return player;
    }

    AsyncTask<Void, Void, Void> getPlayTask() {
        return playTask;
    }

    void clearPlayTask() {
        this.playTask = null;
    }

    SoundSwitchAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SoundItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * viewType is a layout resource id and is inflated directly. Only switch rows register this
     * adapter as the container's click listener, but onClick ignores any view not tagged with a
     * holder, and bindItem gives that tag only to cover views.
     */
    public SoundItemHolder createItemHolder(ViewGroup parent, int viewType) {
        if (R.layout.adapter_soundswitch_top == viewType
                || R.layout.adapter_soundswitch_bottom == viewType
                || R.layout.adapter_soundswitch_center == viewType) {
            View view = inflate(viewType, parent, false);
            SoundSwitchHolder holder = new SoundSwitchHolder(view);
            holder.container.setOnClickListener(this);
            return holder;
        } else {
            View view = inflate(viewType, parent, false);
            return new SoundItemHolder(view);
        }
    }

    /**
     * Switch rows bind their title, description and toggle and return early; every other row gets
     * a tagged cover, a tagged icon and its selection state.
     */
    public void bindItem(SoundItemHolder holder, int position) {
        SoundOption option = (SoundOption) getItem(position);
        if (holder instanceof SoundSwitchHolder) {
            SoundSwitchHolder switchHolder = (SoundSwitchHolder) holder;
            switchHolder.title.setText(switchHolder.title.getResources().getString(option.getTitleRes()));
            switchHolder.subtitle.setText(switchHolder.title.getResources().getString(option.getDescRes()));
            // The listener is attached before the setChecked calls and the tag after them, so on a
            // newly created holder those calls reach onCheckedChanged with a null tag and are
            // ignored there.
            switchHolder.toggle.setOnCheckedChangeListener(this);
            if (position == 8 && AppPreferences.getInstance().isClickVoiceShow()) {
                switchHolder.toggle.setChecked(true);
            }
            if (position == 9 && AppPreferences.getInstance().isOfficialRemind()) {
                switchHolder.toggle.setChecked(true);

            }
            if (position == 10 && AppPreferences.getInstance().isPreferNotificationState()) {
                switchHolder.toggle.setChecked(true);

            }
            // onCheckedChanged reads this position to decide which preference the toggle controls.
            switchHolder.toggle.setTag(position);


            return;
        }
        // The cover carries the holder and the icon carries the position, so onClick can recover
        // both from the clicked view alone.
        holder.cover.setOnClickListener(this);
        holder.cover.setTag(holder);
        holder.icon.setTag(position);

        updateSelection(holder, option.getTitleRes(), position);

        // Set title container
        holder.content.setText(holder.content.getResources().getString(option.getTitleRes()));
    }

    /**
     * The icon is disabled first and re-enabled only when the row's title matches a stored
     * setting: repeat counts 1, 3 and 5 map to three titles, and the remind types default,
     * waterdrop, jump, joyful and crispy map to five others. With remind times 3, only the row
     * titled voice_tixing_reapt3_text is enabled, and repeatIndex becomes its position.
     */
    private void updateSelection(SoundItemHolder holder, int resId, int position) {
        int repeat = AppPreferences.getInstance().getRemindTimes();
        holder.icon.setEnabled(false);
        String type = AppPreferences.getInstance().getRemindType();
        if (repeat == 1 && resId == R.string.voice_tixing_normal_text) {
            holder.icon.setEnabled(true);
            repeatIndex = position;
        } else if (repeat == 3 && resId == R.string.voice_tixing_reapt3_text) {
            holder.icon.setEnabled(true);
            repeatIndex = position;
        } else if (repeat == 5 && resId == R.string.voice_tixing_reapt5_text) {
            holder.icon.setEnabled(true);
            repeatIndex = position;
        } else if ("default".equals(type) && resId == R.string.voice_tixing_voice_normal) {
            holder.icon.setEnabled(true);
            voiceIndex = position;
        } else if ("waterdrop".equals(type) && resId == R.string.voice_tixing_voice_shuidi) {
            holder.icon.setEnabled(true);
            voiceIndex = position;
        } else if ("jump".equals(type) && resId == R.string.voice_tixing_voice_tiaoyue) {
            holder.icon.setEnabled(true);
            voiceIndex = position;
        } else if ("joyful".equals(type) && resId == R.string.voice_tixing_voice_huanle) {
            holder.icon.setEnabled(true);
            voiceIndex = position;
        } else if ("crispy".equals(type) && resId == R.string.voice_tixing_voice_qingcui) {
            holder.icon.setEnabled(true);
            voiceIndex = position;
        }
    }

    @Override
    public void onClick(View v) {
        if (!(v.getTag() instanceof SoundItemHolder)) {
            return;
        }

        SoundItemHolder holder = (SoundItemHolder) v.getTag();
        // The clicked icon is enabled at once; the old selection is cleared when it is rebound
        // below, because updateSelection finds it no longer matches the saved value.
        holder.icon.setEnabled(true);
        int position = ((int) holder.icon.getTag());
        // Rows 0, 1 and 2 store 1, 3 and 5 repetitions.
        if (position < 3) {
            if (position == 0) {
                AppPreferences.getInstance().setRemindTimes(1);
            }
            if (position == 1) {
                AppPreferences.getInstance().setRemindTimes(3);
            }
            if (position == 2) {
                AppPreferences.getInstance().setRemindTimes(5);
            }

            // The old index is redrawn before it is replaced; clicking the selected row again just
            // rebinds it as selected.
            notifyItemChanged(repeatIndex);
            repeatIndex = position;
        } else {

            // Rows 3 to 7 store a voice type and play it right away, so the preview uses the
            // repeat count already saved.
            if (position == 3) {
                AppPreferences.getInstance().setRemindType("default");
                playSound();
            }
            if (position == 4) {
                AppPreferences.getInstance().setRemindType("waterdrop");
                playSound();
            }
            if (position == 5) {
                AppPreferences.getInstance().setRemindType("jump");
                playSound();
            }
            if (position == 6) {
                AppPreferences.getInstance().setRemindType("joyful");
                playSound();
            }
            if (position == 7) {
                AppPreferences.getInstance().setRemindType("crispy");
                playSound();
            }

            notifyItemChanged(voiceIndex);
            voiceIndex = position;
        }


    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A null tag means bindItem has not yet tagged this toggle.
        if (buttonView.getTag() == null) {
            return;
        }
        int position = (int) buttonView.getTag();
        if (position == 8) {
            AppPreferences.getInstance().setClickVoiceShow(isChecked);
        }
        if (position == 9) {
            AppPreferences.getInstance().setOfficialRemind(isChecked);
        }
        // Turning row 10 on starts RemindingService with the NOTIFICATION action; turning it off
        // only shows a toast, which needs the context to be a SoundPushActivity. The preference is
        // saved in both cases.
        if (position == 10) {
            if (isChecked) {
                Intent intent = new Intent(context, RemindingService.class);
                intent.setAction("com.nortator.shuidi.Reminder.NOTIFICATION");
                context.startService(intent);
            } else {
                ((SoundPushActivity) context).showToast(R.string.prefer_notification_close_tip);
            }
            AppPreferences.getInstance().setPreferNotificationState(isChecked);
        }

    }

    /**
     * Returns the row's layout id, so createItemHolder receives a layout to inflate.
     */
    @Override
    public int getItemViewType(int position) {
        return ((SoundOption) getItem(position)).getViewType();
    }

    /**
     * Base row holder; SoundSwitchHolder extends it, so onBindViewHolder can cast every holder to
     * this type and tell the two kinds apart with instanceof.
     */
    static class SoundItemHolder extends RecyclerView.ViewHolder {
        private TextView content;
        private LinearLayout cover;
        private ImageView icon;

        SoundItemHolder(View root) {
            super(root);
            icon = root.findViewById(R.id.adapter_left);
            cover = root.findViewById(R.id.base_cover);
            content = root.findViewById(R.id.adapter_content);
        }
    }

    private static class SoundSwitchHolder extends SoundItemHolder {
        private RelativeLayout container;
        private TextView title;
        private TextView subtitle;
        private SwitchCompat toggle;

        SoundSwitchHolder(View root) {
            super(root);

            title = root.findViewById(R.id.base_top);
            subtitle = root.findViewById(R.id.base_bottom);
            toggle = root.findViewById(R.id.base_enable);
            container = root.findViewById(R.id.base_container);
        }
    }


    /**
     * A repeat count below 3, that is 1, plays "<type>1.mp3" through SoundPlayer, for example
     * "jump1.mp3". Counts 3 and 5 both play "<type>5.mp3" with a MediaPlayer on a background task,
     * after asking any earlier task that is not yet cancelled to stop.
     */
    @SuppressLint("StaticFieldLeak")
    private void playSound() {
        if (AppPreferences.getInstance().getRemindTimes() < 3) {
            SoundPlayer.getInstance().load(context, AppPreferences.getInstance().getRemindType() + AppPreferences.getInstance().getRemindTimes() + ".mp3");
        } else {
            if (playTask != null && !playTask.isCancelled()) {
                playTask.cancel(true);
            }
            playTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    AssetFileDescriptor fd;
                    try {
                        fd = context.getAssets().openFd(AppPreferences.getInstance().getRemindType() + "5.mp3");
                        // The player is reused between previews and reset while still playing, so
                        // setDataSource can be called on it again.
                        if (player == null) {
                            player = new MediaPlayer();
                        }
                        if (player.isPlaying()) {
                            player.reset();
                        }
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                                fd.getLength());
                        fd.close();
                        // prepare is the synchronous variant, so it blocks this background thread,
                        // not the main thread, until the file is ready.
                        player.prepare();
                        player.start();
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Release the finished player and drop it so the next playback creates a new one
                                mp.release();
                                if (player == mp) {
                                    player = null;
                                }
                            }
                        });
                    } catch (IOException e) {
                        // I/O and state errors are printed and swallowed, so a failed preview ends
                        // silently and the task still returns null.
                        e.printStackTrace();
                    } catch (IllegalStateException exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            };
            playTask.execute();
        }

    }
}
