/*
 * Maps each row of the SQL table named MainTask to an object through ActiveAndroid. The Model base
 * class does the saving, loading and deleting, and the @Column fields hold the values. Every
 * getter and setter only copies a field, so nothing is checked or derived on the way in or out.
 * Two objects count as the same task exactly when both carry the same non-null uuid, and hashCode
 * follows that rule so sets and maps agree with it.
 */
package com.nortator.shuidilist.database.index;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The rows live in the table named MainTask, while the MainTask class in this package is stored in
 * NewTask, so the two classes read and write different tables; hand-written SQL for this class
 * must name MainTask.
 */
@Table(name = "MainTask")
@Deprecated
public class DeleteTask extends Model {

    /**
     * Stored under the column name BelongTo, so where clauses must use that name, not belong; a
     * task saved without a call to setBelong stores 0.
     */
    @Column(name = "BelongTo")
    private int belong = 0;

    @Column(name = "OwnerId")
    private String ownerId;

    @Column(name = "Uuid")
    private String uuid;

    @Column(name = "Title")
    private String title;

    @Column(name = "TagName")
    private String tagName;

    @Column(name = "Created")
    private int created;

    @Column(name = "FinishTime")
    private int finishTime;

    @Column(name = "LoopIdentifier")
    private String loopIdentifier;

    @Column(name = "DisplayIdentifier")
    private String displayIdentifier;

    @Column(name = "CalendarIdentifier")
    private String calendarIdentifier;

    /**
     * expire starts at 0 explicitly, and realExpire and finalExpire below get Java's default 0, so
     * all three read 0 on a fresh object; none is computed from another here.
     */
    @Column(name = "Expire")
    private int expire = 0;

    @Column(name = "RealExpire")
    private int realExpire;

    @Column(name = "FinalExpire")
    private int finalExpire;

    @Column(name = "Position")
    private int position;

    @Column(name = "TagPosition")
    private int tagPosition;

    @Column(name = "TagTimePosition")
    private int tagTimePosition;

    /**
     * finished, removed and expunged start false and are separate columns; setting one leaves the
     * other two as they were.
     */
    @Column(name = "Finished")
    private boolean finished = false;

    @Column(name = "RepeatType")
    private String repeatType;

    @Column(name = "Removed")
    private boolean removed = false;

    @Column(name = "Expunged")
    private boolean expunged = false;

    /**
     * The capitalised field is reached through two pairs, isModifyed/setModifyed and
     * isModified/setModified, so either pair reads or changes the same Modified column.
     */
    @Column(name = "Modified")
    private boolean Modified;

    @Column(name = "EverNoteID")
    private String evernoteID;

    @Column(name = "CalendarUnit")
    private int calendarUnit = 0;

    @Column(name = "CalendarLastModify")
    private int calendarLastModify;

    public int getRealExpire() {
        return realExpire;
    }

    public void setRealExpire(int realExpire) {
        this.realExpire = realExpire;
    }

    public int getFinalExpire() {
        return finalExpire;
    }

    public void setFinalExpire(int finalExpire) {
        this.finalExpire = finalExpire;
    }

    public boolean isModifyed() {
        return Modified;
    }

    public void setModifyed(boolean modifyed) {
        this.Modified = modifyed;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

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

    public boolean isModified() {
        return Modified;
    }

    public void setModified(boolean modified) {
        Modified = modified;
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
    public boolean equals(Object o) {
        // Returns true for the same instance even when uuid is null, so an object without a uuid
        // still equals itself.
        if (this == o) return true;
        // With a null uuid this object equals no other. The exact class check keeps a subclass
        // from matching, and also a MainTask with the same uuid: a DeleteTask and a MainTask that
        // both have uuid "a1" compare false.
        if (uuid == null || o == null || getClass() != o.getClass()) return false;

        // The class check above guarantees this cast succeeds.
        DeleteTask other = (DeleteTask) o;

        // Only the uuid takes part, so two tasks with uuid "a1" but different titles, flags or row
        // ids are equal; if the other uuid is null, String.equals gives false.
        return uuid.equals(other.getUuid());
    }

    // Equal objects share the uuid's hash; one with no uuid keeps its own.
    @Override
    public int hashCode() {
        // Calling setUuid while the object sits in a HashSet or is a HashMap key changes its hash
        // and strands the entry, so remove it first and add it back afterwards.
        return uuid != null ? uuid.hashCode() : System.identityHashCode(this);
    }
}
