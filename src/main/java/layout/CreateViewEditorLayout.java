/*
 * Provides the task entry row: a text box, a tag field kept prefixed with "#", a clear/submit
 * button and a due time display. Each change to the text box toggles the button's selected state
 * (outside edit mode) and reports the text length to the callback. A click on a selected button
 * clears the text; otherwise the click closes the task, or submits it in edit mode. submitInput
 * sends the trimmed text, the tag (null when empty or "#") and the due time in seconds to
 * saveTask; the due time is stored on the time view's tag by setTimeDisplay and removed by
 * clearInput. Empty text starts voice input instead.
 */
package layout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.TextView;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.create.CreateEditorCallback;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.List;

import skin.support.widget.SkinCompatRelativeLayout;

/**
 * 输入框，以及标签和时间的显示
 */
public class CreateViewEditorLayout extends SkinCompatRelativeLayout
        implements TextWatcher, TextView.OnEditorActionListener {

    private EditText textInput;
    /**
     * Once setEditorMode sets this, typing no longer marks the button as selected, and an
     * unselected click submits instead of closing.
     */
    private boolean editMode = false;
    private ImageView clearButton;
    /**
     * The tag holds the due time in seconds as an Integer, or null when no time is set.
     */
    private TextView timeView;
    private ImageView unityIcon;
    private AutoCompleteTextView tagInput;

    private CreateEditorCallback callback;

    public CreateViewEditorLayout(@NonNull Context context) {
        this(context, null);
    }

    public CreateViewEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateViewEditorLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_create_widget_editor, this);

        // 文本清空按钮/发送按钮
        clearButton = findViewById(R.id.home_create_editor_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Selected means the text box has content, so a click clears it. An unselected
                // click with a callback closes the task, or submits outside... in edit mode it
                // submits.
                if (!v.isSelected() && callback != null) {
                    if (editMode == false) {
                        callback.closeTask();

                    } else {
                        submitInput();
                    }

                } else if (v.isSelected()) {
                    // Clearing the text fires afterTextChanged, which deselects the button again
                    // outside edit mode.
                    textInput.setText(null);
                }
            }
        });

        // 标签选择
        tagInput = findViewById(R.id.home_create_editor_auto);
        // Reads the status-bar colour of the current skin once, at construction.
        ColorDrawable background = new ColorDrawable(skin.support.content.res.SkinCompatResources.getInstance().getColor(R.color.base_status_bar));
        tagInput.setDropDownBackgroundDrawable(background);
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String tag = s.toString();
                // Setting the text below re-enters this listener. Because the new text starts with
                // "#", that second call returns here and the recursion stops.
                if (tag.startsWith("#")) {
                    return;
                }

                // 去除多余空格
                tag = tag.trim();
                // For example, "  #work" becomes "#work", and "work" or an empty field becomes
                // "#work" or "#".
                if (tag.startsWith("#")) {
                    tagInput.setText(tag);
                    tagInput.setSelection(tagInput.length());

                } else { // 起始字符不是'#'
                    tag = "#" + tag;
                    tagInput.setText(tag);
                    tagInput.setSelection(tagInput.length());
                }
            }
        });
        // Pressing Done in the tag field moves focus to the text box rather than submitting.
        tagInput.setOnEditorActionListener(this);

        // 文本输入框
        textInput = findViewById(R.id.home_create_editor_input);
        textInput.setOnEditorActionListener(this);
        textInput.addTextChangedListener(this);

        // 时间
        unityIcon = findViewById(R.id.home_create_editor_unity);
        timeView = findViewById(R.id.home_create_editor_time);
    }

    // 回车
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // 软键盘完成按键的实现
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Returning true consumes Done for both fields. Other actions return false and are
            // left to the default handling.
            if (R.id.home_create_editor_auto == v.getId()) { // 标签输入
                textInput.requestFocus();
                textInput.setSelection(textInput.getText().length());

            } else { // 文本输入
                submitInput();
            }
            return true;

        } else {
            return false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (editMode == false) {
            // The button shows its selected (clear) state only while there is text.
            clearButton.setSelected(s.length() > 0);
        }

        if (callback != null) {
            // Also fires for text set in code, such as setEditorText or clearing from the button.
            callback.updateOptions(s.length());
        }
    }

    // ================================ edit & clear ================================

    public void setEditorText(String text) {
        textInput.setText(text);
        // Moves the cursor to the end. The text change fires afterTextChanged like typing does.
        textInput.setSelection(textInput.length());
    }

    public void setEditorMode(int imageId) {
        clearButton.setImageResource(imageId);
        // The switch is one-way: no method sets editMode back to false.
        editMode = true;
    }

    // ================================ tag ================================

    public void setTags(Context context, List<MainTag> tags) {
        // The dropdown rows show each MainTag in the given row layout.
        ArrayAdapter<MainTag> adapter = new ArrayAdapter<>(context, R.layout.adapter_widget_create_tag, tags);
        tagInput.setAdapter(adapter);
    }

    public void setCurrentTag(String tagName) {
        // A null or empty name leaves the field's text and visibility unchanged.
        if (!TextUtils.isEmpty(tagName)) {
            tagInput.setText(tagName);
            tagInput.setSelection(tagInput.length());
            tagInput.setVisibility(VISIBLE);
        }
    }

    // ================================ time ================================

    public void setTimeDisplay(long dueTime, boolean isCircle) {
        timeView.setText(TaskRepository.getInstance().formatDueDate(getContext(), dueTime));

        // Stored in whole seconds for submitInput, dropping the milliseconds.
        timeView.setTag((int) (dueTime / 1000));
        timeView.setVisibility(VISIBLE);
        unityIcon.setVisibility(VISIBLE);
        // The selected state marks a repeating due date.
        unityIcon.setSelected(isCircle);

        tagInput.setEnabled(true);
        textInput.setEnabled(true);
    }

    public EditText clearInput() {
        // Hides the unit icon and removes the stored due time, re-enables both fields and returns
        // the field that should take input.
        unityIcon.setVisibility(INVISIBLE);
        tagInput.setEnabled(true);
        textInput.setEnabled(true);
        timeView.setText(null);
        timeView.setTag(null);

        return getEditorFocus();
    }

    public EditText getEditorFocus() {
        // Returns the tag field while it has focus, and the text box in every other case.
        return tagInput.isFocused() ? tagInput : textInput;
    }

    public void showTagInput() {
        tagInput.setVisibility(VISIBLE);

        if (TextUtils.isEmpty(tagInput.getText())) {
            // An empty field gets "#", which the tag watcher leaves alone. A filled field opens
            // its suggestion list instead.
            tagInput.setText("#");

        } else {
            tagInput.showDropDown();
        }
        tagInput.setSelection(tagInput.length());
        tagInput.requestFocus();
    }

    // 禁用输入框
    public void disableInputs() {
        // setTimeDisplay and clearInput both re-enable the two fields.
        tagInput.setEnabled(false);
        textInput.setEnabled(false);
    }

    public void submitInput() {
        if (callback == null) {
            return;
        }

        String message = textInput.getText().toString().trim();
        // Whitespace-only text counts as empty and starts voice input instead of saving.
        if (TextUtils.isEmpty(message)) {
            callback.onVoiceStart();
            return;
        }

        // Null when no due time has been set, or after clearInput.
        Integer dueTime = (Integer) timeView.getTag();
        String tagName = tagInput.getText().toString().trim();
        // A lone "#" left by showTagInput or the watcher means no tag.
        if (TextUtils.isEmpty(tagName) || "#".equals(tagName)) {
            tagName = null;
        }

        callback.saveTask(message, tagName, dueTime);
    }

    public void setCreateEditorCallback(CreateEditorCallback callback) {
        this.callback = callback;
    }
}
