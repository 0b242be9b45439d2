package models;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * The daily reminder scheduled for a queued ticket. alarmTime is the time it was scheduled at, and
 * its low 32 bits are the alarm's PendingIntent request code.
 */
public class NotificationEntity extends SugarRecord {

    public String notificationId;
    public long alarmTime;
    @Column(name = "notificationticketnumber")
    public String ticketNumber;
    public String clientCode;
    public String ticketId;

    public NotificationEntity() {
    }

    public NotificationEntity(String notificationId, long alarmTime, String ticketNumber, String clientCode, String ticketId) {
        this.notificationId = notificationId;
        this.alarmTime = alarmTime;
        this.ticketNumber = ticketNumber;
        this.clientCode = clientCode;
        this.ticketId = ticketId;
    }
}
