/*
 * Shows a fixed list of 13 skin choices and applies the one the user taps. Each row's position is
 * the skin id: it indexes the parallel name and preview arrays, is stored as the lab skin type,
 * and names the skin package to load, such as "5.skin" for row 5. Rows 0 to 3 are selectable with
 * feature 107 or 108, the rest only with 108, and any other row is drawn disabled. A tap saves the
 * choice, refreshes the old and new rows, shows a progress dialog, and 300 ms later asks
 * SkinCompatManager to load the package, falling back to a download service when loading fails.
 */
package com.nortator.shuidilist.activity.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.base.adapter.BaseViewHolder;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.dialog.ProgressDialog;
import com.nortator.shuidilist.database.UserSession;

import pub.devrel.easypermissions.EasyPermissions;
import skin.support.SkinCompatManager;

/**
 * A Adapter to load all the available skin and allow user to switch skin
 * on the fly.
 */
class SkinColorAdapter extends BaseRecyclerAdapter {
    // Container of all the skin names, the position wouldn't be change
    private int skinNames[] = new int[]{
            R.string.lab_skin_color_white,
            R.string.lab_skin_color_1,
            R.string.lab_skin_color_2,
            R.string.lab_skin_color_3,
            R.string.lab_skin_color_4,
            R.string.lab_skin_color_5,
            R.string.lab_skin_color_6,
            R.string.lab_skin_color_7,
            R.string.lab_skin_color_8,
            R.string.lab_skin_color_9,
            R.string.lab_skin_color_10,
            R.string.lab_skin_color_11,
            R.string.lab_skin_color_12

    };

    // Container for skin preview, ordered by names array
    private int skinDrawables[] = new int[]{

            R.drawable.shape_lab_skin_white,
            R.drawable.shape_lab_skin_1,
            R.drawable.shape_lab_skin_2,
            R.drawable.shape_lab_skin_3,
            R.drawable.shape_lab_skin_4,
            R.drawable.shape_lab_skin_5,
            R.drawable.shape_lab_skin_6,
            R.drawable.shape_lab_skin_7,
            R.drawable.shape_lab_skin_8,
            R.drawable.shape_lab_skin_9,
            R.drawable.shape_lab_skin_10,
            R.drawable.shape_lab_skin_11,
            R.drawable.shape_lab_skin_12

    };
    /**
     * Selected skin id shared by the click handlers and their delayed runnables; it starts from
     * the stored lab skin type and is reread after each tap, so a runnable loads whatever id is in
     * the field when it runs, not necessarily the one tapped just before it was posted.
     */
    private int currentSkin = 0;
    /**
     * Host used to show and dismiss the dialog, start the download service, show toasts and
     * request permissions; it stays null unless the context is a ProfileFunctionActivity, so the
     * click path needs such a host.
     */
    private ProfileFunctionActivity activity;

