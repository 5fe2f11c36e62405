/*
 * Opens a full-screen, tap-to-close preview of one remote image. The URL is checked and trimmed,
 * and a dark frame holding a fit-to-center image view is built in code. Glide loads the image into
 * that view, and the dialog is shown with a transparent window so only the frame's backdrop is
 * visible.
 */
package app.support.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fendeno.emilocker.retailer.R;

/**
 * Shared full-screen image preview dialog.
 */
public abstract class ImagePreviewDialog {

    public static void showFullScreenImage(Context ctx, String url) {
        if (ctx == null || url == null) return;
        String trimmed = url.trim();
        // A URL ending in "/" is rejected along with blank ones, so no dialog opens for it.
        if (trimmed.isEmpty() || trimmed.endsWith("/")) return;

        Dialog dlg = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Color.parseColor("#EE000000"));

        ImageView img = new ImageView(ctx);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        img.setLayoutParams(flp);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(true);
        root.addView(img);

        // Tapping anywhere, on the image or on its backdrop, closes the preview.
        root.setOnClickListener(v -> dlg.dismiss());
        img.setOnClickListener(v -> dlg.dismiss());

        // The same placeholder shows while loading and if loading fails, so the dialog never stays
        // empty.
        Glide.with(ctx).load(trimmed)
            .apply(new RequestOptions()
                .placeholder(R.drawable.ic_image_placeholder)
                .error(R.drawable.ic_image_placeholder))
            .into(img);

        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dlg.setContentView(root);
        dlg.show();
    }
}
