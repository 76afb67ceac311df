// Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper), which the
// registry does not serve: only the members this app calls.
package com.theartofdev.edmodo.cropper;

/**
 * Holds the crop screen's guideline setting.
 */
public class CropImageView {

    /**
     * Whether the crop screen draws the rule-of-thirds lines inside the crop frame.
     */
    public enum Guidelines {
        OFF,
        ON
    }
}
