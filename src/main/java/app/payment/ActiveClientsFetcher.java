package app.payment;

import org.json.JSONException;

/**
 * Fetches the cities that currently take payments.
 */
public class ActiveClientsFetcher {

    /**
     * @return the server's JSON object of client code to city name, e.g. {"10":"Boston, MA"}, or
     *         null when the server can't be reached
     */
    public String fetchActiveClients() throws JSONException {
        return ServerConnection.get("activeClients", null);
    }
}
