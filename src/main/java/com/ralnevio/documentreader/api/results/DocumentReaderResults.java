/*
 * Aggregates the results of one document processing run and offers lookups over them. Text lookups
 * find a field by type and locale with findByTypeAndLcid, then pick one value by source with
 * findBySource. Graphic lookups filter fields by type, source and light, and quality lookups fold
 * image quality checks into a single code. The text, graphic and quality lookups run under a lock
 * on one mutex. fromJson fills the chip page, processing flag, document position, image quality,
 * text result and document type; the other fields keep their declared defaults.
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;

import com.ralnevio.documentreader.api.results.authenticity.DocumentReaderAuthenticityCheckList;
import com.ralnevio.documentreader.api.results.rfid.RFIDSessionData;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONObject;

/**
 *  DocumentReaderResults class
 *  representing overall result of whole processing.
 */


public class DocumentReaderResults implements Cloneable{
    /**
     * Static, so one lock is shared by every instance: a lookup on one results object blocks
     * lookups on any other.
     */
    private final static Object mutex = new Object();

    /**
     *
     * Graphic fields. Images extracted from document.
     */
    public DocumentReaderGraphicResult graphicResult = null;
    /**
     *
     * Text fields. Textual data extracted from document.
     */
    public DocumentReaderTextResult textResult = null;
    /**
     *
     * Element position on the image for whole document.
     */
    public ElementPosition documentPosition = null;
    /**
     *
     * Element position on the image for barcode.
     */
    public ElementPosition barcodePosition = null;
    /**
     *
     * Element position on the image for MRZ.
     */
    public ElementPosition mrzPosition = null;
    /**
     *
     * Specific image quality data.
     */
    public ImageQualityGroup imageQuality = null;
    /**
     *
     * Extended document type information.
     */
    public DocumentReaderDocumentType documentType = null;
    /**
     *
     * Detailed authenticity checks results.
     */
    public DocumentReaderAuthenticityCheckList authenticityCheckList;
    /**
     *  JSON result.
     */
    public DocumentReaderJsonResult jsonResult = null;

    /**
     *  {@link RFIDSessionData} class. Results of RFID-chip communication session
     */
    public RFIDSessionData rfidSessionData;
    /**
     *  Is it high resolution image?
     */
    public boolean highResolution;

    /**
     *
     * Processing subprocesses with the statuses.
     */
    public DocumentReaderNotification documentReaderNotification = null;

    /**
     *
     * Is processing finished or not.
     */
    public int processingFinished ;

    /**
     *  Overall result
     */
    public int overallResult = 2;
    /**
     *  RFID result
     */
    public int rfidResult = 1;
    /**
     *  Current RFID chip page
     */
    public int chipPage = 1;
    /**
     *  More RFID chip pages available.
     */
    public int morePagesAvailable = -1;

    /**
     * Returns originalValue instead of value when original is true. Returns null when there is no
     * text result, no matching field or no value from the requested source.
     */
    public String getTextFieldValueByType(final int type, final int lcid, final int source, boolean original) {
        synchronized (mutex){

            if (textResult != null)
            {
                DocumentReaderTextField field;
                if ((field = findByTypeAndLcid(type, lcid)) != null)
                {
                    DocumentReaderValue val = findBySource(field, source);
                    if (val != null)
                        return original ? val.originalValue : val.value;
                }
            }
            return null;
        }
    }

    public String getTextFieldValueByType(final int type, final int lcid, final int source) {
        return getTextFieldValueByType(type, lcid, source, false);
    }

    /**
     * Source -1 lets findBySource choose by its fixed priority order.
     */
    public String getTextFieldValueByType(final int type, final int lcid) {
        return getTextFieldValueByType(type, lcid, -1, false);
    }
    /**
     * Locale 0 makes findByTypeAndLcid prefer a field with lcid 0 and otherwise take the last
     * field of the type.
     */
    public String getTextFieldValueByType(final int type) {
        return getTextFieldValueByType(type, 0, -1, false);
    }

    public int getTextFieldStatusByType(final int type, final int lcid) {
        synchronized (mutex){
            if (textResult != null)
            {
                DocumentReaderTextField field;
                if ((field = findByTypeAndLcid(type, lcid)) != null)
                    return field.status;
            }

            // 0 is returned both for a missing field and for a field whose status is 0, so callers
            // cannot tell the two apart.
            return 0;
        }
    }
    public int getTextFieldStatusByType(final int type) {
        return getTextFieldStatusByType(type, 0);
    }

