/*
 * Base for activities that applies the stored language to each one right after super.onCreate,
 * before subclasses go on with their own setup.
 */
package com.solnetor.simregistration_bel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solnetor.simregistration_bel.common.LocaleHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLocaleChanges();
    }

    /**
     * If setting the saved locale throws, the error is printed and LocaleHelper.onCreate(this) is
     * used instead, so onCreate never fails here.
     */
    public void applyLocaleChanges() {
        try {
            LocaleHelper.setLocale(this, AppPreferences.instance().getLanguage());
            Log.d("apprep ", "language selected " +AppPreferences.instance().getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            LocaleHelper.onCreate(this);
            Log.d("apprep ", "language selected catch" +AppPreferences.instance().getLanguage());
        }
    }
}
