package app.payment;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;

/**
 * View helpers for dialog buttons.
 *
 * animateView starts the shared button animation resource (2130772008) on a
 * view. clickButtonWithText walks a dialog's view tree, finds the visible
 * button whose text matches and starts that animation on it.
 */
public abstract class ViewHelper {
    public static void cancelAnimation(final View view) {
        if (view != null) {
            try {
                view.clearAnimation();
            } catch (Throwable ignored) {
            }
        }
    }

    public static void animateView(final View view) {
        if (view == null) return;
        try {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), 2130772008));
        } catch (Throwable ignored) {
        }
    }

    public static void clickButtonWithText(final Dialog dialog, final String text) {
        if (dialog == null || text == null || dialog.getWindow() == null) {
            return;
        }
        try {
            final Button button = findButtonByText(dialog.getWindow().getDecorView(), text);
            if (button != null) {
                animateView(button);
            }
        } catch (Throwable ignored) {
        }
    }

    // Depth-first search for a visible Button with exactly this text.
    private static Button findButtonByText(final View view, final String text) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            final Button button = (Button) view;
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                final Button buttonByText = findButtonByText(viewGroup.getChildAt(i), text);
                if (buttonByText != null) {
                    return buttonByText;
                }
            }
        }
        return null;
    }
}
