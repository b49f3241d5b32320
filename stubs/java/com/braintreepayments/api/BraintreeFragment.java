// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. No payment service is reached: card tokenizing answers with an empty nonce, which the
// API refuses as unpaid, and PayPal with a cancel, so nothing is ever paid. Only the members the app uses are here.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;

/**
 * Holds the listeners of one payment attempt. As in the real library, an answer that arrives
 * before a listener of its kind is added waits until one is added.
 */
public class BraintreeFragment {

    private ArrayList<Object> mListeners = new ArrayList<Object>();
    // Answers not yet delivered: a PaymentMethodNonce, an Exception, or an Integer request code
    // for a cancel.
    private ArrayList<Object> mPending = new ArrayList<Object>();

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (authorization == null || authorization.length() == 0) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        return new BraintreeFragment();
    }

    /**
     * Adds a PaymentMethodNonceCreatedListener, BraintreeErrorListener or BraintreeCancelListener.
     */
    public void addListener(Object listener) {
        mListeners.add(listener);
        flush();
    }

    void post(Object answer) {
        mPending.add(answer);
        flush();
    }

    private void flush() {
        for (Object answer : new ArrayList<Object>(mPending)) {
            for (Object listener : new ArrayList<Object>(mListeners)) {
                if (answer instanceof PaymentMethodNonce && listener instanceof PaymentMethodNonceCreatedListener) {
                    if (mPending.remove(answer)) ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated((PaymentMethodNonce) answer);
                    break;
                } else if (answer instanceof Exception && listener instanceof BraintreeErrorListener) {
                    if (mPending.remove(answer)) ((BraintreeErrorListener) listener).onError((Exception) answer);
                    break;
                } else if (answer instanceof Integer && listener instanceof BraintreeCancelListener) {
                    if (mPending.remove(answer)) ((BraintreeCancelListener) listener).onCancel((Integer) answer);
                    break;
                }
            }
        }
    }
}