    /**
     * Returns the image of the first field that passes all filters, in the order of
     * graphicResult.fields. That image may itself be null if the bytes cannot be decoded.
     */
    public Bitmap getGraphicFieldImageByType(final int type, final int source,
                                                   final int light) {
        synchronized (mutex){
            if (graphicResult != null)
            {
                ArrayList<DocumentReaderGraphicField> list = new ArrayList<DocumentReaderGraphicField>();
                for (DocumentReaderGraphicField f : graphicResult.fields)
                {
                    if (f.fieldType == type)
                    {
                        list.add(f);
                    }
                }

                // -1 means any source
                if (source != -1)
                    {ListIterator<DocumentReaderGraphicField> li = list.listIterator();
                    while (li.hasNext()) {
                        DocumentReaderGraphicField field = li.next();
                        if (field.sourceType != source)
                            li.remove();
                    }}

                // -1 means any light
                if (light != -1)
                {ListIterator<DocumentReaderGraphicField> li = list.listIterator();
                    while (li.hasNext()) {
                        DocumentReaderGraphicField field = li.next();
                        if (field.light != light)
                            li.remove();
                    }}

                // Example: the type matches field A (source 3, light 6) and field B (source 3,
                // light 128); with source 3 and light 128, A is removed and B's image is returned.
                if (list.size() > 0)
                    return list.get(0).value();
            }

            return null;
        }
    }

    public Bitmap getGraphicFieldImageByType(final int type, final int source) {
        return getGraphicFieldImageByType(type, source, -1);
    }

    public Bitmap getGraphicFieldImageByType(final int type) {
        return getGraphicFieldImageByType(type, -1, -1);
    }

    /**
     * With featureType -1, every check of the type counts: any 0 returns 0 at once, otherwise any
     * 1 gives 1, otherwise 2. For example, results [2, 1, 2] give 1 and [1, 0] give 0. With a
     * specific featureType, the first check matching both type and feature decides.
     */
    public int getQualityResult(final int type, final int featureType)
    {
        synchronized (mutex) {
            // 2 - unknown, 1 - ok, 0 - failed
            int res = 2;
            if (imageQuality != null)
            {
                for (ImageQuality field : imageQuality.imageQualityList)
                {
                    if (field.type == type)
                    {
                        if (featureType == -1)
                        {
                            if (field.result == 0)
                                return 0;

                            if (field.result == 1)
                                res = field.result;
                        } else {
                            if (field.featureType == featureType)
                            {
                                res = field.result;
                                break;
                            }
                        }
                    }
                }
            }

            return res;
        }
    }

    public int getQualityResult(final int type)
    {
        return getQualityResult(type, -1);
    }



    /**
     * Callers must check textResult for null first, since its fields are read directly. With a
     * nonzero lcid it returns the first field of the type with that lcid, or null. With lcid 0 it
     * returns the first field whose lcid is 0, else the last field of the type; for example, lcids
     * [1033, 1049] give the 1049 field.
     */
    private DocumentReaderTextField findByTypeAndLcid(int type, int lcid) {

        ArrayList<DocumentReaderTextField> fields = new ArrayList<>();
        for (DocumentReaderTextField f : textResult.fields)
        {
            if (f.fieldType == type)
                fields.add(f);
        }

        if (fields.size() > 0) {
            DocumentReaderTextField result = null;
            for (DocumentReaderTextField f : fields) {
                if (lcid != 0) {
                    if (f.lcid == lcid) {
                        return f;
                    }
                } else {
                    result = f;
                    if (f.lcid == lcid)
                        break;
                }

            }
            return result;
        }

        return null;
    }

    /**
     * A specific sourceType returns the first value from that source. With -1 it tries sources in
     * a fixed order, so a field holding values from sources 17 and 3 returns the source-3 one. It
     * returns null if none of the three sources is present.
     */
    private DocumentReaderValue findBySource(DocumentReaderTextField field, int sourceType) {
        if (sourceType != -1) {
            for (DocumentReaderValue v : field.values) {
                if (v.sourceType == sourceType) {
                    return v;
                }
            }
            return null;
        }

        // Any source: MRZ (3), then barcode (18), then visual OCR (17)
        DocumentReaderValue result = findBySource(field, 3);
        if (result == null) {
            result = findBySource(field, 18);

            if (result == null) {
                DocumentReaderValue tmp = findBySource(field, 17);
                if (tmp != null)
                    result = tmp;
            }
        }

        return result;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same nested result objects and
     * lists. The exception branch cannot run, because the class implements Cloneable.
     */
    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }


    /**
     * Null or empty input gives null; malformed JSON is caught and also gives null.
     */
    public static DocumentReaderResults fromJson(String json)
    {
        if(json != null && !json.isEmpty()){
            try{
                JSONObject jobject = new JSONObject(json);
                return DocumentReaderResults.fromJson(jobject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static DocumentReaderResults fromJson(JSONObject jo)
    {
        if(jo != null){
            DocumentReaderResults info = new DocumentReaderResults();
            // A missing ChipPage becomes -1 here, unlike the field's default of 1.
            info.chipPage = jo.optInt("ChipPage", -1);
            info.processingFinished = jo.optInt("ProcessingFinished", 0);

            // Each nested part is read as a JSON string and parsed by its own fromJson.
            info.documentPosition = ElementPosition.fromJson(jo.optString("documentPosition"));
            info.imageQuality = ImageQualityGroup.fromJson(jo.optString("imageQualityGroup"));
            info.textResult = DocumentReaderTextResult.fromJson(jo.optString("textResult"));
            info.documentType = DocumentReaderDocumentType.fromJson(jo.optString("documentInfo"));
            return info;
        }
        return null;
    }


}
