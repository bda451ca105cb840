/*
 * Serializable description of one calendar event: title, text fields, start and end times, status
 * and an all-day flag.
 */
package org.cylerix.dk.qrdog.data;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class EventData implements Serializable {
    public String title;
    public String description;
    public long startTime;
    public long endTime;
    public int status;
    public boolean allDay;
    public String location;
    public String organizer;
    public String timeZone;
}
