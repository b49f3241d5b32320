package com.fenmetra.hemmingsapp.fenmetra;

/**
 * One image row from MediaStore. CustomGalleryActivity stores sdcardPath as a "file:" URI string.
 */
public class CustomGallery {
	// file path of Image 
	public String sdcardPath;
	
	// Selection status of image
	public boolean isSelected = false;


	public CustomGallery() {
	}
}
