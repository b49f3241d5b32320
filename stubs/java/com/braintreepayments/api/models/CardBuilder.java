// Stand-in for the Braintree Android API (com.braintreepayments.api), the client of a payment
// service. This stand-in takes no payment; see BraintreeFragment.
package com.braintreepayments.api.models;

/**
 * Card details for Card.tokenize.
 */
public class CardBuilder {
    private String mCardNumber;
    private String mCvv;
    private String mExpirationMonth;
    private String mExpirationYear;
    private String mPostalCode;

    public CardBuilder cardNumber(String number) {
        mCardNumber = number;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        mCvv = cvv;
        return this;
    }

    public CardBuilder expirationMonth(String month) {
        mExpirationMonth = month;
        return this;
    }

    public CardBuilder expirationYear(String year) {
        mExpirationYear = year;
        return this;
    }

    public CardBuilder postalCode(String postalCode) {
        mPostalCode = postalCode;
        return this;
    }
}
