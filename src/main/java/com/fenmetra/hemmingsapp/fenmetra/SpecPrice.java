/*
 * Holds a listing price parsed from user text, together with a dollar-formatted copy and a
 * free-text note; getPriceLabel combines the formatted price and the note.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.io.Serializable;
import java.text.DecimalFormat;

public class SpecPrice implements Serializable{
    private Long mPrice;
    private String mPriceFormatted = "";
    private String mPriceText = "";

    public Long getPrice() {
        return this.mPrice;
    }

    public String getPriceFormatted() {
        return this.mPriceFormatted;
    }

    public String getPriceText() {
        return this.mPriceText;
    }

    /**
     * Trimming drops the joining space when either part is empty.
     */
    public String getPriceLabel() {
        return (this.mPriceFormatted + " " + this.mPriceText).trim();
    }

    /**
     * Empty input clears all three fields. Otherwise "$" and commas are stripped before parsing,
     * so "$12,500" gives 12500 and "$12,500", while the text note is left unchanged.
     */
    public void setPrice(CharSequence price) {
        if (price.length() == 0) {
            this.mPrice = null;
            this.mPriceText = "";
            this.mPriceFormatted = "";
        } else {
            this.mPrice = Long.parseLong(price.toString().replaceAll("[$,]", ""));
            this.mPriceFormatted = "$" + new DecimalFormat("#,###,###").format(this.mPrice.longValue());
        }
    }

    public void setPriceText(String priceText) {
        this.mPriceText = priceText;
    }

    /**
     * A price of zero counts as no price.
     */
    public Boolean isPrice() {
        return (this.mPrice != null && this.mPrice.longValue() != 0L);
    }
}
