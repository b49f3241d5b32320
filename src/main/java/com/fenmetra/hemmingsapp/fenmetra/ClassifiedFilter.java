/*
 * Holds the criteria of a classified-ad search and converts them between forms. populate reads a
 * query string, composeUrl writes one back, getParameterList builds name/value pairs, and
 * getSearchTitle builds a readable label. populate adds to the list fields without clearing them,
 * so calling reset first keeps values from an earlier query from piling up. The lists are typed as
 * Object, but every output method casts their elements to String, so only strings should go into
 * them. mAdtype decides whether seller-type and condition values go out under the parts keys or
 * the vehicle keys.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * The class is Serializable, so every object put into its lists must also be serializable for the
 * filter to serialize.
 */
public class ClassifiedFilter implements Serializable {

	public String mMake = "";
	public String mKeyWord = "";
	public String mAdtype = "";
	/**
	 * Each multi-valued list becomes one repeated key with a "[]" suffix per element in both
	 * composeUrl and getParameterList.
	 */
	public ArrayList<Object> mModelList = new ArrayList<Object>();
	public ArrayList<Object> mSellerTypeList = new ArrayList<Object>();
	public ArrayList<Object> mConditionList = new ArrayList<Object>();
	public String mZip = "";
	public String mDistance = "";
	public int mDistanceIndex = 0;
	public ArrayList<Object> mCategoryList = new ArrayList<Object>();
	public ArrayList<Object> mPriceList = new ArrayList<Object>();
	public ArrayList<Object> mYearList = new ArrayList<Object>();
	public ArrayList<Object> mTransmissionList = new ArrayList<Object>();
	/**
	 * The year bounds are sent as their own keys, separately from the ranges in mYearList.
	 */
	public String mYearMin = "";
	public String mYearMax = "";
	public String mPartCategory = "";
	public String mPartCategoryId = "";
	/**
	 * The subcategory names and mPartSubcategoryIDList are read together by index in
	 * getParameterList. populate fills them from separate keys, so their sizes match only if the
	 * query's counts matched.
	 */
	public ArrayList<Object> mPartSubcategoryList = new ArrayList<Object>();
	public ArrayList<Object> mPartSubcategoryIDList = new ArrayList<Object>();
	
	/**
	 * The path fields are read only by getParameterList, as a fallback when mMake is empty.
	 * populate, composeUrl, isSavable and reset never touch them.
	 */
	public String pathMake = "";
	public String pathModel = "";
	/**
	 * populate sets these flags on the presence of the key alone and never parses the value.
	 */
	public Boolean mWithPrice = false;
	public Boolean mWithPicture = false;


    /**
     * Splits on "&" and treats the text before the first "=" as the key. Single-valued fields are
     * overwritten by later pairs, while list fields gain one entry per matching pair.
     */
    public void populate(String query) {

        String[] parts = query.split("&");

        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }

            // Every non-empty part must contain "=". Otherwise indexOf returns -1 and substring(0,
            // -1) throws StringIndexOutOfBoundsException.
            int pos = part.indexOf("=");
            String key = part.substring(0, pos);
            // For "makeFacet=Ford", pos is 9, so key is "makeFacet" and value is "Ford". For "q=",
            // value is empty and the pair is skipped below.
            String value = part.substring(pos + 1, part.length());

            if (key.length() == 0 || value.length() == 0) {
                continue;
            }

