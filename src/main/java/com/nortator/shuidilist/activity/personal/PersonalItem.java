/*
 * Holds the data for one personal-center row. layout is the row's layout resource id and doubles
 * as its view type. icon is a drawable id used to draw the row and to identify it. title and tip
 * are its two text lines.
 */
package com.nortator.shuidilist.activity.personal;

public class PersonalItem {

    private int layout;
    /**
     * On the user row this holds 10 or 0 rather than a drawable id.
     */
    private int icon;
    private String title;
    private String tip;

    public PersonalItem() {
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public int getLayout() {
        return layout;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getTip() {
        return tip;
    }
}
