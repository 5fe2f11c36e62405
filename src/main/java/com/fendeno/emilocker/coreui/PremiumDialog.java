/*
 * Builds the whole dialog in code at construction: a scrolling card holding header texts, a
 * vertical body and a horizontal action row, each hidden until a builder call fills it. Chained
 * calls add to the body in call order and create the two action buttons on first use. Every button
 * and choice row is recorded in clickables, so setBusy can disable them together. Nothing appears
 * until show, and closing is left to dismiss or to a secondary button with no action.
 */
package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one dialog builder, built in code: icon, title and subtitle on top, then the body
 * (inputs, views, choices, block buttons) and the secondary + primary buttons at the bottom.
 * No button closes the dialog by itself except a secondary without an action.
 */
public class PremiumDialog {
	private static final int TEXT = 0xFF111827, MUTED = 0xFF6B7280, LINE = 0xFFE5E7EB, ACCENT = 0xFF2563EB;

	private final Activity activity;
	private final Dialog dialog;
	private final float dp;
	private final TextView iconView, titleView, subtitleView;
	private final LinearLayout body, actions;
	private final ProgressBar progress;
	/**
	 * Holds every view built by button or choice; setBusy walks this list. Inputs and views passed
	 * to addView are not in it, so they stay usable while busy.
	 */
	private final List<View> clickables = new ArrayList<>();
	/**
	 * Null until the first primary or secondary call, which creates the button once; later calls
	 * only change its label and action.
	 */
	private Button primaryButton, secondaryButton;

