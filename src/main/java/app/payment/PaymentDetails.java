/*
 * Collects the thirteen text values of one card payment, with one setter for each field. The
 * setters do not check or convert anything, so each value is sent exactly as given. A field whose
 * setter is never called stays null, and ServerConnection then sends it as an empty form field.
 */
package app.payment;

/**
 * What one payment sends to the server; TicketPaymentClient reads the fields directly.
 */
public class PaymentDetails {

    /**
     * Fields are package-private so TicketPaymentClient in this package can read them without
     * getters.
     */
    String address;
    String cardNumber;
    String clientCode;
    String city;
    String cvvTwo;
    String documentNum;
    String email;
    String expMonth;
    String expYear;
    /**
     * A text amount, so its format, such as "40.00", is whatever the caller supplies.
     */
    String itemAmount;
    String zip;
    String state;
    String nameOnAccount;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCvvTwo(String cvvTwo) {
        this.cvvTwo = cvvTwo;
    }

    /** The ticket number. */
    public void setDocumentNum(String documentNum) {
        this.documentNum = documentNum;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** Two digits, "01" to "12". */
    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    /** Two digits, e.g. "31" for 2031. */
    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    /** The ticket amount, without any fee. */
    public void setItemAmount(String itemAmount) {
        this.itemAmount = itemAmount;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setNameOnAccount(String nameOnAccount) {
        this.nameOnAccount = nameOnAccount;
    }
}
