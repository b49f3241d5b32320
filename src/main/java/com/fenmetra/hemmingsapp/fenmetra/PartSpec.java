package com.fenmetra.hemmingsapp.fenmetra;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds one part listing being composed: description, shipping, applications (make/model/year),
 * price, location, seller contact, print options and images. Like ClassifiedSpec it is Serializable,
 * so every object placed in its lists must be serializable too.
 */
public class PartSpec implements Serializable {
    /** Shipping options by index: 0 not included, 1 local pickup, 2 free, 3 cost list. */
    private static final String[] SHIPPING_NAMES = {"Shipping not included", "Local pickup only", "Free shipping", "Shipping cost"};
    private static final String[] SHIPPING_CODES = {"not_included", "local_pickup", "free", "cost"};

    private String  mAdType = "partsforsale";

    private String  mPartTitle = "";
    private String  mNumberAvailable = "";
    private String  mCategoryName = "";
    private String  mCategoryID = "";
    private String  mSubCategoryName = "";
    private String  mSubCategoryID = "";
    private Integer mConditionIndex = new Integer(0);
    private String  mDescription = "";
    private String  mHandleTime = "";
    private String  mPartNumber = "";
    private Boolean mAllowPaypal = false;
    private String  mPayPalEmail = "";

    private Integer mShippingIndex = new Integer(-1);
    private ArrayList mShippingCost = new ArrayList();
    private ArrayList mMMYList = new ArrayList();

    private String  mUserName = "";
    private String  mContactPhone = "";
    private String  mContactEmail = "";
    private String  mBusinessName = "";
    private String  mBusinessUrl = "";

    private String  mPrintDescription = "";
    private Boolean mPrintShowPhone = true;
    private Boolean mPrintShowEmail = true;
    private Integer mPrintWordCount;

    private String  mTitle = "";

    private SpecPrice mSpecPrice = new SpecPrice();
    private SpecLocation mSpecLocation = new SpecLocation();
    private ArrayList<Object> mImageList = new ArrayList<Object>();

    int mWorkingIndex;

    public PartSpec() {

    }

    public String getAdType() {
        return mAdType;
    }

    public String getPartTitle() {
        return mPartTitle;
    }

