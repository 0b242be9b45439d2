package models;

import com.orm.SugarRecord;
import com.orm.dsl.Column;

/**
 * A ticket the user queued to pay later or to be told about once it can be paid. The column names
 * are the ones the app's queries use.
 */
public class QueuedTicket extends SugarRecord {

    @Column(name = "ticketid")
    public String queueId;
    @Column(name = "ticketnumber")
    public String ticketNumber;
    public String cityName;
    public String clientCode;
    // "Not Available", "Available" or "Paid"
    public String status;

    public QueuedTicket() {
    }

    public QueuedTicket(String queueId, String ticketNumber, String cityName, String clientCode, String status) {
        this.queueId = queueId;
        this.ticketNumber = ticketNumber;
        this.cityName = cityName;
        this.clientCode = clientCode;
        this.status = status;
    }
}
