// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api;

public class PayPal {

    /**
     * No PayPal flow is started, so the fragment's cancel listener is told the payment was
     * cancelled.
     */
    public static void authorizeAccount(BraintreeFragment fragment) {
        // 13591 is the request code the real library reports for PayPal.
        fragment.post(Integer.valueOf(13591));
    }
}
