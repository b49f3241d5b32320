// Stand-in for the Braintree card-form library (com.braintreepayments:card-form), which has no
// release with the API the app calls. A plain form of four fields with real validation; only the
// members the app uses are here. It has no card scanner.
package com.braintreepayments.cardform.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braintreepayments.cardform.OnCardFormSubmitListener;

import java.util.Calendar;

/**
 * Card number, expiration (MM/YY or MM/YYYY), CVV and postal code. Fields that are not required
 * are hidden. The keyboard action of the last shown field marks the wrong fields and then tells
 * the submit listener.
 */
public class CardForm extends LinearLayout {

    private EditText mCardNumber;
    private EditText mExpiration;
    private EditText mCvv;
    private EditText mPostalCode;
    private OnCardFormSubmitListener mOnCardFormSubmitListener;

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mCardNumber = addField("Card number", InputType.TYPE_CLASS_NUMBER);
        mExpiration = addField("Expiration (MM/YY)", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        mCvv = addField("CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mPostalCode = addField("Postal code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Shows only the required fields. The last one shown gets actionLabel on its keyboard action,
     * which submits the form.
     */
    public void setRequiredFields(Activity activity, boolean cardNumberRequired, boolean expirationRequired,
                                  boolean cvvRequired, boolean postalCodeRequired, String actionLabel) {
        mCardNumber.setVisibility(cardNumberRequired ? VISIBLE : GONE);
        mExpiration.setVisibility(expirationRequired ? VISIBLE : GONE);
        mCvv.setVisibility(cvvRequired ? VISIBLE : GONE);
        mPostalCode.setVisibility(postalCodeRequired ? VISIBLE : GONE);

        EditText last = null;
        EditText[] fields = { mCardNumber, mExpiration, mCvv, mPostalCode };
        for (EditText field : fields) {
            if (field.getVisibility() == VISIBLE) last = field;
        }
        if (last == null) return;

        last.setImeOptions(EditorInfo.IME_ACTION_GO);
        last.setImeActionLabel(actionLabel, EditorInfo.IME_ACTION_GO);
        last.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    validate();
                    if (mOnCardFormSubmitListener != null) {
                        mOnCardFormSubmitListener.onCardFormSubmit();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnCardFormSubmitListener(OnCardFormSubmitListener listener) {
        mOnCardFormSubmitListener = listener;
    }

    public boolean isValid() {
        return isCardNumberValid() && isExpirationValid() && isCvvValid() && isPostalCodeValid();
    }

    /**
     * Marks each empty or wrong field with an error.
     */
    public void validate() {
        mCardNumber.setError(isCardNumberValid() ? null : "Card number is invalid");
        mExpiration.setError(isExpirationValid() ? null : "Expiration date is invalid");
        mCvv.setError(isCvvValid() ? null : "CVV is invalid");
        mPostalCode.setError(isPostalCodeValid() ? null : "Postal code is required");
    }

    public String getCardNumber() {
        return mCardNumber.getText().toString().replaceAll("[ -]", "");
    }

    /**
     * The two digits before the separator (or the first two digits), e.g. "04" from "04/27".
     */
    public String getExpirationMonth() {
        String digits = expirationDigits();
        return digits.length() >= 2 ? digits.substring(0, 2) : "";
    }

    /**
     * The digits after the month, as typed: "27" from "04/27", "2027" from "04/2027".
     */
    public String getExpirationYear() {
        String digits = expirationDigits();
        return digits.length() > 2 ? digits.substring(2) : "";
    }

    public String getCvv() {
        return mCvv.getText().toString();
    }

    public String getPostalCode() {
        return mPostalCode.getText().toString().trim();
    }

    public boolean isCardScanningAvailable() {
        return false;
    }

    /**
     * There is no scanner, so this does nothing.
     */
    public void scanCard(Activity activity) {
    }

    /**
     * Fills the form from a scanner's answer: string extras "card_number", "cvv" and "postal_code",
     * int extras "expiry_month" and "expiry_year". A null or canceled answer changes nothing.
     */
    public void handleCardIOResponse(Intent data) {
        if (data == null || !data.hasExtra("card_number")) return;
        mCardNumber.setText(data.getStringExtra("card_number"));
        int month = data.getIntExtra("expiry_month", 0), year = data.getIntExtra("expiry_year", 0);
        if (month > 0 && year > 0) mExpiration.setText(String.format("%02d/%02d", month, year % 100));
        if (data.hasExtra("cvv")) mCvv.setText(data.getStringExtra("cvv"));
        if (data.hasExtra("postal_code")) mPostalCode.setText(data.getStringExtra("postal_code"));
    }

    private String expirationDigits() {
        return mExpiration.getText().toString().replaceAll("[^0-9]", "");
    }

    private boolean isCardNumberValid() {
        if (mCardNumber.getVisibility() != VISIBLE) return true;
        String number = getCardNumber();
        if (!number.matches("[0-9]{12,19}")) return false;

        // Luhn check: from the right, every second digit is doubled (minus 9 when over 9).
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * Month 01-12 and a year (2 or 4 digits) whose month has not yet ended.
     */
    private boolean isExpirationValid() {
        if (mExpiration.getVisibility() != VISIBLE) return true;
        String digits = expirationDigits();
        if (digits.length() != 4 && digits.length() != 6) return false;

        int month = Integer.parseInt(getExpirationMonth());
        int year = Integer.parseInt(getExpirationYear());
        if (year < 100) year += 2000;
        if (month < 1 || month > 12) return false;

        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && month >= thisMonth);
    }

    private boolean isCvvValid() {
        if (mCvv.getVisibility() != VISIBLE) return true;
        return getCvv().matches("[0-9]{3,4}");
    }

    private boolean isPostalCodeValid() {
        if (mPostalCode.getVisibility() != VISIBLE) return true;
        return getPostalCode().length() > 0;
    }
}
