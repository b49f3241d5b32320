// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api.exceptions;

/**
 * Thrown when the authorization given to BraintreeFragment cannot be used.
 */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