	public PremiumDialog(Activity activity) {
		this.activity = activity;
		this.dp = activity.getResources().getDisplayMetrics().density;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout card = new LinearLayout(activity);
		card.setOrientation(LinearLayout.VERTICAL);
		int p = px(20);
		card.setPadding(p, p, p, p);
		card.setBackground(rounded(Color.WHITE));

		iconView = text(28, TEXT, false);
		iconView.setGravity(Gravity.CENTER);
		titleView = text(19, TEXT, true);
		titleView.setGravity(Gravity.CENTER);
		subtitleView = text(14, MUTED, false);
		subtitleView.setGravity(Gravity.CENTER);
		subtitleView.setPadding(0, px(6), 0, 0);
		card.addView(iconView);
		card.addView(titleView);
		card.addView(subtitleView);

		body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(0, px(8), 0, 0);
		card.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		actions = new LinearLayout(activity);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		actions.setPadding(0, px(16), 0, 0);
		progress = new ProgressBar(activity);
		progress.setVisibility(View.GONE);
		// The progress sign stays child 0 of the action row, which fixes where the buttons are
		// inserted.
		actions.addView(progress, new LinearLayout.LayoutParams(px(28), px(28)));
		actions.setVisibility(View.GONE);
		card.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Header views start hidden, so an unset icon, title or subtitle takes no space.
		iconView.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		subtitleView.setVisibility(View.GONE);

		// The scroll view lets a tall body scroll, and its 16dp padding keeps the full-width card
		// off the screen edges.
		ScrollView scroll = new ScrollView(activity);
		scroll.setPadding(px(16), px(16), px(16), px(16));
		scroll.addView(card);
		dialog.setContentView(scroll);
		Window w = dialog.getWindow();
		if (w != null) {
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	public PremiumDialog icon(String emoji) {
		iconView.setText(emoji);
		iconView.setVisibility(View.VISIBLE);
		return this;
	}

	public PremiumDialog title(String title) {
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		return this;
	}

	public PremiumDialog subtitle(String subtitle) {
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(View.VISIBLE);
		return this;
	}

	/** The main button; runs the action and leaves closing to it. */
	public PremiumDialog primary(String label, Runnable action) {
		if (primaryButton == null) {
			// The brand colour is read once, when the button is made; ACCENT is used when no brand
			// colour is cached.
			primaryButton = button(Brand.color(activity, ACCENT), Color.WHITE);
			actions.addView(primaryButton, weighted());
		}
		primaryButton.setText(label);
		primaryButton.setOnClickListener(v -> {
			if (action != null)
				action.run();
		});
		actions.setVisibility(View.VISIBLE);
		return this;
	}

	/** The second button; a null action just closes the dialog. */
	public PremiumDialog secondary(String label, Runnable action) {
		if (secondaryButton == null) {
			secondaryButton = button(LINE, TEXT);
			// Secondary sits left of primary, whichever was added first.
			actions.addView(secondaryButton, 1, weighted());
		}
		secondaryButton.setText(label);
		secondaryButton.setOnClickListener(v -> {
			if (action == null)
				dismiss();
			else
				action.run();
		});
		actions.setVisibility(View.VISIBLE);
		return this;
	}

	/** A row in the list of options, with an optional second line. */
	public PremiumDialog choice(String label, String sub, Runnable action) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(px(14), px(12), px(14), px(12));
		row.setBackground(rounded(0xFFF3F4F6));
		TextView l = text(15, TEXT, true);
		l.setText(label);
		row.addView(l);
		if (sub != null && !sub.isEmpty()) {
			TextView s = text(13, MUTED, false);
			s.setText(sub);
			row.addView(s);
		}
		row.setClickable(true);
		// Rows stack in the body in the order the calls are made.
		row.setOnClickListener(v -> action.run());
		clickables.add(row);
		body.addView(row, spaced());
		return this;
	}

	/**
	 * Returns the field itself so the caller can read its text later; single-line keeps Enter from
	 * adding a new line.
	 */
	public EditText addInput(String hint, int inputType) {
		EditText et = new EditText(activity);
		et.setHint(hint);
		et.setInputType(inputType);
		et.setSingleLine(true);
		body.addView(et, spaced());
		return et;
	}

	public EditText addPhoneInput(String hint) {
		return addInput(hint, InputType.TYPE_CLASS_PHONE);
	}

	public PremiumDialog addView(View view) {
		body.addView(view, spaced());
		return this;
	}

	/** A full-width button in the body; the caller wires its click. */
	public Button blockButton(String label) {
		Button b = button(Brand.color(activity, ACCENT), Color.WHITE);
		b.setText(label);
		body.addView(b, spaced());
		return b;
	}

	/** While busy every button is disabled and a progress sign shows. */
	public void setBusy(boolean busy) {
		progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		if (busy)
			actions.setVisibility(View.VISIBLE);
		for (View v : clickables) {
			v.setEnabled(!busy);
			// Disabled views fade to half opacity and return to full when busy ends.
			v.setAlpha(busy ? 0.5f : 1f);
		}
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		try {
			// The isShowing check and the catch make repeat calls, and calls after the window is
			// gone, do nothing.
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (Throwable ignore) {
		}
	}

	public Dialog raw() {
		return dialog;
	}

	/** 10 digits starting 6-9. */
	public static boolean isValidMobile(String mobile) {
		// matches needs the whole string to fit: 9876543210 passes, 5876543210 fails on its first
		// digit, and +919876543210 fails on length.
		return mobile != null && mobile.matches("[6-9]\\d{9}");
	}

	private int px(float v) {
		// At density 2.5, px(20) gives 50.
		return Math.round(v * dp);
	}

	private GradientDrawable rounded(int color) {
		GradientDrawable g = new GradientDrawable();
		g.setColor(color);
		g.setCornerRadius(14f * dp);
		return g;
	}

	private TextView text(float sp, int color, boolean bold) {
		TextView t = new TextView(activity);
		t.setTextSize(sp);
		t.setTextColor(color);
		if (bold)
			t.setTypeface(Typeface.DEFAULT_BOLD);
		return t;
	}

	private Button button(int bg, int fg) {
		Button b = new Button(activity);
		b.setAllCaps(false);
		b.setTextColor(fg);
		b.setBackground(rounded(bg));
		clickables.add(b);
		return b;
	}

	private LinearLayout.LayoutParams weighted() {
		// Zero width with weight 1 splits the row equally between primary and secondary, while the
		// progress sign keeps its fixed 28dp.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		lp.setMargins(px(4), 0, px(4), 0);
		return lp;
	}

	private LinearLayout.LayoutParams spaced() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The 8dp top margin separates each body item from the one before it.
		lp.topMargin = px(8);
		return lp;
	}
}
