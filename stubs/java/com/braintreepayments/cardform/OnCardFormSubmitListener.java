// Stand-in for the Braintree card-form library (com.braintreepayments:card-form), which has no
// release with the API the app calls. Only the members the app uses are here.
package com.braintreepayments.cardform;

/**
 * Told when the user submits the card form from the keyboard action of its last field.
 */
public interface OnCardFormSubmitListener {
    void onCardFormSubmit();
}
