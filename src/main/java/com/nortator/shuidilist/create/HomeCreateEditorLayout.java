/*
 * Hosts the task-entry bar: a content field, an autocompleting tag field kept prefixed with "#", a
 * time label with a unity icon, and a button that either clears the content or closes the editor,
 * all reporting to a CreateCallback. setTimeLabel stores the chosen time as seconds in the time
 * label's view tag; submit reads it back and passes it to onSubmit, and resetInputs wipes it so a
 * later submit passes null. The clear button's selected state tracks whether the content field has
 * text, and that state decides what a click on the button does.
 */
package com.nortator.shuidilist.create;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.home.MainTag;
import com.nortator.shuidilist.home.MainTask;
import com.nortator.shuidilist.home.TaskRepository;

import java.util.List;

public class HomeCreateEditorLayout extends RelativeLayout implements TextWatcher,
        TextView.OnEditorActionListener {

    public HomeCreateEditorLayout(@NonNull Context context) {
        this(context, null);
    }

    public HomeCreateEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeCreateEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                  @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.activity_home_create_editor, this);

        clearButton = findViewById(R.id.home_create_editor_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected means the input has text: clear it, otherwise close the editor
                if (!v.isSelected() && callback != null) {
                    callback.onEditorClose();
                } else if (v.isSelected()) {
                    contentInput.setText(null);
                }
            }
        });

        tagInput = (AutoCompleteTextView) findViewById(R.id.home_create_editor_auto);
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // keep the tag text prefixed with "#"
                String field = s.toString();
                // Trimming first turns input such as "  #work" into "#work" rather than "#
                // #work". Plain "work" becomes "#work", and an emptied field becomes "#". Each
                // setText fires this watcher again, but the new text already starts with "#", so
                // it stops after one round; setSelection keeps the cursor at the end.
                if (!field.startsWith("#")) {
                    field = field.trim();
                    if (field.startsWith("#")) {
                        tagInput.setText(field);
                        tagInput.setSelection(tagInput.length());
                    } else {
                        field = "#" + field;
                        tagInput.setText(field);
                        tagInput.setSelection(tagInput.length());
                    }
                }
            }
        });
        // Both fields share onEditorAction, which tells them apart by id.
        tagInput.setOnEditorActionListener(this);

        contentInput = (EditText) findViewById(R.id.home_create_editor_input);
        contentInput.setOnEditorActionListener(this);
        // Only the content field drives afterTextChanged below; the tag field has its own watcher.
        contentInput.addTextChangedListener(this);

        unityIcon = (ImageView) findViewById(R.id.home_create_editor_unity);
        timeText = (TextView) findViewById(R.id.home_create_editor_time);
    }

    private CreateCallback callback;

    public void setCreateEditorCallback(CreateCallback callback) {
        this.callback = callback;
    }

    private View clearButton;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the tag field moves the cursor to the end of the content field, and Done on the
        // content field submits. Returning true consumes the action; any other action returns
        // false as not handled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            if (R.id.home_create_editor_auto == v.getId()) {
                contentInput.requestFocus();
                contentInput.setSelection(contentInput.getText().length());
            } else {
                submit();
            }
            return true;
        }
        return false;
    }

    private AutoCompleteTextView tagInput;
    private EditText contentInput;
    private TextView timeText;

    public void setTagSuggestions(Context context, List<MainTag> tags) {
        ArrayAdapter<MainTag> adapter = new ArrayAdapter<>(context,
                R.layout.adapter_home_create_tag, tags);
        tagInput.setAdapter(adapter);
    }

    public void setCurrentTag(String tag) {
        // Null or empty tags are ignored, and text without "#" gets one added by the tag watcher.
        if (!TextUtils.isEmpty(tag)) {
            tagInput.setText(tag);
            tagInput.setSelection(tagInput.length());
        }
    }


    private ImageView unityIcon;

    public void setTimeLabel(long timer, boolean type) {
        String timeLabel = TaskRepository.getInstance().formatTime(getContext(), timer);
        timeText.setText(timeLabel);
        // The time is stored in whole seconds, truncated, so 1500000000999 ms becomes 1500000000;
        // this Integer is what submit passes on. Enabling both fields below undoes disableInputs.
        timeText.setTag((int) (timer / 1000));

        timeText.setVisibility(VISIBLE);
        unityIcon.setVisibility(VISIBLE);
        unityIcon.setSelected(type);

        tagInput.setEnabled(true);
        contentInput.setEnabled(true);
    }

    public void bindTask(MainTask task) {
        contentInput.setText(task.getTitle());
        contentInput.setSelection(contentInput.getText().length());

        if (!TextUtils.isEmpty(task.getTagName())) {
            tagInput.setVisibility(VISIBLE);
            // Every "#" is removed and the watcher then puts one back in front, so "#home" shows
            // as "#home" and "a#b" as "#ab".
            tagInput.setText(task.getTagName().replace("#", ""));
            tagInput.setSelection(tagInput.getText().length());
        }
    }

    public void setEditorText(String text) {
        contentInput.setText(text);
        contentInput.setSelection(contentInput.length());
    }

    public void showTagInput() {
        tagInput.setVisibility(VISIBLE);
        // An empty field gets just "#", which the watcher leaves alone and which submit treats as
        // no tag; otherwise the suggestion list is opened.
        if (TextUtils.isEmpty(tagInput.getText())) {
            tagInput.setText("#");
        } else {
            tagInput.showDropDown();
        }
        tagInput.setSelection(tagInput.length());
        tagInput.requestFocus();
    }

    public void disableInputs() {
        tagInput.setEnabled(false);
        contentInput.setEnabled(false);
    }

    public void submit() {
        if (callback != null) {
            // Content is trimmed, so whitespace-only input counts as empty. The tag passed on
            // keeps its "#" prefix, a bare "#" or empty tag becomes null, and timer is null when
            // no time has been set.
            String content = contentInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                callback.onEmptyContent();
            } else {
                Integer timer = (Integer) timeText.getTag();
                String tag = tagInput.getText().toString().trim();
                if (TextUtils.isEmpty(tag) || "#".equals(tag)) {
                    tag = null;
                }

                callback.onSubmit(content, tag, timer);
            }
        }
    }

    public EditText resetInputs() {
        // Hides the unity icon but leaves the time label's visibility unchanged, then returns
        // whichever field has focus.
        unityIcon.setVisibility(INVISIBLE);
        tagInput.setEnabled(true);
        contentInput.setEnabled(true);
        timeText.setText(null);
        timeText.setTag(null);
        return getEditorFocus();
    }

    public EditText getEditorFocus() {
        // The tag field is returned only while it holds focus; otherwise the content field is
        // returned.
        return tagInput.isFocused() ? tagInput : contentInput;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for the content field only, and the selected state set here is what the clear
        // button's click handler checks.
        clearButton.setSelected(s.length() > 0);
        if (callback != null) {
            callback.onEditorTextChanged(s.length());
        }
    }
}