    SkinColorAdapter(Context context) {
        super(context);
        // Reading the stored choice here makes currentSkin match the checked row before any tap.
        currentSkin = AppPreferences.getInstance().getLabSkinType();
        if (context instanceof ProfileFunctionActivity) {
            activity = (ProfileFunctionActivity) context;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Type 0 (row 0) and type 2 (row 12) get the top and bottom layouts; every middle row
        // shares the item layout.
        if (viewType == 0) {
            itemView = inflate(R.layout.adapter_change_skin_top, parent, false);
        } else if (viewType == 2) {
            itemView = inflate(R.layout.adapter_change_skin_bottom, parent, false);
        } else {
            itemView = inflate(R.layout.adapter_change_skin_item, parent, false);
        }
        // One holder class serves all three layouts, so each layout must contain every id that
        // SkinViewHolder looks up.
        return new SkinViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        SkinViewHolder holder = (SkinViewHolder) viewHolder;


        if (position <= 3 && (UserSession.getInstance().hasFeature107() || UserSession.getInstance().hasFeature108())) {
            holder.left.setBackgroundResource(skinDrawables[position]);
            holder.text.setText(skinNames[position]);
            holder.text.setEnabled(true);
            holder.container.setEnabled(true);
            // The check mark is enabled only on the row whose position equals the stored skin
            // type; both branches set it because holders are recycled between rows.
            if (AppPreferences.getInstance().getLabSkinType() == position) {
                holder.right.setEnabled(true);
            } else {
                holder.right.setEnabled(false);
            }
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The old selection is captured before it is overwritten so the row that was
                    // checked can be redrawn unchecked.
                    currentSkin = AppPreferences.getInstance().getLabSkinType();
                    AppPreferences.getInstance().setLabSkinType(position);
                    // Notifying both rows rebinds them, and the comparison above then moves the
                    // check mark; switching from skin 2 to skin 5 refreshes rows 2 and 5.
                    notifyItemChanged(currentSkin);
                    notifyItemChanged(position);
                    // After the write this equals position, and it is the value the delayed
                    // runnable reads.
                    currentSkin = AppPreferences.getInstance().getLabSkinType();
                    ProgressDialog fragment = ProgressDialog.newInstance(
                            v.getResources().getString(R.string.lab_skin_changing));
                    activity.showDialog(fragment);
                    // The load runs 300 ms later on the looper of the thread that handled the
                    // click, after this handler has returned and the dialog has been requested.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skin 0 takes its own branch but, like the else branch, loads
                            // "<id>.skin" and stores the id as the current skin type.
                            if (currentSkin == 0) {
                                SkinCompatManager.getInstance().loadSkin("0.skin", new SkinCompatManager.SkinLoaderListener() {
                                    @Override
                                    public void onStart() {
                                        // Invalidating the menu makes the host rebuild its options
                                        // menu when loading starts.
                                        activity.invalidateOptionsMenu();
                                    }

                                    @Override
                                    public void onFailed(String e) {
                                        // The fallback depends on storage permissions; before
                                        // Android 6.0 (API 23) they are granted at install, so
                                        // only newer systems check them at run time.
                                        String permission[] = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        };
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                                || EasyPermissions.hasPermissions(activity, permission)) {
                                            // With access available, the download service is
                                            // started and a failure toast shown; the stored
                                            // preferences already point at the new skin.
                                            activity.startService(
                                                    new Intent(activity, DownloadSkinService.class));
                                            activity.showToast(activity.getResources()
                                                    .getString(R.string.lab_skin_load_failed));
                                        } else {
                                            // Without access, the permissions are requested with
                                            // request code 10089 instead, and the download service
                                            // is not started in this call.
                                            EasyPermissions.requestPermissions(activity, "皮肤包加载需要存储权限，是否允许?", 10089, permission);
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                                // This is written right after loadSkin is called, not in
                                // onSuccess, so the preference changes even when loading fails.
                                AppPreferences.getInstance().setCurrentSkinType(0);
                            } else {
                                SkinCompatManager.getInstance().loadSkin(currentSkin + ".skin", new SkinCompatManager.SkinLoaderListener() {
                                    @Override
                                    public void onStart() {
                                        activity.invalidateOptionsMenu();
                                    }

                                    @Override
                                    public void onFailed(String e) {
                                        String permission[] = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        };
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                                || EasyPermissions.hasPermissions(activity, permission)) {
                                            activity.startService(
                                                    new Intent(activity, DownloadSkinService.class));
                                            activity.showToast(activity.getResources()
                                                    .getString(R.string.lab_skin_load_failed));
                                        } else {
                                            EasyPermissions.requestPermissions(activity, "要允许应用访问手机存储吗?", 10089, permission);
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                                AppPreferences.getInstance().setCurrentSkinType(currentSkin);
                            }
                            AppPreferences.getInstance().markTaskChanged();
                            // The dialog is dismissed as soon as loadSkin has been called, without
                            // waiting for any of its listener callbacks.
                            activity.dismissDialog();
                        }
                    }, 300);
                }
            });
        }
        // With feature 108, rows above 3 behave like rows 0 to 3. Without it, they are shown
        // locked and get no click listener, as are rows 0 to 3 without either feature.
        if (position > 3 || !(UserSession.getInstance().hasFeature107() || UserSession.getInstance().hasFeature108())) {

            if (UserSession.getInstance().hasFeature108()) {
                holder.left.setBackgroundResource(skinDrawables[position]);
                holder.text.setText(skinNames[position]);
                if (AppPreferences.getInstance().getLabSkinType() == position) {
                    holder.right.setEnabled(true);
                } else {
                    holder.right.setEnabled(false);
                }
                holder.text.setEnabled(true);
                holder.container.setEnabled(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Same save, refresh and delayed-load sequence as the click handler for
                        // rows 0 to 3.
                        currentSkin = AppPreferences.getInstance().getLabSkinType();
                        AppPreferences.getInstance().setLabSkinType(position);
                        notifyItemChanged(currentSkin);
                        notifyItemChanged(position);
                        currentSkin = AppPreferences.getInstance().getLabSkinType();
                        ProgressDialog fragment = ProgressDialog.newInstance(
                                v.getResources().getString(R.string.lab_skin_changing));
                        activity.showDialog(fragment);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Unlike the first handler, this one has no separate branch for
                                // skin 0; it always loads currentSkin + ".skin", for example
                                // "7.skin" after tapping row 7.
                                SkinCompatManager.getInstance().loadSkin(currentSkin + ".skin", new SkinCompatManager.SkinLoaderListener() {
                                    @Override
                                    public void onStart() {
                                        activity.invalidateOptionsMenu();
                                    }

                                    @Override
                                    public void onFailed(String e) {
                                        String permission[] = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        };
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                                || EasyPermissions.hasPermissions(activity, permission)) {
                                            activity.startService(
                                                    new Intent(activity, DownloadSkinService.class));
                                            activity.showToast(activity.getResources()
                                                    .getString(R.string.lab_skin_load_failed));
                                        } else {
                                            EasyPermissions.requestPermissions(activity, "要允许应用访问手机存储吗?", 10089, permission);
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                                // As above, the current skin type is stored whatever the outcome
                                // of the load.
                                AppPreferences.getInstance().setCurrentSkinType(currentSkin);
                                AppPreferences.getInstance().markTaskChanged();
                                activity.dismissDialog();
                            }
                        }, 300);
                    }
                });
            } else {
                // Locked rows still show their name and preview, but the check mark is disabled
                // too, so a locked row never appears selected even if its id is the stored skin
                // type.
                holder.text.setEnabled(false);
                holder.left.setBackgroundResource(skinDrawables[position]);
                holder.text.setText(skinNames[position]);
                holder.container.setEnabled(false);
                holder.right.setEnabled(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the preview array, which must stay the same length as skinNames
        // because both are indexed by position.
        return skinDrawables.length;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // Row 12 is the last row only while the arrays hold 13 entries; changing their length
        // means changing this index as well.
        if (position == 12) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Holds the four views every row layout provides: the clickable container, the name text, the
     * preview swatch on the left and the check indicator on the right.
     */
    private static class SkinViewHolder extends BaseViewHolder {

        private LinearLayout container;
        private TextView text;
        private View left;
        private ImageView right;

        SkinViewHolder(View root) {
            super(root);

            container = root.findViewById(R.id.base_container);
            text = root.findViewById(R.id.base_text);
            left = root.findViewById(R.id.base_left);
            right = root.findViewById(R.id.base_right);
        }
    }
}
