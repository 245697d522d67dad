/*
 * Holds a list of gold records together with the smallest and largest creation values and a drop
 * total. It also offers a null-safe check on how many records are present.
 */
package com.nortator.shuidilist.database.person;

import android.support.annotation.Keep;

import java.util.List;

/**
 * Gold records with their creation range and total drops.
 *
 */
@Keep
public class WealthGold {

    private int max_created;
    private int min_created;
    private int total_drops;

    private List<GoldItem> records;

    public int getMax_created() {
        return max_created;
    }

    public void setMax_created(int max_created) {
        this.max_created = max_created;
    }

    public int getMin_created() {
        return min_created;
    }

    public void setMin_created(int min_created) {
        this.min_created = min_created;
    }

    public int getTotal_drops() {
        return total_drops;
    }

    public void setTotal_drops(int total_drops) {
        this.total_drops = total_drops;
    }

    public List<GoldItem> getRecords() {
        return records;
    }

    public void setRecords(List<GoldItem> records) {
        this.records = records;
    }

    /**
     * Returns true when records is null or holds fewer than count entries. With count 0 a non-null
     * list never counts as lower, so only a null list gives true.
     */
    public boolean isCountLowerThan(int count) {
        return records == null || records.size() < count;
    }

    /**
     * A single gold record.
     *
     */
    @Keep
    public static class GoldItem {

        private String type;
        /**
         * created and drops start at 0, so a record whose setters are never called reports zeros.
         */
        private int created = 0;
        private int drops = 0;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getCreated() {
            return created;
        }

        public void setCreated(int created) {
            this.created = created;
        }

        public int getDrops() {
            return drops;
        }

        public void setDrops(int drops) {
            this.drops = drops;
        }

    }

}
