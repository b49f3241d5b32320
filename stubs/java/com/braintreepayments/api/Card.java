// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;

public class Card {

    /**
     * No payment service is reached, so no nonce is made: the fragment's error listener gets an
     * error (or, in a test that set BraintreeFragment.testNonce, the nonce listener gets that).
     */
    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        if (BraintreeFragment.testNonce != null) {
            fragment.post(BraintreeFragment.testNonce);
        } else {
            fragment.post(new Exception("The card could not be charged: no payment service is available."));
        }
    }
}
