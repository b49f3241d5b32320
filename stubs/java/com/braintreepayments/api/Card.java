// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class Card {

    /**
     * No payment service is reached, so the nonce listener (the only one the app's card flow adds)
     * gets an empty nonce, which the API's save-transaction call refuses as unpaid.
     */
    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        fragment.post(new PaymentMethodNonce(""));
    }
}
