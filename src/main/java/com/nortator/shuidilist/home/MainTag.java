/*
 * ActiveAndroid model for a task tag, stored in the MainTag table. It holds a Tuid string, a
 * TagName, and BelongTo and Position integers that start at 0, each mapped to its own column.
 */
package com.nortator.shuidilist.home;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Main Task Tag
 */
@Table(name = "MainTag")
public class MainTag extends Model {

    @Column(name = "Tuid")
    private String tuid;

    @Column(name = "TagName")
    private String tagName;

    @Column(name = "BelongTo")
    private int belong = 0;

    @Column(name = "Position")
    private int position = 0;

    public String getTuid() {
        return tuid;
    }

    public void setTuid(String tuid) {
        this.tuid = tuid;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Returns null while no tag name has been set.
        return tagName;
    }
}
