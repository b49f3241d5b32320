// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api.models;

/**
 * A one-time reference to a payment method. Main code gets only an empty one from this stand-in.
 */
public class PaymentMethodNonce {
    private String mNonce;

    public PaymentMethodNonce(String nonce) {
        mNonce = nonce;
    }

    public String getNonce() {
        return mNonce;
    }
}
