/*
 * Wires an activity's shared toolbar: sets the title text and gives the back and home buttons
 * their actions, skipping any of the three views the layout lacks. The two buttons navigate
 * differently, as noted below.
 */
package app.support.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.ui.activities.DashboardActivity;

/**
 * Shared toolbar setup — sets the title; back button goes to Dashboard, home button finishes the activity.
 */
public abstract class ToolbarHelper {
    public static void setupToolbar(Activity a, String title) {
        if (a == null) return;
        TextView tvTitle = (TextView) a.findViewById(R.id.tvTitle);
        if (tvTitle != null) tvTitle.setText(title);

        ImageView btnBack = (ImageView) a.findViewById(R.id.btnBack);
        ImageView btnHome = (ImageView) a.findViewById(R.id.btnHome);
        if (btnBack != null) btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(a, DashboardActivity.class);
                // Clearing the task leaves Dashboard as the only screen, unlike home, which just
                // finishes the current activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                a.startActivity(i);
            }
        });
        if (btnHome != null) btnHome.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                a.finish();
            }
        });
    }
}
