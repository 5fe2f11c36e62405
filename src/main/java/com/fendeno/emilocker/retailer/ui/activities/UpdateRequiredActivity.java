package com.fendeno.emilocker.retailer.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendeno.emilocker.retailer.R;

import app.prefs.PrefStore;
import app.support.ui.UpdateChecker;

/**
 * Shown on a forced update (UpdateChecker starts it with a cleared task). It shows the stored
 * update message and an Update button that opens the download link. Back leaves the app: there
 * is no way past this screen.
 */
public class UpdateRequiredActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_required);

        String message = PrefStore.readString(PrefStore.getPrefs(this), PrefStore.updateMessageKey);
        // The same default text as UpdateChecker's optional update dialog.
        if (message == null || message.trim().isEmpty()) {
            message = "A new version is available. Update for the latest features and fixes.";
        }
        TextView messageView = findViewById(R.id.update_message);
        messageView.setText(message);
        findViewById(R.id.btn_update).setOnClickListener(this::onUpdateClick);
    }

    private void onUpdateClick(View v) {
        UpdateChecker.openDownloadLink(this);
    }

    @Override
    public void onBackPressed() {
        // Closes every screen of the app instead of returning to one behind this.
        finishAffinity();
    }
}
