/*
 * Holds a classified vehicle ad while it is being filled in: ad type and package, year, make and
 * model, price, condition and category indices, vehicle details, seller contact, print-ad options,
 * images and location. Setters store values, and several trim their string argument. Getters
 * combine the fields into display text such as the year-make-model label, the details line and the
 * two print titles. The is-predicates report progress per section: the plain ones are true once
 * any field of that section has content, and the Done ones only when the required fields are all
 * set. isTouched combines the four plain section checks.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ClassifiedSpec implements Serializable {
	private String  mAdType;
	private String  mAdPackage;
	private String	mPackageAmount;	
	
	private String  mMake = "";
	private String  mMakeName = "";
	private String  mModelYear = "";
	private String  mModel = "";
	private String  mModelName = "";
	
	private SpecPrice mSpecPrice = new SpecPrice();
	
	/**
	 * Index into HMNConstants.CONDITION_NAMES and CONDITION_SHORT_NAMES; isSpecDescription treats
	 * 0 as "not chosen", and so does mCategoryIndex.
	 */
	private Integer mConditionIndex = new Integer(0);
	private Integer mCategoryIndex = new Integer(0);
	private String  mPrintDescription = "";
	private Boolean mPrintShowName = false;
	private Boolean mPrintShowPhone = true;
	private Boolean mPrintShowEmail = true;
	
	private String  mBodyStyle;
	private String  mMileage;
	private String  mVin;
	private String  mIntColor;
	private String  mExtColor;
	private Boolean mIsAutoTransmission = true;
	/**
	 * Gates getDetailsLabel: while false that method returns an empty string whatever the other
	 * details hold.
	 */
	private Boolean isCarDetailPage = false;
	private String  mTitle;
	private String  mDescription;
	private String  mContactName = "";
	private String  mContactPhone = "";
	private String  mContactEmail = "";
	private Boolean mIsSellerShowPhone = false;
	private Boolean mIsDealer = false;
	/**
	 * Null until setAdtype or setPhotoLimit runs; getPhotoLimit unboxes it into an int, so calling
	 * it earlier throws NullPointerException.
	 */
	private Integer mPhotoLimit;
	private Integer mPrintWordCount;
	
	/**
	 * getImageIdList expects each element to be a HashMap with an "image_id" entry.
	 */
	private ArrayList<Object> mImageList = new ArrayList<Object>();
	
	private SpecLocation mSpecLocation = new SpecLocation();
	
	private Integer indexNumber;	
	int mWorkingIndex;
	
	
	public ClassifiedSpec() {
		
	}
	
	public String getAdType() {
		return mAdType;
	}
	
	public String getAdPackage() {
		return mAdPackage;
	}
	
	public String getPackageAmount() {
		return mPackageAmount;
	}
		
	public String getMake () {			
		return mMake;
	}
	
	public String getMakeName () {			
		return mMakeName;
	}
	
	public String getModel() {
		return mModel;
	}

	public String getModelName () {
		return mModelName;
	}
	public String getModelYear() {
		return mModelYear;
	}
		
	/**
	 * Joins with single spaces and then trims, which only removes spaces left by an empty year or
	 * model name. For example, "1967", "Ford" and "" give "1967 Ford ", which trims to "1967
	 * Ford". An empty make name leaves a double space inside the label.
	 */
	public String getMMYLabel() {
		return (getModelYear() + " " + getMakeName() + " " + getModelName()).trim();
	}
	
	public SpecPrice getSpecPrice() {
		return mSpecPrice;
	}
		
	public int getCategory() {
		return mCategoryIndex.intValue();
	}
	
	public int getCondition() {
		return mConditionIndex.intValue();
	}
	
	/**
	 * The condition index must lie within the array bounds, or this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getConditionText() {
		return HMNConstants.CONDITION_NAMES[mConditionIndex.intValue()];
	}

	public String getShortConditionText() {
		return HMNConstants.CONDITION_SHORT_NAMES[mConditionIndex.intValue()];
	}

	public Boolean getTransmission() {
		return mIsAutoTransmission;
	}
	
	public String getTransmissionText() {
		// Unboxes the Boolean, so a null passed to setTransmission makes this throw.
		if (mIsAutoTransmission) {
			return "Automatic";
		}
		else {
			return "Manual";
		}
	}
	
	public String getBodyStyle() {
		return mBodyStyle;
	}
	
	public String getMileage() {
		return mMileage;
	}
	
	public String getVin() {
		return mVin;
	}
	
	public String getIntColor() {
		return mIntColor;
	}
	
	public String getExtColor() {
		return mExtColor;
	}
	
	/**
	 * Builds the label in a fixed order: transmission, body style, mileage, VIN, exterior colour,
	 * interior colour, and skips null or empty parts. For example, automatic with "Coupe", an
	 * empty mileage, a null VIN and "Red" gives "Automatic Coupe Red".
	 */
	public String getDetailsLabel() {
		String details = "";
		if (isCarDetailPage) {
		
			if (mIsAutoTransmission) {
				details = "Automatic";
			}
			else {
				details = "Manual";
			}		
			
			if (mBodyStyle != null && mBodyStyle.length() > 0) {
				details += " " + mBodyStyle;
			}
			
			if (mMileage != null && mMileage.length() > 0) {
				details += " " + mMileage;
			}
			
			if (mVin != null && mVin.length() > 0) {
				details += " " + mVin;
			}
			
			if (mExtColor != null && mExtColor.length() > 0) {
				details += " " + mExtColor;
			}		
			
			if (mIntColor != null && mIntColor.length() > 0) {
				details += " " + mIntColor;
			}
		}
		return details;
		
	}
	
	public String getOnLineDescription() {
		return mDescription;
	}
	
	public int getPhotoLimit() {
		return mPhotoLimit;
	}
	
	public String getContactName() {
		return mContactName;
	}
	
	public String getContactPhone() {
		return mContactPhone;
	}
	
	public String getContactEmail() {
		return mContactEmail;
	}
	
	public Boolean getShowPhone() {
		return mIsSellerShowPhone;
	}
	
	public Boolean getDealer() {
		return mIsDealer;
	}
		
	public ArrayList getSpecImage() {
		return mImageList;
	}
	
	public Boolean getShowPrintPhone() {
		return mPrintShowPhone;
	}
	
	public Boolean getShowPrintName() {
		return mPrintShowName;
	}
	
	public Boolean getShowPrintEmail() {
		return mPrintShowEmail;
	}
	
	public String getPrintDescription() {
		return mPrintDescription;
	}
	
	public String getPrintCarTitle() {
		// The make name and year are always included, even when empty. The model name and
		// formatted price are appended only when non-empty, so with neither set the result is just
		// "Ford, 1967".
		String carTitle = mMakeName + ", " + mModelYear;
		if (mModelName != null && mModelName.length() > 0) {
			carTitle += ", " + mModelName;
		}
		
		if (mSpecPrice.getPriceFormatted() != null &&
				mSpecPrice.getPriceFormatted().length() > 0) {
			carTitle += ", " + mSpecPrice.getPriceFormatted();
		}
		return carTitle;
	}
	
	/**
	 * The name is always followed by ", ". Email and phone are joined with "; " when both are
	 * shown, and a shown phone stands alone when email is hidden. For example, name and phone
	 * shown with email hidden gives "name, phone".
	 */
	public String getPrintSecondTitle() {
		String secondTitle = "";
		if (mPrintShowName) {
			secondTitle = mContactName + ", ";
		}
		
		if (mPrintShowEmail) {
			secondTitle += mContactEmail;
			if (mPrintShowPhone) {
				secondTitle += "; " + mContactPhone;
			}
		}
		else if (mPrintShowPhone) {
			secondTitle += mContactPhone;
		}
		
		return secondTitle;
	}
	
	/**
	 * Each element is cast to HashMap, so any other element type throws ClassCastException. An
	 * element without "image_id" adds null, which keeps the list positions aligned with
	 * mImageList.
	 */
	public ArrayList getImageIdList() {
		ArrayList imageIdList = new ArrayList();
		for (int i=0; i<mImageList.size(); i++) {
			imageIdList.add(((HashMap) mImageList.get(i)).get("image_id"));
		}
		return imageIdList;
	}
	public Integer getPrintWordCount() {
		return mPrintWordCount;
	}
	
	public int getWorkingIndex() {
		return mWorkingIndex;
	}
	
	public String getLocationLabel() {
		return mSpecLocation.getLocationLabel();
	}
	
	public SpecLocation getSpecLocation() {
		return mSpecLocation;
	}
	
	
	/**
	 * "carsforsale" sets a 35-photo limit and the amount "89.95". Any other value, including null,
	 * sets a 25-photo limit and an empty amount. The package is "deluxe" in both cases. This
	 * overwrites mPhotoLimit, so setPhotoLimit must be called afterwards for its value to stick.
	 */
	public void setAdtype(String adType) {
		mAdType = adType;
		if ("carsforsale".equals(mAdType)) {
			mAdPackage = "deluxe";
			mPackageAmount = "89.95";
			mPhotoLimit = 35;
		}
		else {
			mAdPackage = "deluxe";
			mPackageAmount = "";
			mPhotoLimit = 25;
		}
	}
	
	public void setWorkingIndex(int index) {
		mWorkingIndex = index;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setMMY (String year, String make, String makeName, String model, String modelName) {
		mModelYear = year;
		mMake = make;
		mMakeName = makeName;
		mModel = model;
		mModelName = modelName;
	}
			
	public void setYear(String modelYear) {
		mModelYear = modelYear;
	}
	
	public void setMake (String make, String makeName) {			
		mMake = make;
		mMakeName = makeName;
	}
	
	public void setModel(String model, String modelName) {
		mModel = model;
		mModelName = modelName;
	}
		
	public void setCondition(int conditionIndex) {
		mConditionIndex = new Integer(conditionIndex);
	}
	
	public void setCategory(int categoryIndex) {
		mCategoryIndex = new Integer(categoryIndex);
	}
	
	public void setDescription(String description) {
		// trim throws NullPointerException on a null argument; the detail setters below behave the
		// same way.
		mDescription = description.trim();
	}
	
	/**
	 * The word count is stored as the caller gives it and is not derived from the description.
	 */
	public void setPrintDescription(String description, int wordCount) {
		mPrintDescription = description;
		mPrintWordCount = new Integer(wordCount);
	}
	
	public void setPrintShowName(Boolean displayed) {
		mPrintShowName = displayed;
	}
	
	public void setPrintShowPhone(Boolean displayed) {
		mPrintShowPhone = displayed;
	}
	
	public void setPrintShowEmail(Boolean displayed) {
		mPrintShowEmail = displayed;
	}
	
	public void setSpecPrice(SpecPrice specPrice) {
		mSpecPrice = specPrice;
	}
	
	public void setBodyStyle(String style) {
		mBodyStyle = style.trim();
	}
	
	public void setMileage(String mileage) {
		mMileage = mileage.trim();
	}
	
	public void setVin(String vin) {
		mVin = vin.trim();
	}
	
	public void setIntColor(String color) {
		mIntColor = color.trim();
	}
	
	public void setExtColor(String color) {
		mExtColor = color.trim();
	}
	
	public void setTransmission(Boolean isAutoTransmission) {
		mIsAutoTransmission = isAutoTransmission;
		
	}
	
	public void setCarDetailPage(Boolean isCarDetail) {
		isCarDetailPage = isCarDetail;
	}
	
	public void setPhotoLimit(int photoLimit) {
		mPhotoLimit = photoLimit;
	}
	
	/**
	 * The title starts with "Vehicle " and the current date in dd-MM-yyyy. The make name is
	 * appended unless the title already contains it. The model name is then appended the same way,
	 * but only when a make name is set. For example, "Ford" and "Mustang" give "Vehicle dd-MM-yyyy
	 * Ford Mustang".
	 */
	public void setTitle() {
		
		mTitle = "Vehicle " + new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		if (mMakeName != null && mMakeName.length() > 0) {
			if (!mTitle.contains(mMakeName)) {
				mTitle += " " + mMakeName;
			}
			if (mModelName != null && mModelName.length() > 0 && !mTitle.contains(mModelName)) {
				mTitle += " " + mModelName;
			}
			
		}
	}
	
	public void setContactName(String name) {
		mContactName = name;
	}
	
	public void setContactPhone(String phone) {
		mContactPhone = phone;
	}

	public void setContactEmail(String email) {
		mContactEmail = email;
	}
	
	public void setShowPhone(Boolean showPhone) {
		mIsSellerShowPhone = showPhone;
	}

	public void setDealer(Boolean isDealer) {
		mIsDealer = isDealer;
	}

	/**
	 * Copies the elements into the list this spec owns, so later changes to the argument list do
	 * not affect it. A null or empty argument clears all images. The argument may be this spec's
	 * own list (from getSpecImage), so it is copied before the clear.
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
	
	public void setSpecLocation(SpecLocation location) {
		mSpecLocation = location;
	}

	/**
	 * Checks the year and the make code rather than the make name. The model is optional.
	 */
	public Boolean isMMY(){
	
		if (mModelYear == null || mModelYear.length() == 0) {
			return false;
		}
		
		if (mMake == null || mMake.length() == 0) {
			return false;
		}
		
		return true;
	}
	
	public Boolean isPrice() {									
		return mSpecPrice.isPrice();								
		}											
	
	
	public Boolean isLocation() {								
		return mSpecLocation.isLocation();									
	}	
	
	/**
	 * True as soon as any single description field has content; a nonzero index counts, and 0 does
	 * not.
	 */
	public Boolean isSpecDescription() {
		if (mCategoryIndex != null && mCategoryIndex > 0) {
			return true;
		}
		
		if (mConditionIndex != null && mConditionIndex > 0) {
			return true;
		}
		
		if (isMMY()) {									
			return true;								
		}											
														
		if (isPrice()) {								
			return true;									
		}	
		
		if (isLocation()) {
			return true;
		}
		
		if (mDescription != null && mDescription.length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The two index checks only test for null. The initial values and the shown setters never
	 * leave them null, so an index of 0 still passes.
	 */
	public Boolean isSpecDescriptionDone() {
		if (mCategoryIndex == null) {
			return false;
		}
		
		if (mConditionIndex == null) {
			return false;
		}
		
		if (! isMMY()) {									
			return false;								
		}											
														
		if (! isPrice()) {								
			return false;									
		}	
		
		if (! isLocation()) {									
			return false;								
		}	
		
		if (mDescription == null || mDescription.length() == 0) {
			return false;
		}
		return true;
	}
	
	public Boolean isSpecSeller() {				
		
		if (mContactName != null && mContactName.length() > 0) {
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
	
	public Boolean isSpecSellerDone() {				
		
		if (mContactName == null || mContactName.length() == 0) {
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
	
	public Boolean isTouched() {
		if (!isSpecDescription() && !isSpecSeller() && !isSpecImage() && !isSpecPrint()) {
			return false;
		}
		
		return true;								
	}


	/**
	 * Only the show-name flag and the print description count here. The email and phone flags
	 * start out true, so they would otherwise mark every new spec as touched.
	 */
	public Boolean isSpecPrint() {								
		if (!mPrintShowName && (mPrintDescription == null || mPrintDescription.length() <= 0)) {
			return false;				
		}					
		
		return true;									
	}
	
	/**
	 * Only a non-empty print description completes the print section; the show flags do not
	 * matter.
	 */
	public Boolean isSpecPrintDone() {								
		if (mPrintDescription != null && mPrintDescription.length() > 0) {	
			return true;	
		}
		return false;									
	}	

}
