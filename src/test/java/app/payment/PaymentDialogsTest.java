/*
 * Shows the UPI QR dialog on a bare activity, finds the QR bitmap in its view tree, and checks the
 * bitmap against a fresh ZXing encoding of the same link at the bitmap's size.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentDialogsTest {
    /**
     * Depth-first search for the first ImageView whose drawable is a BitmapDrawable, which skips
     * icons drawn with other drawable types; returns null if there is none.
     */
    private static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void upiDialogShowsTheQrOfTheLink() throws Exception {
        Activity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String upi = "upi://pay?pa=shop@upi&am=499.00&tn=SUB-1";
        PaymentDialogs.showUpiQrDialog(act, 0xFF1E3A8A, "Gold plan", upi, null);

        Dialog dlg = ShadowDialog.getLatestDialog();
        ImageView qr = findImage(dlg.getWindow().getDecorView());
        assertNotNull("QR image shown", qr);
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Encoding the same link at the bitmap's own width and height gives the module grid the
        // dialog should have drawn.
        BitMatrix matrix = new MultiFormatWriter().encode(upi, BarcodeFormat.QR_CODE, bmp.getWidth(), bmp.getHeight());
        // Every seventh pixel in each direction is sampled: set modules must be opaque black and
        // all others opaque white.
        for (int x = 0; x < bmp.getWidth(); x += 7) {
            for (int y = 0; y < bmp.getHeight(); y += 7) {
                assertEquals(matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF, bmp.getPixel(x, y));
            }
        }
    }
}
