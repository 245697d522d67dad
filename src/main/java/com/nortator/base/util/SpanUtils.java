/*
 * Builds styled texts by wrapping a string in a SpannableString with one or more spans. The
 * private span helper clamps its range to the text and skips an empty range, and the split methods
 * clamp their second range the same way. styleMultiSize sets its later spans without clamping.
 * ColorBuilder colours each piece as it is appended, and build returns a copy so the builder can
 * keep growing.
 */
package com.nortator.base.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import com.nortator.base.R;

import skin.support.content.res.SkinCompatResources;

/**
 * Styled texts. Ranges are clamped to the text, so an empty or reversed range styles nothing.
 */
public class SpanUtils {
    /**
     * SMALL is three quarters of the view's text size and BIG one and a half times it;
     * styleMultiSize doubles BIG to 3.0.
     */
    private static final float SMALL = 0.75f, BIG = 1.5f;

    private static SpannableString span(String text, Object what, int start, int end) {
        SpannableString s = new SpannableString(text);
        // Text "abc" with start 5 and end 9 clamps to 3 and 3, so nothing is styled; start 2 and
        // end 1 give end 2, also empty.
        start = Math.max(0, Math.min(start, text.length()));
        end = Math.max(start, Math.min(end, text.length()));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        if (end > start) s.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence strikethrough(String text) {
        return strikethrough(text, 0, text.length());
    }

    public static CharSequence strikethrough(String text, int start, int end) {
        return span(text, new StrikethroughSpan(), start, end);
    }

    /** Colours length characters from start; a negative start (not found) colours nothing. */
    public static CharSequence highlight(String text, int start, int length) {
        // A start of -1, as indexOf returns on no match, gives back the plain text.
        if (start < 0) return text;
        // The colour is read from the skin resources on every call.
        return span(text, new ForegroundColorSpan(SkinCompatResources.getInstance().getColor(R.color.base_highlight)), start, start + length);
    }

    /** The text before split is small and the rest big. */
    public static CharSequence smallBigSplit(String text, int split) {
        SpannableString s = span(text, new RelativeSizeSpan(SMALL), 0, split);
        // For "12:30" with split 2, "12" is small and ":30" big.
        s.setSpan(new RelativeSizeSpan(BIG), Math.max(0, Math.min(split, text.length())), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The text before split is big and the rest small. */
    public static CharSequence bigSmallSplit(String text, int split) {
        SpannableString s = span(text, new RelativeSizeSpan(BIG), 0, split);
        // For "Hello world" with split 5, "Hello" is big and " world" small.
        s.setSpan(new RelativeSizeSpan(SMALL), Math.max(0, Math.min(split, text.length())), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The first split characters keep their size and the rest (a translation) is small. */
    public static CharSequence styleSplitText(String text, int split) {
        // For "word gloss" with split 4, "word" keeps its size and " gloss" is small.
        return span(text, new RelativeSizeSpan(SMALL), split, text.length());
    }

    /** "year\nmonth\nday  week": the year small, the month as it is, the day big, the week small. */
    public static CharSequence styleMultiSize(String text, int yearLength, int monthLength, int dayLength) {
        // The two +1 skip the newlines: for "YYYY\nMMM\nDD  WWW" with lengths 4, 3 and 2, dayStart
        // is 4 + 1 + 3 + 1 = 9, so the day covers 9 to 11 and "  WWW" after it is small.
        int dayStart = yearLength + 1 + monthLength + 1;
        SpannableString s = span(text, new RelativeSizeSpan(SMALL), 0, yearLength);
        // These two ranges are not clamped, so yearLength + monthLength + dayLength + 2 must not
        // exceed the text length.
        s.setSpan(new RelativeSizeSpan(BIG * 2), dayStart, dayStart + dayLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(SMALL), dayStart + dayLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The first lead characters are big. */
    public static CharSequence setLeadingSize(String text, int lead) {
        return span(text, new RelativeSizeSpan(BIG), 0, lead);
    }

    /** Joins texts, each in its own colour. */
    public static class ColorBuilder {
        private final SpannableStringBuilder builder = new SpannableStringBuilder();

        public void append(String text, int color) {
            // start is taken before the append, so each colour covers exactly its own piece: "a"
            // in red then "bc" in blue colours 0 to 1 red and 1 to 3 blue.
            int start = builder.length();
            builder.append(text);
            builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public CharSequence build() {
            // A copy is returned, so appending more later does not change texts already built.
            return new SpannableStringBuilder(builder);
        }
    }
}
