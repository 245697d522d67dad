/*
 * An input panel for a task's title and an optional "#"-prefixed tag, with a due-time label and a
 * unity button. Text in the tag box is kept starting with "#" and drives a filtered suggestion
 * dropdown, while title edits report caret line changes and text length to listeners. The done
 * action on the tag box moves focus to the title; on the title, it calls submit. submit passes the
 * trimmed title, the tag or null, and the due time in seconds held in the time label's tag to the
 * callback. An empty title calls onVoiceStart instead.
 */
package com.nortator.shuidilist.activity.create;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.util.DbUtils;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.CreateTagAdapter;
import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.List;

import skin.support.widget.SkinCompatRelativeLayout;

public class CreateViewEditorLayout extends SkinCompatRelativeLayout implements TextWatcher,
        TextView.OnEditorActionListener {
    /**
     * Notified with the 1-based line holding the caret whenever that line changes.
     */
    interface LineChangeListener {
        void onLineChanged(int line);
    }

    // The title input, task_title and optional the tag
    private EditText titleInput;
    private AutoCompleteTextView tagInput;
    private TextView timeText;
    private ImageView unityButton, clearButton;
    private CreateEditorCallback callback;
    // The line count of edit
    private int lineCount = 1;
    // In editor mode, the clear button submits
    private boolean editorMode = false;
    private LineChangeListener lineListener;
    // The suggest tag source
    private List<MainTag> allTags;
    private List<MainTag> matchedTags;
    /**
     * Set false by a suggestion click, so the next tag text change skips filtering; every pass
     * through the tag watcher sets it back to true.
     */
    private boolean searchEnabled = true;

    /**
     * Reloads every MainTag from the database on each call, then keeps those whose name contains
     * the text. Empty text restores the full list without opening or closing the dropdown.
     */
    private void updateTagSuggestions(String text){
        // Filter the tag suggestions by the typed text
        CreateTagAdapter adapter = (CreateTagAdapter) tagInput.getAdapter();
        if( adapter == null ){
            return;
        }
        allTags = DbUtils.findAll(MainTag.class);
        if( TextUtils.isEmpty(text)){
            adapter.setTags(allTags);
            return;
        }
        matchedTags = new ArrayList<>();
        for( MainTag tag : allTags ){
            // contains is case-sensitive, and the text includes the "#" prefix that the watcher
            // keeps in the box.
            if( tag.getTagName().contains(text)){
                matchedTags.add(tag);
            }
        }
        adapter.setTags(matchedTags);

        // An empty result closes an open dropdown; otherwise a closed dropdown is opened, and a
        // BadTokenException from showing it is ignored.
        if( matchedTags.size() == 0 && tagInput.isPopupShowing() ){
            tagInput.dismissDropDown();
        }else if( !tagInput.isPopupShowing() ) {
            try {
                tagInput.showDropDown();
            }catch ( WindowManager.BadTokenException e  ){}
        }
    }

    public CreateViewEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                  @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_create_task_editor, this);
        clearButton = findViewById(R.id.home_create_editor_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button marks a non-empty title, and tapping it then clears the text.
                // When unselected, a tap closes the task, or submits in editor mode.
                if(!v.isSelected() && callback != null) {
                    if (!editorMode) {
                        callback.closeTask();
                    }else{
                        submit();
                    }
                } else if (v.isSelected()) {
                    // Clearing fires afterTextChanged, which unselects the button outside editor
                    // mode.
                    titleInput.setText(null);
                }
            }
        });
        tagInput = findViewById(R.id.home_create_editor_auto);
        tagInput.setDropDownBackgroundDrawable(new ColorDrawable(SkinCompatResources.getInstance()
                .getColor(R.color.base_status_bar)));
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String tag = s.toString();
                // Filtering runs before the prefix fix. The setText calls below re-enter this
                // watcher, and the nested pass sees the "#" prefix and returns.
                if (searchEnabled) {
                    updateTagSuggestions(tag);
                }
                // if not hash one, fix it
                if( tag.startsWith("#")){
                    searchEnabled = true;
                    return;
                }
                // For example, "  #work" trims to "#work" and is written back, "work" becomes
                // "#work", and empty text becomes "#".
                String trimTag = tag.trim();
                // leading spaces before #
                if( trimTag.startsWith("#")){
                    tagInput.setText(trimTag);
                    tagInput.setSelection(tagInput.length());
                    searchEnabled = true;
                    return;
                }
                trimTag = "#" + trimTag;
                tagInput.setText(trimTag);
                tagInput.setSelection(tagInput.length());
                searchEnabled = true;
            }
        });
        tagInput.setOnEditorActionListener(this);
        titleInput = findViewById(R.id.home_create_editor_input);
        titleInput.setOnEditorActionListener(this);
        // Turning off horizontal scrolling and allowing unlimited lines lets the title wrap, which
        // onTextChanged then reports as line changes.
        titleInput.setHorizontallyScrolling(false);
        titleInput.setMaxLines(Integer.MAX_VALUE);
        titleInput.addTextChangedListener(this);
        unityButton = findViewById(R.id.home_create_editor_unity);
        timeText = findViewById(R.id.home_create_editor_time);
    }


    public CreateViewEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateViewEditorLayout(@NonNull Context context) {
        this(context, null, 0);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action is handled; returning false leaves any other action to its default
        // handling.
        if ( actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        if ( R.id.home_create_editor_auto == v.getId()) {
            // if tag, focus the title-input
            titleInput.requestFocus();
            titleInput.setSelection(titleInput.getText().length());
            return true;
        }
        submit();
        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int line = getLineNumber(titleInput);
        // A zero height means the box is not laid out yet; nothing is reported, and lineCount
        // keeps its old value for the next check.
        if (lineCount != line && lineListener != null && titleInput.getHeight() != 0) {
            lineListener.onLineChanged(line);
            lineCount = line;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // In editor mode the button keeps its submit role, so its selected state is left
        // unchanged.
        if( !editorMode ){ clearButton.setSelected(s.length() > 0); }
        if (callback != null) {
            // Reports the raw length, including spaces that submit would trim.
            callback.updateOptions(s.length());
        }
    }

    public void setTask(final MainTask task) {
        titleInput.setText(task.getTitle());
        titleInput.setSelection(titleInput.getText().length());
        if( !TextUtils.isEmpty(task.getTagName()) ){
            // Set the tag name after a delay
            tagInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tagInput.setVisibility(View.VISIBLE);
                    tagInput.setText(task.getTagName());
                    tagInput.setSelection(tagInput.getText().length());
                }
            }, 600);
        }
    }

    public void setEditorText(String text) {
        titleInput.setText(text);
        titleInput.setSelection(titleInput.length());
    }

    public void setEditorMode(int imageId) {
        clearButton.setImageResource(imageId);
        editorMode = true;
    }

    public void setTagSuggestions(Context context, List<MainTag> tags) {
        CreateTagAdapter adapter = new CreateTagAdapter(context);
        adapter.setTags(tags);
        adapter.setTagClickListener(new ItemChildClickListener<String>() {
            @Override
            public void onItemChildClick(String data, View child) {
                // The next tag text change, normally the delayed setText from setCurrentTag, skips
                // filtering and turns it back on.
                searchEnabled = false;
                setCurrentTag(data);
            }
        });
        tagInput.setAdapter(adapter);
    }

    /**
     * Empty or null tags are ignored; any other tag fills the box after 600 ms and passes through
     * the prefix watcher.
     */
    public void setCurrentTag(final String tag) {
        if ( !TextUtils.isEmpty(tag)) {
            tagInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tagInput.setText(tag);
                    tagInput.setSelection(tagInput.length());
                    tagInput.setVisibility(VISIBLE);
                }
            }, 600);
        }
    }

    public void setDateTime(long taskDate, boolean repeat) {
        // formatDueDate gets milliseconds while the tag keeps seconds, so 1,700,000,000,000 ms is
        // stored as 1,700,000,000.
        timeText.setText(TaskRepository.getInstance().formatDueDate(getContext(), taskDate));
        // Stored in seconds as an Integer
        timeText.setTag((int) (taskDate / 1000));
        timeText.setVisibility(VISIBLE);
        unityButton.setVisibility(VISIBLE);
        unityButton.setSelected(repeat);
        tagInput.setEnabled(true);
        titleInput.setEnabled(true);
    }

    /**
     * Clears the label text and the seconds tag, so a later submit passes a null date, and returns
     * whichever input currently has focus.
     */
    public EditText resetDate() {
        unityButton.setVisibility(INVISIBLE);
        tagInput.setEnabled(true);
        titleInput.setEnabled(true);
        timeText.setText(null);
        timeText.setTag(null);
        return getEditorFocus();
    }

    public EditText getEditorFocus() {
        // The title box is the fallback whenever the tag box lacks focus.
        return tagInput.isFocused() ? tagInput : titleInput;
    }

    public void focusTag() {
        tagInput.setVisibility(View.VISIBLE);
        // An empty box gets "#" so typing starts after the prefix; otherwise surrounding spaces
        // are trimmed.
        if ( TextUtils.isEmpty(tagInput.getText())) {
            tagInput.setText("#");
        }else {
            tagInput.setText(tagInput.getText().toString().trim());
        }
        tagInput.setSelection(tagInput.length());
        tagInput.requestFocus();
    }

    /**
     * Disable the tag and title inputs
     */
    public void disableInput(){
        tagInput.setEnabled(false);
        titleInput.setEnabled(false);
    }

    public void submit() {
        if ( callback == null) {
            return;
        }
        // A title that is empty or only whitespace calls onVoiceStart instead of saving.
        String title = titleInput.getText().toString().trim();
        if ( TextUtils.isEmpty(title)) {
            callback.onVoiceStart();
            return;
        }
        // Null when no date was set, or after resetDate.
        Integer date = (Integer) timeText.getTag();
        // Prevent # be here
        String  tagName = tagInput.getText().toString().trim();
        // A lone "#" left by focusTag or the watcher counts as no tag.
        if( TextUtils.isEmpty(tagName) || "#".equals(tagName)){
            tagName = null;
        }
        callback.saveTask(title, tagName, date);
    }

    public void setCreateEditorCallback(CreateEditorCallback callback) {
        this.callback = callback;
    }

    public void hideKeyboard() {
        if (getContext() != null) {
            KeyboardUtils.hideSoftInput(getContext(), titleInput);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private int getLineNumber(EditText editText) {
        // Uses the caret's start offset, not the total line count; returns 1 before layout exists
        // and -1 when there is no selection.
        int selectionStart = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();
        if ( layout == null ) {
            return 1;
        }
        if ( selectionStart != -1) {
            return layout.getLineForOffset(selectionStart) + 1;
        }
        return -1;
    }

    public void setOnEditLineChange(LineChangeListener listener) {
        lineListener = listener;
    }
}
