/*
 * Defines one to-do task as an ActiveAndroid row in the MainTask table, with each field mapped to
 * its own column and read or written only through the getters and setters. On a new instance the
 * finished, removed and expunged flags start false, and the list, expiry and calendar unit values
 * start at 0. Two tasks are equal only when they are the same object or share a non-null uuid, and
 * hashCode follows the same rule. So uuid must be set before a task is used as a hash set element
 * or map key, and must not change while it is there.
 */
package com.nortator.shuidilist.home;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 任务
 */
@Table(name = "MainTask")
public class MainTask extends Model{

    /**
     * 归属任务列表
     */
    @Column(name = "BelongTo")
    private int belong = 0;

    /**
     * 任务唯一化标识符
     */
    @Column(name = "Uuid")
    private String uuid;

    /**
     * 创建时间
     */
    @Column(name = "Created")
    private int created;

    /**
     * 截止时间
     */
    @Column(name = "Expire")
    private int expire = 0;

    /**
     * 标题
     * 描述了任务名称
     */
    @Column(name = "Title")
    private String title;

    /**
     * 标签名称
     */
    @Column(name = "TagName")
    private String tagName;

    /**
     * 是否已完成
     */
    @Column(name = "Finished")
    private boolean finished = false;

    /**
     * 完成时间
     */
    @Column(name = "FinishTime")
    private int finishTime;

    /**
     * 是否已删除
     */
    @Column(name = "Removed")
    private boolean removed = false;

    /**
     * 是否已清除
     */
    @Column(name = "Expunged")
    private boolean expunged = false;

    /**
     * 任务顺序
     */
    @Column(name = "Position")
    private int position;

    /**
     * Text column that is null on a new instance; its getter and setter pass the value through
     * unchanged.
     */
    @Column(name = "EverNoteID")
    private String evernoteID;

    /**
     * 日历任务周期
     */
    @Column(name = "CalendarUnit")
    private int calendarUnit = 0;

    /**
     * 日历任务 循环标示符
     */
    @Column(name = "LoopIdentifier")
    private String loopIdentifier;

    /**
     * 日历任务 显示标示符
     */
    @Column(name = "DisplayIdentifier")
    private String displayIdentifier;

    /**
     * 日历 任务标识符
     */
    @Column(name = "CalendarIdentifier")
    private String calendarIdentifier;

    /**
     * 日历任务 最后一次修改时间
     */
    @Column(name = "CalendarLastModify")
    private int calendarLastModify;

    /**
     * 标签顺序
     */
    @Column(name = "TagPosition")
    private int tagPosition;

    /**
     * 标签中顺序
     */
    @Column(name = "TagTimePosition")
    private int tagTimePosition;

    /**
     * The getters and setters copy values in and out with no checks, so nulls, negatives and
     * duplicates are stored as given; ActiveAndroid writes them to the table only when the model
     * is saved.
     */
    public int getBelong() {
        return belong;
    }

    public void setBelong(int belong) {
        this.belong = belong;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public int getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(int finishTime) {
        this.finishTime = finishTime;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isExpunged() {
        return expunged;
    }

    public void setExpunged(boolean expunged) {
        this.expunged = expunged;
    }

    public String getEvernoteID() {
        return evernoteID;
    }

    public void setEvernoteID(String evernoteID) {
        this.evernoteID = evernoteID;
    }

    public int getCalendarUnit() {
        return calendarUnit;
    }

    public void setCalendarUnit(int calendarUnit) {
        this.calendarUnit = calendarUnit;
    }

    public String getLoopIdentifier() {
        return loopIdentifier;
    }

    public void setLoopIdentifier(String loopIdentifier) {
        this.loopIdentifier = loopIdentifier;
    }

    public String getDisplayIdentifier() {
        return displayIdentifier;
    }

    public void setDisplayIdentifier(String displayIdentifier) {
        this.displayIdentifier = displayIdentifier;
    }

    public String getCalendarIdentifier() {
        return calendarIdentifier;
    }

    public void setCalendarIdentifier(String calendarIdentifier) {
        this.calendarIdentifier = calendarIdentifier;
    }

    public int getCalendarLastModify() {
        return calendarLastModify;
    }

    public void setCalendarLastModify(int calendarLastModify) {
        this.calendarLastModify = calendarLastModify;
    }

    public int getTagPosition() {
        return tagPosition;
    }

    public void setTagPosition(int tagPosition) {
        this.tagPosition = tagPosition;
    }

    public int getTagTimePosition() {
        return tagTimePosition;
    }

    public void setTagTimePosition(int tagTimePosition) {
        this.tagTimePosition = tagTimePosition;
    }

    @Override
    public boolean equals(Object object) {
        // The identity check comes first, so a task always equals itself even when its uuid is
        // null.
        if (this == object)
            return true;
        // A null uuid makes the task unequal to every other object, including another task whose
        // uuid is also null; the getClass comparison also keeps a subclass instance from matching
        // a MainTask.
        if (uuid == null || object == null || getClass() != object.getClass())
            return false;
        MainTask mainTask = (MainTask) object;
        // Only uuid is compared, so two instances both built with uuid "a1" but with different
        // titles or positions are equal.
        return uuid.equals(mainTask.getUuid());
    }

    /**
     * Follows equals: tasks with the same uuid share a hash code.
     */
    @Override
    public int hashCode() {
        // A null uuid hashes to 0; such tasks only equal themselves, so sharing 0 can cause bucket
        // collisions but never wrong matches.
        return uuid != null ? uuid.hashCode() : 0;
    }
}
