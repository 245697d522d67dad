/*
 * Maps each row of the WidgetConfig table to an object through ActiveAndroid: a Key, a selected
 * tag, theme, type, an int Alpa value and the BelongTo value, each copied unchanged by its getter
 * and setter.
 */
package com.nortator.shuidilist.database.index;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "WidgetConfig")
public class WidgetConfig extends Model {

    @Column(name = "BelongTo")
    private int belong = 0;

    /**
     * This class does not enforce one row per key, and it defines no equals or hashCode, so two
     * configs with equal key values are distinct objects here.
     */
    @Column(name = "Key")
    private String key;

    @Column(name = "SelectTag")
    private String selectTag;

    @Column(name = "Theme")
    private String theme;

    @Column(name = "Type")
    private String type;

    /**
     * alpa has no initializer, so a config saved without a call to setAlpa stores 0; belong
     * likewise stores 0.
     */
    @Column(name = "Alpa")
    private int alpa;

    public String getSelectTag() {
        return selectTag;
    }

    public void setSelectTag(String selectTag) {
        this.selectTag = selectTag;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public int getBelong() {
        return belong;
    }

    public void setBelong(int belong) {
        this.belong = belong;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public int getAlpa() {
        return alpa;
    }

    public void setAlpa(int alpa) {
        this.alpa = alpa;
    }
}
