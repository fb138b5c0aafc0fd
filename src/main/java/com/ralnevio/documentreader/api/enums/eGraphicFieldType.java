/*
 * Holds the integer codes that identify kinds of graphic data taken from a document, such as
 * portrait, signature, document sides and each of the ten fingers, and turns a code into a
 * readable, localized label. The codes are plain int constants rather than a Java enum, so a
 * source-only annotation is what lets tooling limit parameters to the listed values.
 * getTranslation reads the matching string resource through the caller's Context and needs no
 * other state, so it can be called at any time.
 */
package com.ralnevio.documentreader.api.enums;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IntDef;

import com.ralnevio.documentreader.api.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The type of the graphic data from the document
 */
public class eGraphicFieldType {
    /**
     * Portrait ({@link android.graphics.Bitmap})
     */
    public static final int GF_PORTRAIT = 201;

    /**
     * Fingerprint
     */
    public static final int GF_FINGERPR = 202;

    /**
     * Eye ({@link android.graphics.Bitmap})
     */
    public static final int GF_EYE = 203;

    /**
     * Signature ({@link android.graphics.Bitmap})
     */
    public static final int GF_SIGNATURE = 204;

    /**
     * Bar code ({@link android.graphics.Bitmap})
     */
    public static final int GT_BAR_CODE = 205;

    /**
     * Proof of citizenship ({@link android.graphics.Bitmap})
     */
    public static final int GT_PROOF_OF_CITIZENSHIP = 206;

    /**
     * Document main image ({@link android.graphics.Bitmap})
     */
    public static final int GT_DOCUMENT_FRONT = 207;

    /**
     * Reverse side image ({@link android.graphics.Bitmap})
     */
    public static final int GT_DOCUMENT_REAR = 208;

    /**
     * Dynamic image for devices with dynamic polarisation ({@link android.graphics.Bitmap})
     */
    public static final int GF_COLOR_DYNAMIC = 209;

    /**
     * Crop of ghost portrait {@link android.graphics.Bitmap}
     */
    public static final int GF_GHOST_PORTRAIT = 210;

    /**
     * Stamp ({@link android.graphics.Bitmap})
     */
    public static final int GF_STAMP = 211;

    /**
     * Left index finger
     */
    public static final int GF_FINGER_LEFT_INDEX = 301;
    /**
     * Left middle finger
     */
    public static final int GF_FINGER_LEFT_MIDDLE = 302;
    /**
     * Left ring finger
     */
    public static final int GF_FINGER_LEFT_RING = 303;
    /**
     * Left little finger
     */
    public static final int GF_FINGER_LEFT_LITTLE = 304;
    /**
     * Right thumb
     */
    public static final int GF_FINGER_RIGHT_THUMB = 305;
    /**
     * Right index finger
     */
    public static final int GF_FINGER_RIGHT_INDEX = 306;
    /**
     * Right middle finger
     */
    public static final int GF_FINGER_RIGHT_MIDDLE = 307;
    /**
     * Right ring finger
     */
    public static final int GF_FINGER_RIGHT_RING = 308;
    /**
     * Right little finger
     */
    public static final int GF_FINGER_RIGHT_LITTLE = 309;
    /**
     * Left thumb
     */
    public static final int GF_FINGER_LEFT_THUMB = 300;

    /**
     * Other or undefined image type
     */
    public static final int GT_OTHER = 250;

