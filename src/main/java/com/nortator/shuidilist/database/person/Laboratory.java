/*
 * Holds one lab feature as a plain mutable bean with no behaviour of its own: each private field
 * has a getter and setter that store or return the value unchanged, with no checks, conversions or
 * links between fields. Flags such as owned, enabled, draft, removed and unpublished are kept as
 * ints rather than booleans, and the accessor names keep the fields' underscores, for example
 * getLong_desc and setImg_url.
 */
package com.nortator.shuidilist.database.person;

/**
 * A lab feature as the server sends it: its price in money and in coins, whether the member owns
 * it and has it switched on, and whether it is published.
 */
public class Laboratory {

    /**
     * Int fields that are never set stay 0, so a 0 here cannot be told apart from a feature whose
     * value was never filled in.
     */
    private int coins;
    /**
     * String fields that are never set stay null, so callers must check created, desc, token and
     * the other text fields before using them.
     */
    private String created;
    private String desc;
    private int discount;
    private int draft;
    private int drops;
    private int enabled;
    private int fid;
    private String img_url;
    private String long_desc;
    /**
     * Kept as an int, unlike created, which is kept as a String, so the two values cannot be
     * compared without converting one of them first.
     */
    private int modified;
    private String name;
    /**
     * Stored as an int, so a caller testing it as a flag decides for itself how any value other
     * than 0 or 1 is read.
     */
    private int owned;
    private int pid;
    private int price;
    private int read_count;
    private int removed;
    private int sales_count;
    private int threshold;
    private String token;
    private int unpublished;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDraft() {
        return draft;
    }

    public void setDraft(int draft) {
        this.draft = draft;
    }

    public int getDrops() {
        return drops;
    }

    public void setDrops(int drops) {
        this.drops = drops;
    }

    public String getLong_desc() {
        return long_desc;
    }

    public void setLong_desc(String long_desc) {
        this.long_desc = long_desc;
    }

    public int getRemoved() {
        return removed;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public int getModified() {
        return modified;
    }

    public void setModified(int modified) {
        this.modified = modified;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getSales_count() {
        return sales_count;
    }

    public void setSales_count(int sales_count) {
        this.sales_count = sales_count;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Takes any int, including a negative one, and does not recompute coins or discount from it.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public int getRead_count() {
        return read_count;
    }

    public void setRead_count(int read_count) {
        this.read_count = read_count;
    }

    public int getOwned() {
        return owned;
    }

    public void setOwned(int owned) {
        this.owned = owned;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getUnpublished() {
        return unpublished;
    }

    public void setUnpublished(int unpublished) {
        this.unpublished = unpublished;
    }
}
