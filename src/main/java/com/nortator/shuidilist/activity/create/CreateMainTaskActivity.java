/*
 * Hosts a single fragment for creating or editing a task, chosen from the launching intent's
 * extras. When the intent carries a non-empty task string, a CreateEditTaskFragment receives it
 * along with the tag, position and date extras. Otherwise a CreateUnderstandFragment gets the same
 * three extras plus a true flag and the new_task_create_from extra. On finish, the default exit
 * animation is replaced with a fade-out.
 */
package com.nortator.shuidilist.activity.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.nortator.base.activity.SingleFragmentActivity;
import com.nortator.shuidilist.R;

/**
 * Task create and edit
 */
public class CreateMainTaskActivity extends SingleFragmentActivity {

    /**
     * Copies the extras into a fresh argument bundle; a missing position extra becomes 10 and a
     * missing date extra becomes 0.
     */
    @Override
    protected Fragment createFragment() {
        Bundle bundle = new Bundle();
        Intent intent = getIntent();
        bundle.putString("shuidi.Extra.TAG",
                intent.getStringExtra("shuidi.Extra.TAG"));
        bundle.putInt("shuidi.Extra.POSITION",
                intent.getIntExtra("shuidi.Extra.POSITION", 10));
        bundle.putInt("shuidi.Extra.DATE",
                intent.getIntExtra("shuidi.Extra.DATE", 0));
        String task = getIntent().getStringExtra("shuidi.Extra.TASK");
        // Any non-empty task string selects the edit fragment; a null or empty one falls through
        // to the other path.
        if (!TextUtils.isEmpty(task)) {
            CreateEditTaskFragment fragment = new CreateEditTaskFragment();
            bundle.putString("shuidi.Extra.TASK", task);
            fragment.setArguments(bundle);
            return fragment;
        }
        bundle.putBoolean("will_view_translate_when_edit", true);
        bundle.putString("witch_view_to_translate",
                getIntent().getStringExtra("new_task_create_from"));
        CreateUnderstandFragment fragment = new CreateUnderstandFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void finish() {
        super.finish();
        // An enter animation of zero means the screen underneath gets no animation, while this one
        // leaves with the given fade resource.
        overridePendingTransition(0, R.anim.activity_homecreate_alpha_out);
    }
}
