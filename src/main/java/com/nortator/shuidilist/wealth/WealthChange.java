/*
 * ActiveAndroid model stored in the WealthChange table, with type, created time, change id and a
 * BelongTo number. Identity for equals and hashCode rests only on changeId, so two instances with
 * the same changeId count as equal whatever their other columns hold.
 */
package com.nortator.shuidilist.wealth;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "WealthChange")
public class WealthChange extends Model {

    @Column(name = "Type")
    private String type;

    @Column(name = "Created")
    private long created;

    @Column(name = "ChangeId")
    private String changeId;

    /**
     * Defaults to 0 when never set.
     */
    @Column(name = "BelongTo")
    private int belong = 0;

    public int getBelong() {
        return belong;
    }

    public void setBelong(int belong) {
        this.belong = belong;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return this.created;
    }

    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance is never equal to a
        // WealthChange.
        if (o == null || getClass() != o.getClass()) return false;
        final WealthChange model = (WealthChange) o;
        // TextUtils.equals treats two null ids as equal, so any two instances without an id
        // compare equal.
        return TextUtils.equals(changeId, model.getChangeId());
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps the hash consistent with equals treating null ids as
        // equal.
        return changeId != null ? changeId.hashCode() : 0;
    }
}
