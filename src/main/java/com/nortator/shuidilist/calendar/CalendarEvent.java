/*
 * Holds one calendar event's title, repeat rule, start time and event id, read by syncCalendar
 * from the events provider before it copies them onto linked tasks.
 */
package com.nortator.shuidilist.calendar;

public class CalendarEvent {

  private String title;
  private String rrule;
  /**
   * Start time in whole seconds, the provider's DTSTART divided by 1000.
   */
  private int expire;
  private int eventId;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getRrule() {
    return rrule;
  }

  public void setRrule(String rrule) {
    this.rrule = rrule;
  }

  public int getExpire() {
    return expire;
  }

  public void setExpire(int expire) {
    this.expire = expire;
  }

  public int getEventId() {
    return eventId;
  }

  public void setEventId(int eventId) {
    this.eventId = eventId;
  }

}
