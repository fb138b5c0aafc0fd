package com.ralnevio.documentreader.api.enums;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An enumeration describing the task result
 */
public class DocReaderAction {
    /**
     * The data reading is performed
     */
    public static final int PROCESS = 0;
    /**
     * The data reading is complete.
     */
    public static final int COMPLETE = 1;
    /**
     * The data reading is canceled
     */
    public static final int CANCEL = 2;
    /**
     * Error of the image processing library.
     */
    public static final int ERROR = 3;
    /**
     * Value is returned for further processing
     */
    public static final int NOTIFICATION = 5;
    /**
     * Value is returned for further processing
     */
    public static final int PROCESS_WHITE_UV_IMAGES = 6;

    /**
     * Value is returned for further processing
     */
    public static final int PROCESS_LAST_IMAGE = 7;

    /**
     * Multipage processing is on and more pages are available for further processing
     */
    public static final int MORE_PAGES_AVAILABLE = 8;

    /**
     * Source retention keeps this annotation for lint checks only, so nothing is enforced at
     * runtime. A new action constant must also be listed here, or lint flags it wherever a value
     * carries this annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PROCESS, COMPLETE, CANCEL, ERROR, NOTIFICATION, PROCESS_WHITE_UV_IMAGES, PROCESS_LAST_IMAGE, MORE_PAGES_AVAILABLE})
    public @interface DocReaderActionResult {
    }
}
