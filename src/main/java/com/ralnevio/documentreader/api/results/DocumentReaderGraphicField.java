/*
 * Represents one image field taken from a document, with its type, source, light and position.
 * fromJson decodes the Base64 "image" payload into imgBytes, and value() later turns those bytes
 * into a Bitmap. If setImageData supplied a positive width and height, the bytes are copied in as
 * raw ARGB pixels; otherwise BitmapFactory decodes them as an encoded image. Fields built by
 * fromJson leave width and height at zero, so they take the decoding path.
 */
package com.ralnevio.documentreader.api.results;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * DocumentReaderGraphicField class.
 * Contains a single graphic field of the document.
 */
public class DocumentReaderGraphicField
{
    /**
     *
     * Field type Graphic feature identifier
     */
    public int fieldType;
    /**
     *
     * Source of data identifier
     */
    public int sourceType;
    /**
     *
     * Light type Source of data identifier ordinal.
     */
    public int light = -1;
    /**
     *
     * Field position in the original image
     */
    public FieldRect fieldRect = new FieldRect();

    /**
     * 
     * Image with the info
     */
    public Bitmap value(){
        try {

            if (this.imgBytes != null && this.imgBytes.length > 0){
                // Both dimensions must be positive for the raw path, and the buffer must hold
                // width*height*4 bytes, so 2x3 needs 24. A shorter buffer makes
                // copyPixelsFromBuffer throw, and the catch then returns null.
                if (this.width > 0 && this.height > 0){
                    // Raw ARGB pixels of known size
                    Bitmap tmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                    ByteBuffer buf = ByteBuffer.wrap(imgBytes);
                    tmp.copyPixelsFromBuffer(buf);
                    return tmp;
                } else {
                    return BitmapFactory.decodeByteArray(this.imgBytes, 0, this.imgBytes.length);
                }
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     *
     * Bytes representing recognized image
     */
    private byte[] imgBytes;
    private int width;
    private int height;

    /**
     * Stores the array reference as given, so later changes the caller makes to the array show up
     * in value().
     */
    public void setImageData(byte[] val, int  width, int height){
        this.imgBytes = val;
        this.width = width;
        this.height = height;
    }

    public static DocumentReaderGraphicField fromJson(String json){
        if(json != null && !json.isEmpty()){
            try{
                JSONObject jobject = new JSONObject(json);
                return DocumentReaderGraphicField.fromJson(jobject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static DocumentReaderGraphicField fromJson(JSONObject jobject){
        if(jobject != null){
            try {

                DocumentReaderGraphicField info = new DocumentReaderGraphicField();
                info.fieldType = jobject.optInt("FieldType");
                info.sourceType = jobject.optInt("SourceType");
                // optInt gives 0 when LightType is absent, which replaces the -1 default.
                info.light = jobject.optInt("LightType");
                // getJSONObject and getString throw when "image" is missing, so the whole field
                // becomes null through the catch below.
                JSONObject jimage = jobject.getJSONObject("image");
                byte[] data = Base64.decode(jimage.getString("image"), Base64.NO_WRAP | Base64.NO_PADDING);
                info.imgBytes = data;
                info.fieldRect = FieldRect.fromJson(jobject.optString("FieldRect"));
                return info;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

}
