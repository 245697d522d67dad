/*
 * Maps each row of the MainTag table to an object through ActiveAndroid, holding a tag's tuid,
 * name, position and BelongTo value, each copied unchecked by its getter and setter.
 */
package com.nortator.shuidilist.database.index;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "MainTag")
public class MainTag extends Model {

    @Column(name = "BelongTo")
    private int belong = 0;

    @Column(name = "Tuid")
    private String tuid;

    @Column(name = "TagName")
    private String tagName;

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

    public int getBelong() {
        return belong;
    }

    public void setBelong(int belong) {
        this.belong = belong;
    }

    @Override
    public String toString() {
        // The text form is the tag name alone, so it is null until setTagName runs, and two tags
        // with the same name but different tuids print alike.
        return tagName;
    }
}