    /**
     * SOURCE retention means this annotation is dropped at compile time and only guides lint
     * checks on int parameters or fields marked with it; at runtime any int can still be passed,
     * so code receiving these values must handle unknown numbers itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GF_PORTRAIT, GF_FINGERPR, GF_EYE, GF_SIGNATURE, GT_BAR_CODE, GT_PROOF_OF_CITIZENSHIP,
            GT_DOCUMENT_FRONT, GT_DOCUMENT_REAR, GF_FINGER_LEFT_THUMB, GF_FINGER_LEFT_INDEX,
            GF_FINGER_LEFT_MIDDLE, GF_FINGER_LEFT_RING, GF_FINGER_LEFT_LITTLE, GF_FINGER_RIGHT_THUMB,
            GF_FINGER_RIGHT_INDEX, GF_FINGER_RIGHT_MIDDLE, GF_FINGER_RIGHT_RING, GF_FINGER_RIGHT_LITTLE,
            GT_OTHER, GF_COLOR_DYNAMIC, GF_GHOST_PORTRAIT })
    public @interface GraphicFields{}

    /**
     * Looks up the label by switching on the numeric code and loading the matching string from the
     * app's resources, so the text follows the device language. For example, 201 returns the
     * strPortrait text and 305 returns the strfppRightThumb text, while a number with no case,
     * such as 999, returns an empty string.
     */
    public static String getTranslation(Context context, int type) {
        // Starts as an empty string so that every path that matches no case, including the default
        // branch, still returns a non-null value.
        String name = "";
        // A null Context returns an empty string right away, before getResources is called, so
        // callers without a Context still get an empty label rather than an exception.
        if (context == null)
            return "";
        Resources r = context.getResources();
        // The finger codes (300 to 309) are matched here alongside the 2xx image codes; the order
        // of the cases does not matter because each one ends with a break.
        switch (type)
        {
            case GF_PORTRAIT:
                name = r.getString(R.string.strPortrait);
                break;
            case GF_FINGERPR:
                name = r.getString(R.string.strFingerprint);
                break;
            case GF_EYE:
                name = r.getString(R.string.strEye);
                break;
            case GF_SIGNATURE:
                name = r.getString(R.string.strSignature);
                break;
            case GT_BAR_CODE:
                name = r.getString(R.string.strBarcode);
                break;
            case GT_PROOF_OF_CITIZENSHIP:
                name = r.getString(R.string.strProofOfCitizenship);
                break;
            case GT_DOCUMENT_FRONT:
                name = r.getString(R.string.strDocumentFront);
                break;
            case GT_DOCUMENT_REAR:
                name = r.getString(R.string.strDocumentRear);
                break;
            case GF_COLOR_DYNAMIC:
                name = r.getString(R.string.strColorDynamic);
                break;
            case GF_GHOST_PORTRAIT:
                name = r.getString(R.string.strGhostPortrait);
                break;
            case GT_OTHER:
                name = r.getString(R.string.strOther);
                break;
            case GF_FINGER_LEFT_THUMB:
                name = r.getString(R.string.strfppLeftThumb);
                break;
            case GF_FINGER_LEFT_INDEX:
                name = r.getString(R.string.strfppLeftIndexFinger);
                break;
            case GF_FINGER_LEFT_MIDDLE:
                name = r.getString(R.string.strfppLeftMiddleFinger);
                break;
            case GF_FINGER_LEFT_RING:
                name = r.getString(R.string.strfppLeftRingFinger);
                break;
            case GF_FINGER_LEFT_LITTLE:
                name = r.getString(R.string.strfppLeftLittleFinger);
                break;
            case GF_FINGER_RIGHT_THUMB:
                name = r.getString(R.string.strfppRightThumb);
                break;
            case GF_FINGER_RIGHT_INDEX:
                name = r.getString(R.string.strfppRightIndexFinger);
                break;
            case GF_FINGER_RIGHT_MIDDLE:
                name = r.getString(R.string.strfppRightMiddleFinger);
                break;
            case GF_FINGER_RIGHT_RING:
                name = r.getString(R.string.strfppRightRingFinger);
                break;
            case GF_FINGER_RIGHT_LITTLE:
                name = r.getString(R.string.strfppRightLittleFinger);
                break;
            // Unlisted codes leave the name empty instead of throwing, so callers cannot tell an
            // unknown code apart from a Context that was null.
            default:
                break;
        }
        // The result is either a loaded resource string or the empty string, and it is never null.
        return name;
    }

}
