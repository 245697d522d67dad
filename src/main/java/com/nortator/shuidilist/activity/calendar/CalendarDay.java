/*
 * Carries one calendar cell's data: the day's start time in milliseconds, how many tasks fall on
 * it, and three flags for whether any task is due in the morning, afternoon or evening. The pager
 * adapter's background load fills it in, and the day grid reads it when drawing.
 */
package com.nortator.shuidilist.activity.calendar;

@SuppressWarnings("WeakerAccess")
class CalendarDay {

    private int taskCount;
    private boolean morning = false, afternoon = false, evening = false;
    private long timeMillis;

    CalendarDay(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public int getTimeSeconds() { return (int) (timeMillis / 1000L); }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setMorning(boolean morning) {
        this.morning = morning;
    }

    public boolean isMorning() {
        return morning;
    }

    public void setAfternoon(boolean afternoon) {
        this.afternoon = afternoon;
    }

    public boolean isAfternoon() {
        return afternoon;
    }

    public void setEvening(boolean evening) {
        this.evening = evening;
    }

    public boolean isEvening() {
        return evening;
    }

}
