package com.fenmetra.hemmingsapp.fenmetra;

/**
 * Seller tools for one published part listing; the same screen as CarSellerToolActivity with the
 * part object type.
 */
public class PartSellerToolActivity extends CarSellerToolActivity {

    public PartSellerToolActivity() {
        objType = "Listing";
    }
}
