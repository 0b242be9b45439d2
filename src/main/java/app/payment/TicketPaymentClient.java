/*
 * Turns a PaymentDetails into a form POST to the server's "payment" path and returns the raw reply
 * text, without parsing it.
 */
package app.payment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a payment to the server.
 */
public class TicketPaymentClient {

    /**
     * @return the server's answer, {"statusSummery":"...","paymentIsComplete":true|false}, or
     *         null when the server can't be reached
     */
    public String submitPayment(PaymentDetails details) {
        // LinkedHashMap keeps insertion order, so the encoded form lists the fields in the order
        // they are put below.
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("address", details.address);
        form.put("cardNumber", details.cardNumber);
        form.put("clientCode", details.clientCode);
        form.put("city", details.city);
        form.put("cvvTwo", details.cvvTwo);
        form.put("documentNum", details.documentNum);
        form.put("email", details.email);
        form.put("expMonth", details.expMonth);
        form.put("expYear", details.expYear);
        form.put("itemAmount", details.itemAmount);
        form.put("zip", details.zip);
        form.put("state", details.state);
        form.put("nameOnAccount", details.nameOnAccount);
        // ServerConnection turns null values into empty fields and returns null on a network error
        // or a status outside 2xx.
        return ServerConnection.post("payment", form);
    }
}