            // This undoes composeUrl's escaping of "&". For example, "q=A%26B" gives the keyword
            // "A&B". No other percent escapes are decoded.
            value = value.replace("%26", "&");
            if ("adtypeFacet".equals(key)) {
                mAdtype = value;
            } else if ("makeFacet".equals(key)) {
                mMake = value;
            } else if ("q".equals(key)) {
                mKeyWord =  value;
            }else if (key.startsWith("modelFacet")) {
                mModelList.add(value);
            }
            else if (key.startsWith("price_rangeFacet")) {
                mPriceList.add(value);
            }
            else if (key.startsWith("seller_typeFacet")) {
                mSellerTypeList.add(value);
            }
            else if (key.startsWith("transmissionFacet")) {
                mTransmissionList.add(value);
            }
            else if (key.startsWith("year_rangeFacet")) {
                mYearList.add(value);
            }
            else if (key.startsWith("categoryFacet")) {
            mCategoryList.add(value);
            }
            else if (key.startsWith("vehicle_conditionFacet")) {
            mConditionList.add(value);
            }
            else if (key.startsWith("range_zip")) {
            mZip = value;
            }
            else if (key.startsWith("distance")) {
            mDistance = value;
            }
            else if (key.equals("parts_category")) {
            mPartCategory = value;
            }
            else if (key.equals("category_id")) {
            mPartCategoryId = value;
            }
            else if (key.startsWith("parts_subcategory")) {
            mPartSubcategoryList.add(value);
            }
            else if (key.startsWith("sub_category_id")) {
                mPartSubcategoryIDList.add(value);
            }
            else if (key.startsWith("listing_seller_store_type")) {
            mSellerTypeList.add(value);
            }
            else if (key.startsWith("listing_condition")) {
            mConditionList.add(value);
            }
            else if (key.startsWith("has_imagesFacet")) {
            mWithPicture = true;
            }
            else if (key.startsWith("has_priceFacet")) {
            mWithPrice = true;
            }
            else if (key.startsWith("year_min")) {
                mYearMin = value;
            }
            else if (key.startsWith("year_max")) {
                mYearMax = value;
            }
        }

	}

	/**
	 * Every pair is written with a leading "&", so a non-empty result starts with "&". trim
	 * removes only whitespace. For example, make "Ford" with models ["Mustang"] gives
	 * "&makeFacet=Ford&modelFacet[]=Mustang".
	 */
	public String composeUrl() {
		StringBuffer buffer = new StringBuffer();
		if (mAdtype.length() > 0) {
			// mAdtype, mPartCategoryId, mYearMin and mYearMax are appended without replacing "&".
			// Every other value has "&" turned into "%26".
			buffer.append("&adtypeFacet=" + mAdtype);
		}
		if (mKeyWord.length() > 0) {
			buffer.append("&q=" + mKeyWord.replace("&", "%26"));
		}
		if (mPartCategory.length() > 0) {
			buffer.append("&parts_category=" + mPartCategory.replace("&", "%26"));
		}
		if (mPartCategoryId.length() > 0) {
			buffer.append("&category_id=" + mPartCategoryId);
		}

		for (int i =0; i<mPartSubcategoryList.size(); i++) {
            // A non-String element here throws ClassCastException.
            String subcategory = (String)mPartSubcategoryList.get(i);
			buffer.append("&parts_subcategory[]=" + subcategory.replace("&", "%26"));
		}

        for (int i =0; i< mPartSubcategoryIDList.size(); i++) {
            String subcategoryId = (String) mPartSubcategoryIDList.get(i);
            buffer.append("&sub_category_id[]=" + subcategoryId.replace("&", "%26"));
        }

		if (mMake.length() > 0) {
			buffer.append("&makeFacet=" + mMake.replace("&", "%26"));
		}
		for (int i =0; i<mModelList.size(); i++) {
			String model = (String)mModelList.get(i);
			buffer.append("&modelFacet[]=" + model.replace("&", "%26"));
		}
		for (int i = 0; i<mPriceList.size(); i ++){
			buffer.append("&price_rangeFacet[]=" + ((String) mPriceList.get(i)).replace("&", "%26"));
		}

		for (int i = 0; i<mSellerTypeList.size(); i ++){
			String sellerType = ((String) mSellerTypeList.get(i)).replace("&", "%26");
			// The seller-type key depends on mAdtype. With "Parts for Sale", values go under
			// listing_seller_store_type[], and otherwise under seller_typeFacet[].
			if ("Parts for Sale".equals(mAdtype)){
				buffer.append("&listing_seller_store_type[]=" + sellerType);
			} else {
				buffer.append("&seller_typeFacet[]=" + sellerType);
			}

		}
		for (int i = 0; i<mTransmissionList.size(); i ++){
			buffer.append("&transmissionFacet[]=" + ((String) mTransmissionList.get(i)).replace("&", "%26"));
		}
		for (int i = 0; i<mYearList.size(); i ++){
			buffer.append("&year_rangeFacet[]=" + ((String) mYearList.get(i)).replace("&", "%26"));
		}
		for (int i = 0; i< mCategoryList.size(); i ++){
			buffer.append("&categoryFacet[]=" + ((String) mCategoryList.get(i)).replace("&", "%26"));
		}
		for (int i = 0; i<mConditionList.size(); i ++){
			String condition = ((String) mConditionList.get(i)).replace("&", "%26");
			if ("Parts for Sale".equals(mAdtype)){
				buffer.append("&listing_condition[]=" + condition);
			} else {
				buffer.append("&vehicle_conditionFacet[]=" + condition);
			}
		}

		// Zip and distance are written only as a pair. A zip without a distance is dropped,
		// matching isSavable and getDistanceLabel.
		if (mZip.length() > 0 && mDistance.length() > 0) {
			buffer.append("&range_zip=" + mZip.replace("&", "%26") + "&distance=" + mDistance.replace("&", "%26"));
		}

		if (mWithPicture) {
			buffer.append("&has_imagesFacet=true");
		}

		if (mWithPrice) {
			buffer.append("&has_priceFacet=true");
		}
        if (mYearMin.length() > 0) {
            buffer.append("&year_min=" + mYearMin);
        }

        if (mYearMax.length() > 0) {
            buffer.append("&year_max=" + mYearMax);
        }
		return buffer.toString().trim();
	}

	/**
	 * Returns true as soon as any search criterion is set. mAdtype, mPartCategoryId or
	 * mPartSubcategoryIDList set alone does not count, and a zip counts only together with a
	 * distance.
	 */
	public Boolean isSavable() {
		if (mKeyWord.length() > 0){
			return true;
		}
		if (mMake.length() > 0){
			return true;
		}
		if (mModelList.size() > 0){
			return true;
		}
		if (mPriceList.size() > 0){
			return true;
		}
		if (mSellerTypeList.size() > 0){
			return true;
		}
		if (mTransmissionList.size() > 0){
			return true;
		}
		if (mYearList.size() > 0){
			return true;
		}
		if (mCategoryList.size() > 0){
			return true;
		}
		if (mConditionList.size() > 0){
			return true;
		}
		if (mZip.length() > 0 && mDistance.length() > 0){
			return true;
		}
		if (mPartCategory.length() > 0 || mPartSubcategoryList.size() > 0){
			return true;
		}
		if (mWithPicture || mWithPrice){
			return true;
		}
        if (mYearMin.length() > 0){
            return true;
        }
        if (mYearMax.length() > 0){
            return true;
        }

		return false;
	}

	public void saveSearch() {
		return;
	}
	
	/**
	 * Clears the fields populate can set but leaves pathMake, pathModel and mDistanceIndex as they
	 * are.
	 */
	public void reset() {
		mYearMax = "";
		mYearMin = "";
		mDistance = "";
		mZip = "";
		mAdtype = "";
		mKeyWord = "";
		mDistance = "";
		mZip= "";
		mMake = "";
		mPartCategoryId = "";
		mPartCategory = "";
		mModelList.clear();
		mCategoryList.clear();
		mPriceList.clear();
		mYearList.clear();
		mSellerTypeList.clear();
		mConditionList.clear();
		mTransmissionList.clear();
		mPartSubcategoryList.clear();
        mPartSubcategoryIDList.clear();
		mWithPicture = false;
		mWithPrice = false;
	}

	public String getSearchName() {
		return "";
	}

	/**
	 * Unlike composeUrl, the values are added raw with no "%26" escaping.
	 */
	public ArrayList getParameterList() {
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

		if (mAdtype.length() > 0) {
			list.add(new BasicNameValuePair("adtypeFacet", mAdtype));
		} else {
            // If mAdtype is empty, "Vehicles for Sale" is sent, but mAdtype itself stays empty.
            // The checks below therefore still pick the vehicle keys for seller type and
            // condition.
            list.add(new BasicNameValuePair("adtypeFacet", "Vehicles for Sale"));
		}
		if (mKeyWord.length() > 0) {
			list.add(new BasicNameValuePair("q", mKeyWord));
		}
		if (mPartCategory.length() > 0) {
			list.add(new BasicNameValuePair("parts_category", mPartCategory));
			// category_id is sent only together with parts_category, even when the id is empty. It
			// is never sent on its own.
			list.add(new BasicNameValuePair("category_id", mPartCategoryId));
		}

		// each subcategory is sent together with its id at the same index
		for (int i =0; i<mPartSubcategoryList.size(); i++) {
            String subcategory = (String)mPartSubcategoryList.get(i);
			list.add(new BasicNameValuePair("parts_subcategory[]", subcategory));
            // If mPartSubcategoryIDList is shorter than the name list, this get throws
            // IndexOutOfBoundsException.
            list.add(new BasicNameValuePair("sub_category_id[]", (String) mPartSubcategoryIDList.get(i)));
		}

		if (mMake.length() > 0) {
			list.add(new BasicNameValuePair("makeFacet", mMake));
		} else if (pathMake.length() > 0){
			list.add(new BasicNameValuePair("make", pathMake));
			if (pathModel.length() > 0){
				list.add(new BasicNameValuePair("model", pathModel));
			}
		}
		if (mZip.length() > 0 && mDistance.length() > 0) {
			list.add(new BasicNameValuePair("range_zip", mZip));
			list.add(new BasicNameValuePair("distance", mDistance));
		}

		for (int i =0; i<mModelList.size(); i++) {
			list.add(new BasicNameValuePair("modelFacet[]", (String) mModelList.get(i)));
		}

        for (int i =0; i<mCategoryList.size(); i++) {
            list.add(new BasicNameValuePair("categoryFacet[]", (String)mCategoryList.get(i)));
        }

		for (int i = 0; i<mPriceList.size(); i ++){
			list.add(new BasicNameValuePair("price_rangeFacet[]", ((String) mPriceList.get(i))));
		}

		for (int i = 0; i<mYearList.size(); i ++){
			list.add(new BasicNameValuePair("year_rangeFacet[]", ((String) mYearList.get(i))));
		}

		for (int i = 0; i<mSellerTypeList.size(); i ++){
			if ("Parts for Sale".equals(mAdtype)){
				list.add(new BasicNameValuePair("listing_seller_store_type[]", (String) mSellerTypeList.get(i)));
			} else {
				list.add(new BasicNameValuePair("seller_typeFacet[]", (String) mSellerTypeList.get(i)));
			}
		}

		for (int i = 0; i<mTransmissionList.size(); i ++){
				list.add(new BasicNameValuePair("transmissionFacet[]", (String) mTransmissionList.get(i)));
		}

		for (int i = 0; i<mConditionList.size(); i ++){
			if ("Parts for Sale".equals(mAdtype)){
				list.add(new BasicNameValuePair("listing_condition[]", (String) mConditionList.get(i)));
			} else {
				list.add(new BasicNameValuePair("vehicle_conditionFacet[]", (String) mConditionList.get(i)));
			}
		}
		if (mWithPicture) {
			list.add(new BasicNameValuePair("has_imagesFacet", "true"));
		}

		if (mWithPrice) {
			list.add(new BasicNameValuePair("has_priceFacet", "true"));
		}

        if (mYearMin.length() > 0) {
            list.add(new BasicNameValuePair("year_min", mYearMin));
        }

        if (mYearMax.length() > 0) {
            list.add(new BasicNameValuePair("year_max", mYearMax));
        }
		return list;
	}

	/**
	 * Joins the criteria with spaces into one line. For example, keyword "hemi", make "Dodge",
	 * model "Charger", zip "10001" and distance "50" give "hemi Dodge Charger 50 mi from 10001".
	 */
	public String getSearchTitle() {
		StringBuffer buffer = new StringBuffer();
		if (mKeyWord.length() > 0) {
			buffer.append(mKeyWord);
		}
		if (mPartCategory.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(mPartCategory);
		}

        if (mPartSubcategoryList.size() > 0) {
            for (int i =0; i<mPartSubcategoryList.size(); i++) {
                // List items always get a leading space, even when the buffer is empty. The final
                // trim removes any leading space.
                buffer.append(" " + mPartSubcategoryList.get(i));
            }
        }

		if (mMake.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(mMake);
		}

        if (mModelList.size() > 0) {
            for (int i =0; i<mModelList.size(); i++) {
                buffer.append(" " + mModelList.get(i));
            }
        }

        if (mYearList.size() > 0) {
            for (int i =0; i<mYearList.size(); i++) {
                buffer.append(" " + mYearList.get(i));
            }
        }

        if (mPriceList.size() > 0) {
            for (int i =0; i<mPriceList.size(); i++) {
                buffer.append(" " + mPriceList.get(i));
            }
        }

        if (mCategoryList.size() > 0) {
            for (int i =0; i<mCategoryList.size(); i++) {
                buffer.append(" " + mCategoryList.get(i));
            }
        }

        if (mConditionList.size() > 0) {
            for (int i =0; i<mConditionList.size(); i++) {
                buffer.append(" " + mConditionList.get(i));
            }
        }

        if (mTransmissionList.size() > 0) {
            for (int i =0; i<mTransmissionList.size(); i++) {
                buffer.append(" " + mTransmissionList.get(i));
            }
        }

        if (mSellerTypeList.size() > 0) {
            for (int i =0; i<mSellerTypeList.size(); i++) {

					String seller = (String) mSellerTypeList.get(i);
					// The short codes "v" and "s" are shown as "Commercial Seller" and "Private
					// Seller". Any other seller value is shown as stored.
					if ("v".equals(seller)) {
						buffer.append(" Commercial Seller");
					} else if ("s".equals(seller)) {
						buffer.append(" Private Seller");
					}  else {
						buffer.append(" " + seller);
					}
            }
        }

		if (mZip.length() > 0 && mDistance.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            // The order of distance and zip here is the reverse of their order in the query
            // string.
            buffer.append(mDistance + " mi from " + mZip);
		}

        if (mWithPicture) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(" with photo");
        }

        if (mWithPrice) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(" with price");
        }
        
        if (mYearMin.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append("from " + mYearMin);
        }
        
        if (mYearMax.length() > 0) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append("to " + mYearMax);
        }
		// The trim also removes trailing spaces, so an empty filter gives "".
		return buffer.toString().trim();
	}

	/**
	 * Gives a label such as "50 Miles" for distance "50", but only when both zip and distance are
	 * set. Otherwise it returns "".
	 */
	public String getDistanceLabel() {
		if (mZip.length() > 0 && mDistance.length() > 0) {
            return mDistance  + " Miles";
		} else {
			return "";
		}
	}
}
