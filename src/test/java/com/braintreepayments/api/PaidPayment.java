package com.braintreepayments.api;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * For tests only: shadows of the payment stand-in's Card and PayPal. While a test has set nonce, a
 * card or PayPal payment goes through with it; otherwise the stand-in answers unpaid as it does.
 * A test class takes them with {@code @Config(shadows = {PaidPayment.Card.class,
 * PaidPayment.PayPal.class}, instrumentedPackages = "com.braintreepayments.api")}.
 */
public class PaidPayment {

    public static PaymentMethodNonce nonce;

    @Implements(com.braintreepayments.api.Card.class)
    public static class Card {
        @Implementation
        public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
            if (nonce != null) {
                fragment.post(nonce);
            } else {
                reflector(Unpaid.class).tokenize(fragment, cardBuilder);
            }
        }
    }

    @Implements(com.braintreepayments.api.PayPal.class)
    public static class PayPal {
        @Implementation
        public static void authorizeAccount(BraintreeFragment fragment) {
            if (nonce != null) {
                fragment.post(nonce);
            } else {
                reflector(UnpaidPayPal.class).authorizeAccount(fragment);
            }
        }
    }

    @ForType(com.braintreepayments.api.Card.class)
    interface Unpaid {
        @Static @Direct
        void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder);
    }

    @ForType(com.braintreepayments.api.PayPal.class)
    interface UnpaidPayPal {
        @Static @Direct
        void authorizeAccount(BraintreeFragment fragment);
    }
}
