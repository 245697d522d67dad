/*
 * Holds one batch of gold records together with the batch's min_created and max_created bounds and
 * a total_drops figure. Getters and setters keep the field names, underscores included, so
 * bean-style mapping matches them by those names. isCountLowerThan lets a caller compare the batch
 * size with the limit it asked for.
 */
package com.nortator.shuidilist.wealth;

import java.util.List;

public class WealthGold {

    private List<GoldItem> records;
    private int min_created;
    private int max_created;
    private int total_drops;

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
     * A null list counts as short: with count 100, null or 40 records give true and exactly 100
     * gives false.
     */
    public boolean isCountLowerThan(int count) {
        return this.records == null || this.records.size() < count;
    }

    /**
     * A single record with a type string and created and drops numbers, both defaulting to 0 when
     * not set.
     */
    public static class GoldItem {

        private String type;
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
