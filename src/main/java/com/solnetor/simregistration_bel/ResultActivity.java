package com.solnetor.simregistration_bel;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Shown after a successful submission: tells the user the registration was received.
 */
public class ResultActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_layout);
    }
}