    public String getNumberAvailable() {
        return mNumberAvailable;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getCategoryID() {
        return mCategoryID;
    }

    public String getSubCategoryName() {
        return mSubCategoryName;
    }

    public String getSubCategoryID() {
        return mSubCategoryID;
    }

    /**
     * Index into PART_CONDITION_NAMES and PART_CONDITION_CODES; 0 means no condition chosen.
     */
    public int getCondition() {
        return mConditionIndex.intValue();
    }

    /**
     * Empty while no condition is chosen, so the preview hides the row.
     */
    public String getConditionText() {
        if (mConditionIndex.intValue() == 0) {
            return "";
        }
        return HMNConstants.PART_CONDITION_NAMES[mConditionIndex.intValue()];
    }

    public String getOnLineDescription() {
        return mDescription;
    }

    public String getHandleTime() {
        return mHandleTime;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public Boolean getAllowPaypal() {
        return mAllowPaypal;
    }

    public String getPayPalEmail() {
        return mPayPalEmail;
    }

    /**
     * -1 until a shipping option is chosen.
     */
    public int getShipping() {
        return mShippingIndex.intValue();
    }

    /**
     * Label of the chosen shipping option, or an empty string when none is chosen.
     */
    public String getShippingText() {
        if (mShippingIndex.intValue() < 0) {
            return "";
        }
        return SHIPPING_NAMES[mShippingIndex.intValue()];
    }

    /**
     * Sent as spec_ship_option: "not_included", "local_pickup", "free" or "cost", or an empty
     * string when none is chosen.
     */
    public String getShippingCode() {
        if (mShippingIndex.intValue() < 0) {
            return "";
        }
        return SHIPPING_CODES[mShippingIndex.intValue()];
    }

    /**
     * For the cost option, one line per cost entry ("formatted_cost shipto_zone service_name", as
     * the shipping screen lists them); otherwise the option label.
     */
    public String getShippingPreviewText() {
        if (mShippingIndex.intValue() != 3 || mShippingCost.size() == 0) {
            return getShippingText();
        }
        String text = "";
        for (int i = 0; i < mShippingCost.size(); i++) {
            HashMap cost = (HashMap) mShippingCost.get(i);
            if (i > 0) {
                text += "\n";
            }
            text += cost.get("formatted_cost") + " " + cost.get("shipto_zone") + " " + cost.get("service_name");
        }
        return text;
    }

    /**
     * The cost entries built by SpecPartShippingCostActivity (HashMaps). Returns the internal list.
     */
    public ArrayList getShippingCost() {
        return mShippingCost;
    }

    /**
     * Row n of the cost list as "shipto_code|service_code|cost", sent as spec_shipping[]. An entry
     * without a cost gives an empty string, which the caller skips.
     */
    public String getSpecShippingRow(int n) {
        HashMap cost = (HashMap) mShippingCost.get(n);
        if (cost.get("cost") == null) {
            return "";
        }
        return value(cost, "shipto_code") + "|" + value(cost, "service_code") + "|" + value(cost, "cost");
    }

    /**
     * The make/model/year entries built by SpecPartMMYActivity (HashMaps). Returns the internal list.
     */
    public ArrayList getMMYList() {
        return mMMYList;
    }

    /**
     * All entry labels joined with ", ", e.g. "1965 - 1970 MakeName ModelName, MakeName".
     */
    public String getMMYLabel() {
        String label = "";
        for (int i = 0; i < mMMYList.size(); i++) {
            if (i > 0) {
                label += ", ";
            }
            label += getMMYLabel(i);
        }
        return label;
    }

    /**
     * The "mmy_label" of entry i, without the leading space a label has when it has no years.
     */
    public String getMMYLabel(int i) {
        return value((HashMap) mMMYList.get(i), "mmy_label").trim();
    }

    /**
     * Row n of the make/model/year list as "make|model|start_year|end_year", sent as spec_mmy[].
     * Missing parts are empty; an entry without a make gives an empty string, which the caller skips.
     */
    public String getSpecMMYRow(int n) {
        HashMap mmy = (HashMap) mMMYList.get(n);
        if (value(mmy, "make").length() == 0) {
            return "";
        }
        return value(mmy, "make") + "|" + value(mmy, "model") + "|" + value(mmy, "start_year") + "|" + value(mmy, "end_year");
    }

    private static String value(HashMap map, String key) {
        Object o = map.get(key);
        if (o == null) {
            return "";
        }
        return o.toString();
    }

    public String getUserName() {
        return mUserName;
    }

    public String getContactPhone() {
        return mContactPhone;
    }

    public String getContactEmail() {
        return mContactEmail;
    }

    public String getBusinessName() {
        return mBusinessName;
    }

    public String getBusinessUrl() {
        return mBusinessUrl;
    }

    /**
     * No screen sets the store type, so it follows the seller form: "v" (commercial seller) once a
     * business name or URL is given, otherwise "s" (private seller).
     */
    public String getStoreTypeCode() {
        if (mBusinessName.length() > 0 || mBusinessUrl.length() > 0) {
            return "v";
        }
        return "s";
    }

    public String getStoreTypeName() {
        if ("v".equals(getStoreTypeCode())) {
            return "Commercial Seller";
        }
        return "Private Seller";
    }

    public Boolean getShowPrintPhone() {
        return mPrintShowPhone;
    }

    public Boolean getShowPrintEmail() {
        return mPrintShowEmail;
    }

    public String getPrintDescription() {
        return mPrintDescription;
    }

    /**
     * The print ad heading: part title and formatted price, then email and phone as the print
     * flags allow, e.g. "Carburetor, $120, name@example.com; 555-0100".
     */
    public String getPrintTitle() {
        String printTitle = mPartTitle;
        if (mSpecPrice.getPriceFormatted() != null && mSpecPrice.getPriceFormatted().length() > 0) {
            printTitle += ", " + mSpecPrice.getPriceFormatted();
        }

        if (mPrintShowEmail) {
            printTitle += ", " + mContactEmail;
            if (mPrintShowPhone) {
                printTitle += "; " + mContactPhone;
            }
        }
        else if (mPrintShowPhone) {
            printTitle += ", " + mContactPhone;
        }
        return printTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public SpecPrice getSpecPrice() {
        return mSpecPrice;
    }

    public SpecLocation getSpecLocation() {
        return mSpecLocation;
    }

    public String getLocationLabel() {
        return mSpecLocation.getLocationLabel();
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this spec.
     */
    public ArrayList getSpecImage() {
        return mImageList;
    }

    /**
     * Every image entry must be a HashMap. An entry without "image_id" adds null.
     */
    public ArrayList getImageIdList() {
        ArrayList imageIdList = new ArrayList();
        for (int i = 0; i < mImageList.size(); i++) {
            imageIdList.add(((HashMap) mImageList.get(i)).get("image_id"));
        }
        return imageIdList;
    }

    public void setPartTitle(String title) {
        mPartTitle = title;
    }

    public void setNumberAvailable(String numberAvailable) {
        mNumberAvailable = numberAvailable;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public void setCategoryID(String categoryID) {
        mCategoryID = categoryID;
    }

    public void setSubCategoryName(String subCategoryName) {
        mSubCategoryName = subCategoryName;
    }

    public void setSubCategoryID(String subCategoryID) {
        mSubCategoryID = subCategoryID;
    }

    public void setCondition(int conditionIndex) {
        mConditionIndex = new Integer(conditionIndex);
    }

    /**
     * The argument must not be null, since trim is called on it.
     */
    public void setDescription(String description) {
        mDescription = description.trim();
    }

    public void setHandleTime(String handleTime) {
        mHandleTime = handleTime;
    }

    public void setPartNumber(String partNumber) {
        mPartNumber = partNumber;
    }

    public void setAllowPayPal(Boolean allowPaypal) {
        mAllowPaypal = allowPaypal;
    }

    public void setPayPalEmail(String email) {
        mPayPalEmail = email;
    }

    public void setShipping(int shippingIndex) {
        mShippingIndex = new Integer(shippingIndex);
    }

    /**
     * Copies the entries into the list this spec owns. A null argument clears it.
     */
    public void setShippingCost(ArrayList shippingCost) {
        mShippingCost.clear();
        if (shippingCost != null) {
            mShippingCost.addAll(shippingCost);
        }
    }

    /**
     * Copies the entries into the list this spec owns. A null argument clears it.
     */
    public void setMMYList(ArrayList mmyList) {
        mMMYList.clear();
        if (mmyList != null) {
            mMMYList.addAll(mmyList);
        }
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    public void setContactPhone(String phone) {
        mContactPhone = phone;
    }

    public void setContactEmail(String email) {
        mContactEmail = email;
    }

    public void setBusinessName(String businessName) {
        mBusinessName = businessName;
    }

    public void setBusinessUrl(String businessUrl) {
        mBusinessUrl = businessUrl;
    }

    public void setPrintShowPhone(Boolean displayed) {
        mPrintShowPhone = displayed;
    }

    public void setPrintShowEmail(Boolean displayed) {
        mPrintShowEmail = displayed;
    }

    /**
     * The second argument is stored as the print word count.
     */
    public void setPrintDescription(String description, int wordCount) {
        mPrintDescription = description;
        mPrintWordCount = new Integer(wordCount);
    }

    public void setSpecPrice(SpecPrice specPrice) {
        mSpecPrice = specPrice;
    }

    public void setSpecLocation(SpecLocation location) {
        mSpecLocation = location;
    }

    /**
     * Copies the elements into the list this spec owns. A null or empty argument clears all images.
     * The argument may be this spec's own list (from getSpecImage), so it is copied before the clear.
     */
    public void setSpecImage(ArrayList images) {
        images = (images == null) ? null : new ArrayList(images);
        mImageList.clear();

        if (images != null && images.size() > 0) {
            for (Object imageObj : images) {
                mImageList.add(imageObj);
            }
        }
    }

    public void setWorkingIndex(int index) {
        mWorkingIndex = index;
    }

    /**
     * Produces "Part dd-MM-yyyy PartTitle"; the part title is left out while empty.
     */
    public void setTitle() {
        mTitle = "Part " + new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        if (mPartTitle != null && mPartTitle.length() > 0) {
            mTitle += " " + mPartTitle;
        }
    }

    public Boolean isPrice() {
        return mSpecPrice.isPrice();
    }

    public Boolean isLocation() {
        return mSpecLocation.isLocation();
    }

    /**
     * True when any description field has input. Condition 0 and shipping -1 count as unset.
     */
    public Boolean isSpecDescription() {
        if (mPartTitle != null && mPartTitle.length() > 0) {
            return true;
        }
        if (mCategoryName != null && mCategoryName.length() > 0) {
            return true;
        }
        if (mConditionIndex.intValue() > 0) {
            return true;
        }
        if (isPrice() || isLocation()) {
            return true;
        }
        if (mShippingIndex.intValue() != -1) {
            return true;
        }
        if (mMMYList.size() > 0) {
            return true;
        }
        if (mDescription != null && mDescription.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Requires the fields the description screen's Next requires: title, category, condition,
     * price, location, shipping and description.
     */
    public Boolean isSpecDescriptionDone() {
        if (mPartTitle == null || mPartTitle.length() == 0) {
            return false;
        }
        if (mCategoryID == null || mCategoryID.length() == 0 || "0".equals(mCategoryID)) {
            return false;
        }
        if (mConditionIndex.intValue() == 0) {
            return false;
        }
        if (!isPrice()) {
            return false;
        }
        if (!isLocation()) {
            return false;
        }
        if (mShippingIndex.intValue() == -1) {
            return false;
        }
        if (mDescription == null || mDescription.length() == 0) {
            return false;
        }
        return true;
    }

    public Boolean isSpecSeller() {
        if (mUserName != null && mUserName.length() > 0) {
            return true;
        }
        if (mContactPhone != null && mContactPhone.length() > 0) {
            return true;
        }
        if (mContactEmail != null && mContactEmail.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Requires name, phone and email, while isSpecSeller needs only one.
     */
    public Boolean isSpecSellerDone() {
        if (mUserName == null || mUserName.length() == 0) {
            return false;
        }
        if (mContactPhone == null || mContactPhone.length() == 0) {
            return false;
        }
        if (mContactEmail == null || mContactEmail.length() == 0) {
            return false;
        }
        return true;
    }

    public Boolean isSpecImage() {
        if (mImageList != null && mImageList.size() > 0) {
            return true;
        }
        return false;
    }

    public Boolean isSpecPrint() {
        if (mPrintDescription == null || mPrintDescription.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * True once any of the description, seller, image or print sections has input.
     */
    public Boolean isTouched() {
        if (!isSpecDescription() && !isSpecSeller() && !isSpecImage() && !isSpecPrint()) {
            return false;
        }
        return true;
    }
}
