/*
 * Robolectric tests that drive PremiumDialog inside a real MpinActivity host. They find views in a
 * dialog's window by walking its view tree and click controls by their visible label. They then
 * check which actions ran, whether the dialog stayed open, the busy state and the static
 * mobile-number check. Each test builds its own host, so tests share nothing except Robolectric's
 * latest-dialog and latest-toast records.
 */
package com.fendeno.emilocker.coreui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.ui.activities.MpinActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumDialogTest {

	/**
	 * Depth-first walk that adds v and then each matching descendant to out, parents before
	 * children, and returns that same list. A Button is a TextView, so a TextView search also
	 * returns buttons.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, out);
		return out;
	}

	/** Clicks the nearest clickable view that holds the given text. */
	private static void click(Dialog d, String text) {
		// Takes the first TextView in tree order whose text matches the label exactly, including
		// buttons and plain labels.
		for (TextView tv : find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			if (!text.contentEquals(tv.getText()))
				continue;
			View v = tv;
			// A choice row takes its click on the row, not on its label, so this climbs to the
			// nearest ancestor that has a click listener. The label must therefore sit under some
			// clickable view.
			while (!v.hasOnClickListeners())
				v = (View) v.getParent();
			v.performClick();
			// Runs the main-looper work the click posted, so a dismissal or toast has happened
			// before the caller asserts.
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		// Reached only when no TextView in the window shows exactly this text.
		throw new AssertionError("no view with text " + text);
	}

	private static MpinActivity host() {
		// setup() takes the activity through creation to resumed, so its views exist and clicks
		// work.
		return Robolectric.buildActivity(MpinActivity.class).setup().get();
	}

	@Test
	public void mpinResetKeepsDialogOpenOnShortPinAndCancelCloses() {
		MpinActivity a = host();
		a.findViewById(R.id.tv_reset).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		List<EditText> inputs = find(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
		// The reset dialog has exactly two fields. The second gets "123", three digits against the
		// four the toast demands, so Reset must be refused.
		assertEquals(2, inputs.size());
		inputs.get(0).setText("secret");
		inputs.get(1).setText("123");

		click(d, "Reset");
		assertEquals("MPIN must be 4 digits", ShadowToast.getTextOfLatestToast());
		// A refused primary press shows the toast but leaves the dialog open.
		assertTrue("primary leaves closing to its caller", d.isShowing());

		click(d, "Cancel");
		assertFalse(d.isShowing());
	}

	@Test
	public void choiceAndBlockButtonRunTheirActionsAndSecondaryWithoutActionCloses() {
		MpinActivity a = host();
		// An array lets the lambdas count runs while the variable stays effectively final: index 0
		// is the choice row and index 1 is the block button.
		int[] ran = new int[2];
		PremiumDialog p = new PremiumDialog(a).title("Pick");
		p.choice("Restrict apps", "sub line", () -> ran[0]++);
		Button block = p.blockButton("Pay online");
		// blockButton hands back the Button itself, so the test wires its own listener.
		block.setOnClickListener(v -> ran[1]++);
		// A secondary with a null action must still dismiss, which the Close click at the end
		// proves.
		p.secondary("Close", null).show();
		Dialog d = p.raw();

		click(d, "Restrict apps");
		click(d, "Pay online");
		assertEquals(1, ran[0]);
		assertEquals(1, ran[1]);
		// Neither the choice row nor the block button dismissed the dialog.
		assertTrue(d.isShowing());

		click(d, "Close");
		assertFalse(d.isShowing());
	}

	@Test
	public void setBusyDisablesEveryButtonAndShowsProgressUntilCleared() {
		MpinActivity a = host();
		PremiumDialog p = new PremiumDialog(a);
		Button block = p.blockButton("Verify payment");
		p.primary("Save", () -> { }).secondary("Cancel", null).show();
		View root = p.raw().getWindow().getDecorView();
		ProgressBar progress = find(root, ProgressBar.class, new ArrayList<>()).get(0);
		List<Button> buttons = find(root, Button.class, new ArrayList<>());
		// Three buttons: the block button plus primary and secondary.
		assertEquals(3, buttons.size());
		assertNotNull(block);

		p.setBusy(true);
		// The message names the button that stayed enabled.
		for (Button b : buttons)
			assertFalse(b.getText() + " stays enabled", b.isEnabled());
		assertEquals(View.VISIBLE, progress.getVisibility());

		p.setBusy(false);
		for (Button b : buttons)
			assertTrue(b.isEnabled());
		// Clearing busy hides the progress bar with GONE, not INVISIBLE.
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void isValidMobileNeedsTenDigitsStartingSixToNine() {
		// Ten digits starting with 9 or 6 pass. A leading 5, nine digits, eleven digits, a
		// country-code prefix and null all fail, and null gives false rather than an exception.
		assertTrue(PremiumDialog.isValidMobile("9876543210"));
		assertTrue(PremiumDialog.isValidMobile("6000000000"));
		assertFalse(PremiumDialog.isValidMobile("5876543210"));
		assertFalse(PremiumDialog.isValidMobile("987654321"));
		assertFalse(PremiumDialog.isValidMobile("98765432101"));
		assertFalse(PremiumDialog.isValidMobile("+919876543210"));
		assertFalse(PremiumDialog.isValidMobile(null));
	}
}
