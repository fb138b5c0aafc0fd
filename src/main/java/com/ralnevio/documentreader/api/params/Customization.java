package com.ralnevio.documentreader.api.params;

import android.graphics.Typeface;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;

/**
 * A class containing all settings related to DocumentReader customization
 */

public class Customization {
    /**
     * Whether to perform animation on help screen. Default is {@code True}.
     * To change background of animation see {@link #helpAnimationImageID}
     */
    public boolean showHelpAnimation = true;
    /**
     * Customized text for status message
     */
    public String status;
    /**
     * Color of status message in hex format
     */
    public String statusTextColor;
    /**
     * Font for status message
     */
    public Typeface statusTextFont;
    /**
     * Color of camera frame in hex format
     */
    public String cameraFrameDefaultColor;
    /**
     * Color of active camera frame  in hex format
     */
    public String cameraFrameActiveColor;
    /**
     * Width of border of camera frame (default width)
     */
    public int cameraFrameBorderWidth = 0;
    /**
     * The type of view camera frame
     */
    public int cameraFrameShapeType = 0;
    /**
     * Length of camera frame line
     */
    public int cameraFrameLineLength;
    /**
     * ID of the image from "drawable" folder for help
     */
    public int helpAnimationImageID = -1;
    /**
     * Text color of status message in document reading screen in hex format.
     */
    public String resultStatusTextColor;
    /**
     * Background color of status message in document reading screen in hex format.
     */
    public String resultStatusBackgroundColor;
    /**
     * The color of activity indicator in hex format.
     */
    public String activityIndicatorColor;
    /**
     * The type of font for result status message
     */
    public Typeface resultStatusTextFont;
    /**
     * The image of the front of the document in multipage processing mode
     */
    public int multipageAnimationFrontImage = -1;
    /**
     * The image of the back of the document in multipage processing mode
     */
    public int multipageAnimationBackImage = -1;
    /**
     * Background color of multipage processing button in hex format
     */
    public String multipageButtonBackgroundColor;
    /**
     * Whether to perform animation when the document front side processing is completed.
     * Default is {@code True}
     */
    public boolean showNextPageAnimation = true;
    /**
     * Whether to show/hide background mask. Default is {@code True}
     */
    public boolean showBackgroundMask = true;
    /**
     * ID of background image from "drawable" folder  for showing status messages.
     * Image will be stretched to fit full width of screen
     */
    public int borderBackgroundImage = -1;
    /**
     * Whether to show status messages on screen. Default is {@code False}
     */
    public boolean showStatusMessages;
    /**
     * Whether to show result status messages on screen. Default is {@code False}
     */
    public boolean showResultStatusMessages;
    /**
     * Size of text used for showing status messages.Can be within {@code 4...18}.
     * Note that message size varies depending on resolution of device's screen
     */
    @IntRange(from = 4, to = 18)
    public int statusTextSize;
    /**
     * Size of text used for showing result status messages.Can be within {@code 4...18}.
     * Note that message size varies depending on resolution of device's screen
     */
    @IntRange(from = 4, to = 18)
    public int resultStatusTextSize;
    /**
     * Position mutiplier is used to change vertical position of status message. The higher the value - the lower status will be. Default is {@code 0}
     */
    @FloatRange(from = 0)
    public double statusPositionMultiplier = 0;

    /**
     * Position mutiplier is used to change vertical position of result status message. The higher the value - the lower status will be. Default is {@code 0}
     */
    @FloatRange(from = 0)
    public double resultStatusPositionMultiplier = 0;


    /**
     * Color of UI elements in hex format
     */
    public String tintColor;
}
