/*
 * Shows the About screen with a toolbar and, when Brand.name returns a non-blank name (given
 * "SampleVendor" as its second argument), fills the creator label with "Made by" and that name.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.retailer.R;

import app.support.ui.ActivityHelper;
import app.support.ui.ToolbarHelper;

public class AppInformationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_information);
        ActivityHelper.applyWindowInsets(this);

        ToolbarHelper.setupToolbar(this, getResources().getString(R.string.About));

        String creatorName = Brand.name(this, "SampleVendor");
        if (creatorName != null && !creatorName.trim().isEmpty()) {
            TextView creatorText = findViewById(R.id.creator_name);
            if (creatorText != null) {
                creatorText.setText("Made by " + creatorName);
            }
        }
    }
}
