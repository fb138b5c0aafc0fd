/*
 * Wraps one SharedPreferences file behind a lazily created shared instance, giving typed getters
 * and setters for stored SIM info, a camera id, the language code and a language-chosen flag, plus
 * free string keys. Every setter writes through the single cached editor and calls commit, which
 * writes synchronously, so the value is stored when the call returns.
 */
package com.solnetor.simregistration_bel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class AppPreferences {

    private static final String SIM_INFO = "sim_info";


    /**
     * Created on the first call to instance(); the method is synchronized so concurrent first
     * calls build only one.
     */
    private static AppPreferences instance;

    String APP_LANGUAGE = "language";
    String APP_LANGUAGE_SELECTED = "languageselected";

    String LANGUAGESELECTED ="langselected";

    private int PRIVATE_MODE = 0;

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public static final synchronized AppPreferences instance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public AppPreferences() {
        // The application instance must already exist here, since its context opens the
        // preferences file.
        mContext = AppController.getInstance();

        mSharedPreferences = mContext.getSharedPreferences("VectoneLiveMrz", PRIVATE_MODE);
        mEditor = mSharedPreferences.edit();
    }

    public void clearAppPreferences()
    {
        // Removes every key in the file, including the language, so getLanguage afterwards returns
        // the device default.
        mEditor.clear();
        mEditor.commit();
    }



    public String getSimInfo()
    {
        // Yields an empty string when nothing was saved, which callers cannot tell apart from a
        // saved empty value.
        return mSharedPreferences.getString(SIM_INFO, "");
    }

    public void saveSimInfo(String simInfo)
    {
        mEditor.putString(SIM_INFO, simInfo);
        mEditor.commit();
    }




    public int getCameraID() {
        // Returns -1 when no camera id is stored.
        return mSharedPreferences.getInt("cameraId", -1);
    }


    public String getLanguage(){

        // Falls back to the device locale's language, e.g. "fr" on a device set to French, when no
        // code was saved.
        return mSharedPreferences.getString(APP_LANGUAGE, Locale.getDefault().getLanguage());
        //current language aphalnumeric ex = en, fr...

    }


    public void setLanguage(String value) {
        mEditor.putString(APP_LANGUAGE, value);
        mEditor.commit();

        //save current laguage aplahnumeric

    }


    public void setSelectedLanguage(int values) {
        mEditor.putInt(LANGUAGESELECTED, values);
        mEditor.commit();

    }


    public boolean getIsLanguageSelected(){
        return mSharedPreferences.getBoolean(APP_LANGUAGE_SELECTED, false);
    }

    public void setLanguageIsselected(boolean value) {
        mEditor.putBoolean(APP_LANGUAGE_SELECTED, value);
        mEditor.commit();
    }


    public void saveStringValue(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();

    }

    public String getStringValue(String key) {
        return mSharedPreferences.getString(key, "");
    }


}
