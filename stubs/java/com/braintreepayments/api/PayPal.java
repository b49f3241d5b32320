// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api;

public class PayPal {

    /**
     * No PayPal flow is started, so the fragment's cancel listener is told the payment was
     * cancelled (or, in a test that set BraintreeFragment.testNonce, the nonce listener gets that).
     */
    public static void authorizeAccount(BraintreeFragment fragment) {
        if (BraintreeFragment.testNonce != null) {
            fragment.post(BraintreeFragment.testNonce);
        } else {
            // 13591 is the request code the real library reports for PayPal.
            fragment.post(Integer.valueOf(13591));
        }
    }
}
