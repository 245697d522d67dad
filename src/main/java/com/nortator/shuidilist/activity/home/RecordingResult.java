/*
 * Plain holder for the four string fields of one recognised utterance. It does no parsing and no
 * checking, so any field may be null unless the code that fills it sets a value. Because it is
 * Serializable it can be put into an Intent or a Bundle.
 */
package com.nortator.shuidilist.activity.home;

import java.io.Serializable;

/**
 * One understood utterance, parsed from the speech result JSON: the task text, the clock time
 * ("HH:mm:ss", empty when none was said), the date ("yyyy-MM-dd" or "CURRENT_DAY") and the repeat
 * rule.
 */
public class RecordingResult implements Serializable {
    private String content;
    private String clock;
    private String date;
    private String repeat;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getClock() {
        return clock;
    }

    public void setClock(String clock) {
        this.clock = clock;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }
}
