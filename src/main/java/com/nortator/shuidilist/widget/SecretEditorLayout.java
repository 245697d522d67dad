/*
 * A code entry field: a row of circles drawn by SecretDotsView sits under a transparent EditText
 * that takes the keystrokes. Each text change fills one circle per character. Once the length
 * equals the dot count, the listener is told 500 ms later, either as a check against the expected
 * secret or as a fresh entry. Style attributes set the color, border width, radius and number of
 * dots.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.nortator.shuidilist.R;

public class SecretEditorLayout extends FrameLayout implements TextWatcher {

    private SecretDotsView dotsView;
    private EditText editor;
    private SecretChangeListener listener;
    private String secret;

    public SecretEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SecretEditorLayout);
        // Defaults when attributes are missing are opaque white, a 2 px border, a 15 px radius and
        // 6 dots; dimensions are already in pixels.
        int color = a.getColor(R.styleable.SecretEditorLayout_secretColor, 0xFFFFFFFF);
        float stroke = a.getDimension(R.styleable.SecretEditorLayout_secretBorderWidth, 2);
        float radius = a.getDimension(R.styleable.SecretEditorLayout_secretRadius, 15);
        int dots = a.getInt(R.styleable.SecretEditorLayout_secretCount, 6);
        a.recycle();

        dotsView = new SecretDotsView(context, dots, radius);
        dotsView.setDotStyle(color, stroke);
        addView(dotsView, generateDefaultLayoutParams());
        // invisible editor placed over the dots to receive the input
        editor = new EditText(context, attrs);
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setTextColor(Color.TRANSPARENT);
        editor.setCursorVisible(false);
        // This layout is the editor's own TextWatcher, and only afterTextChanged does work.
        editor.addTextChangedListener(this);
        addView(editor, generateDefaultLayoutParams());
    }

    public SecretEditorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecretEditorLayout(Context context) {
        this(context, null, 0);
    }

    public void setText(String text) {
        editor.setText(text);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        final String input = s.toString();
        // Dots are refilled even with no listener set.
        dotsView.setFilledText(input);
        if (listener == null) return;
        // Any length other than the dot count, shorter or longer, counts as incomplete. Example
        // with 6 dots: 3 characters call onSecretIncomplete at once, while 6 characters wait 500
        // ms.
        if (dotsView.getDotCount() != input.length()) {
            listener.onSecretIncomplete(input);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A non-empty expected secret turns the entry into a check, with matched set
                    // by exact string equality. With no secret or an empty one, the input is
                    // reported as a new entry. The secret is read when the delay ends.
                    if (!TextUtils.isEmpty(secret)) {
                        listener.onSecretChecked(SecretEditorLayout.this, input,
                                secret.equals(input));
                    } else {
                        listener.onSecretEntered(SecretEditorLayout.this, input);
                    }
                }
            }, 500);
        }
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public EditText getEditor() {
        return editor;
    }

    public void setOnSecretChangeListener(SecretChangeListener listener) {
        this.listener = listener;
    }

    public interface SecretChangeListener {

        void onSecretIncomplete(String input);

        void onSecretEntered(SecretEditorLayout layout, String input);

        void onSecretChecked(SecretEditorLayout layout, String input, boolean matched);
    }

    static class SecretDotsView extends View {

        private Paint strokePaint, fillPaint;

        private int dotCount;
        private float radius;
        private String text;

        public SecretDotsView(Context context, int dots, float radius) {
            super(context);
            strokePaint = new Paint();
            fillPaint = new Paint();
            text = null;
            this.radius = radius;
            dotCount = dots;
            fillPaint.setAntiAlias(true);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Circles with an index below the text length are filled, and the rest are outlined.
            int fillCount = text == null ? 0 : text.length();
            float cy = getHeight() / 2f;
            // Each circle sits at the center of an equal cell, and the first division is integer.
            // Example: width 300 and 6 dots give cx 25 and centers 25, 75, 125 and so on.
            float cx = getWidth() / dotCount / 2f;
            for (int i = 0; i < dotCount; i++) {
                canvas.drawCircle(cx + getWidth() * i / dotCount, cy,
                        radius, i < fillCount ? fillPaint : strokePaint);
            }
        }

        void setDotStyle(int color, float stroke) {
            fillPaint.setColor(color);
            strokePaint.setColor(color);
            strokePaint.setStrokeWidth(stroke);
        }

        /**
         * Only the text length matters for drawing; invalidate schedules a redraw.
         */
        void setFilledText(String str) {
            this.text = str;
            invalidate();
        }

        int getDotCount() {
            return dotCount;
        }
    }
}
