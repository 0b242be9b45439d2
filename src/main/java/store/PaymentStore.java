package store;

/**
 * CardInfo creates one and calls nothing on it, so it holds nothing.
 */
public class PaymentStore {
}
