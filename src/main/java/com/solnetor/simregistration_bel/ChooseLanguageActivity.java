/*
 * Lets the user choose between German ("de") and English ("en"), saves the choice in
 * AppPreferences and then opens LoginActivity. On creation the stored code picks which row is
 * highlighted, and any value other than "en" falls back to German. Tapping a row saves the new
 * code and restarts the activity with its own intent, so the screen is rebuilt after the change.
 * The Next button is disabled on tap and enabled again in onResume, which keeps repeated taps from
 * opening LoginActivity more than once.
 */
package com.solnetor.simregistration_bel;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnetor.simregistration_bel.common.Logger;

public class ChooseLanguageActivity extends BaseActivity {

    Boolean mfirstTime=false;
    private boolean mFirstTime = false;
    private String TAG = ChooseLanguageActivity.class.getSimpleName();

    private String mSimCountryCode;
    private String mSimCountryIso;
    private String mDeviceId;
    private String mAutoLoginParams;

    private TextView mNextTv;
    private Spinner mSpinner;
    private String[] mLanguageCodeArray;
    private String mSimSerialNumber;
    private String mIcciId;
    /**
     * onCreate always calls one of the two selection helpers, so this holds "de" or "en" by the
     * time Next can be tapped.
     */
    private String selectedLang = null;
    private RelativeLayout mGermanLangLayout,mEnglishLangLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on. It takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent-status flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark_ststusbar));
        }
        setContentView(R.layout.activity_choose_language);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0f);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        mNextTv = (TextView) findViewById(R.id.next_tv);
        mEnglishLangLayout = (RelativeLayout) findViewById(R.id.english_layout);
        mGermanLangLayout = (RelativeLayout) findViewById(R.id.german_layout);

        // Any stored code other than "de" or "en", such as an empty one, takes the German branch.
        if(AppPreferences.instance().getLanguage().equals("de")){
            germanLanguageSelected();
        }else if(AppPreferences.instance().getLanguage().equals("en")){
            englishLanguageSelected();
        }else{
            germanLanguageSelected();
        }

        mGermanLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                germanLanguageSelected();
                // The preference is written before the restart, so the new instance reads the
                // chosen code in onCreate and highlights that row.
                loadUi();
            }
        });

        mEnglishLangLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                englishLanguageSelected();
                loadUi();
            }
        });

        mNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!TextUtils.isEmpty(selectedLang)) {
                    // Disabled first so a second tap cannot start LoginActivity again before this
                    // screen is covered. onResume enables it again when the user comes back.
                    mNextTv.setEnabled(false);
                    startLoginActivity();
                } else {
                    Logger.showAlert(ChooseLanguageActivity.this,"Alert","Please select the language");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNextTv.setEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen. Any other item goes to the superclass, and its result is
        // returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishDownActivity();
    }

    public void finishDownActivity() {
    }

    private void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finishDownActivity();
    }

    /**
     * Writes the code to AppPreferences and to selectedLang, then repaints both rows. The English
     * row gets the splash_bg fill, white text and the selected icon, while the German row gets the
     * bordered drawable, splash_bg text and the unselected icon. Only one row looks selected at a
     * time, and germanLanguageSelected mirrors this with the rows swapped.
     */
    private void englishLanguageSelected() {
        AppPreferences.instance().setLanguage("en");
        selectedLang = "en";
        mEnglishLangLayout.setBackgroundColor(getResources().getColor(R.color.splash_bg));
        ((TextView)findViewById(R.id.english_lang_tv)).setTextColor(getResources().getColor(android.R.color.white));
        ((ImageView)findViewById(R.id.english_lang_iv)).setImageResource(R.drawable.select_language);

        mGermanLangLayout.setBackground(getResources().getDrawable(R.drawable.blue_rect_border));
        ((TextView)findViewById(R.id.german_lang_tv)).setTextColor(getResources().getColor(R.color.splash_bg));
        ((ImageView)findViewById(R.id.german_lang_iv)).setImageResource(R.drawable.unselect_language);
    }

    private void germanLanguageSelected() {
        AppPreferences.instance().setLanguage("de");
        selectedLang = "de";
        mGermanLangLayout.setBackgroundColor(getResources().getColor(R.color.splash_bg));
        ((TextView)findViewById(R.id.german_lang_tv)).setTextColor(getResources().getColor(android.R.color.white));
        ((ImageView)findViewById(R.id.german_lang_iv)).setImageResource(R.drawable.select_language);

        mEnglishLangLayout.setBackground(getResources().getDrawable(R.drawable.blue_rect_border));
        ((TextView)findViewById(R.id.english_lang_tv)).setTextColor(getResources().getColor(R.color.splash_bg));
        ((ImageView)findViewById(R.id.english_lang_iv)).setImageResource(R.drawable.unselect_language);
    }

    /**
     * The activity finishes and then starts again from the same intent that launched it.
     * FLAG_ACTIVITY_NO_ANIMATION hides the transition, so the restart looks like an in-place
     * refresh.
     */
    private void loadUi() {
        Intent intent =getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }


}
