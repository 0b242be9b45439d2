package app.payment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Looks a ticket up on the server.
 */
public class TicketInquiryClient {

    /**
     * @return the server's answer, {"inquiryDataV2":[{"ticketNo":..,"ticketAmount":.., ...}]}
     *         with an empty array for an unknown ticket, or null when the server can't be reached
     */
    public String inquireTicket(String ticketNumber, String clientCode) throws JSONException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("ticketNo", ticketNumber);
        query.put("clientCode", clientCode);
        return ServerConnection.get("ticketInquiry", query);
    }
}
