/*
 * Shared screen helpers for activities built from a common header, content root, bottom navigation
 * bar and shimmer placeholder. applyWindowInsets draws the window edge to edge and installs inset
 * listeners that pad the header or content, while applyNavigationTheme handles the bar's own
 * inset, click routing, item colors and avatar. The two coordinate through whether a bottom_nav
 * view exists: when it does, content skips bottom padding because the bar pads itself. Public
 * entry points look views up by id, tolerate their absence and mostly swallow any Throwable, so a
 * missing view leaves the screen unchanged instead of crashing.
 */
package app.support.ui;

import com.bumptech.glide.request.RequestOptions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.ui.activities.AccountActivity;
import com.fendeno.emilocker.retailer.ui.activities.AllUsersActivity;
import com.fendeno.emilocker.retailer.ui.activities.DashboardActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.prefs.PrefStore;

public abstract class ActivityHelper {
    /**
     * Resolves the theme's action bar size to pixels; if the theme lacks it, falls back to 56 dp
     * scaled by density, e.g. density 2.75 gives round(154.0) = 154 px.
     */
    public static int getActionBarHeight(Activity activity) {
        TypedValue typedValue = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return Math.round(56 * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the user's profile image in the bottom navigation avatar.
     * Falls back to the name's initials when no image is available.
     */
    public static void showUserAvatar(Activity activity) {
        try {
            TextView fallback = activity.findViewById(R.id.tv_nav_avatar_initial);
            CircleImageView avatar = activity.findViewById(R.id.iv_nav_avatar);
            // The initials view is required, but a missing image view only forces the initials
            // branch below.
            if (fallback == null) return;

            SharedPreferences prefs = PrefStore.getPrefs(activity);
            fallback.setText(initialsOf(PrefStore.readString(prefs, PrefStore.userNameKey)));

            String pic = PrefStore.readString(prefs, PrefStore.profileImageKey);
            if (avatar == null || pic == null || pic.trim().isEmpty()) {
                if (avatar != null) avatar.setVisibility(View.GONE);
                fallback.setVisibility(View.VISIBLE);
                return;
            }
            // A stored value not starting with http is treated as a relative path and appended to
            // a fixed base address; otherwise it is loaded as given.
            String url = pic.startsWith("http") ? pic : "https://portal.example/" + pic;
            avatar.setVisibility(View.VISIBLE);
            fallback.setVisibility(View.GONE);
            // Glide loads asynchronously, tied to the activity's lifecycle, and crops the result
            // to a circle.
            Glide.with(activity).load(url)
                    .apply(new RequestOptions().circleCrop())
                    .into(avatar);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts a display name into a 1–2 letter avatar initial.
     */
    public static String initialsOf(String name) {
        // Null or blank names yield "R"; otherwise the first letters of the first and last
        // whitespace-separated words are joined and upper-cased: "  ada  lovelace " becomes "AL",
        // "ada" becomes "A", and middle words are ignored, so "a b c" becomes "AC".
        if (name == null) return "R";
        String t = name.trim();
        if (t.isEmpty()) return "R";
        String[] parts = t.split("\\s+");
        String first = parts[0].substring(0, 1);
        String last = parts.length > 1 && !parts[parts.length - 1].isEmpty()
                ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + last).toUpperCase();
    }

    /**
     * Draws the content edge-to-edge and pads the header or the content
     * so it doesn't sit under the system bars.
     */
    public static void applyWindowInsets(Activity activity) {
        try {
            Window window = activity.getWindow();
            // With decor fitting off the app draws under the status and navigation bars, so the
            // listeners installed below must keep content clear of them.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // From Android 10 the system may add a contrast scrim behind the bars; disabling it
            // lets the primary-colored window background show through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.primary)));

            View header = activity.findViewById(R.id.dashboard_header);
            if (header != null) {
                // The header height is rebuilt from this base on every insets pass, so the base is
                // captured once here rather than read back from a view the listener has already
                // enlarged, which would make the height grow on each pass.
                int baseHeight = getActionBarHeight(activity);
                ViewCompat.setOnApplyWindowInsetsListener(header, (v, insets) -> applyTopInset(baseHeight, v, insets));
                // Requesting a dispatch makes the listener run even if insets were delivered
                // before it was attached.
                ViewCompat.requestApplyInsets(header);

                View rootContent = activity.findViewById(android.R.id.content);
                // Content gets bottom padding only when there is no bottom bar; with a bar,
                // applyNavigationTheme pads the bar instead, and padding both would double the
                // gap.
                if (rootContent != null && activity.findViewById(R.id.bottom_nav) == null) {
                    ViewCompat.setOnApplyWindowInsetsListener(rootContent, (v, insets) -> applyBottomInset(v, insets));
                    ViewCompat.requestApplyInsets(rootContent);
                }
                return;
            }

            View contentParent = activity.findViewById(android.R.id.content);
            if (contentParent == null) return;
            // Screens without a header pad the content root on every side for the bars and cutout.
            ViewCompat.setOnApplyWindowInsetsListener(contentParent, (v, insets) -> applyBottomInsetUnlessNav(activity, v, insets));
            ViewCompat.requestApplyInsets(contentParent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Grows the header by the top inset and pads it down by the same amount, so the visible band
     * keeps the base height: base 154 px with a 63 px status bar gives a 217 px header with 63 px
     * top padding; bottom padding is zeroed.
     */
    private static WindowInsetsCompat applyTopInset(
            int baseHeight, View v, WindowInsetsCompat insets) {
        Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = baseHeight + sb.top;
        v.setLayoutParams(lp);
        v.setPadding(sb.left, sb.top, sb.right, 0);
        return insets;
    }

    private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), sb.bottom);
        return insets;
    }

    private static WindowInsetsCompat applyBottomInsetUnlessNav(
            Activity activity, View v, WindowInsetsCompat insets) {
        Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // bottom_nav is looked up on each insets pass, so a bar present at dispatch time
        // suppresses the bottom padding.
        int bottom = activity.findViewById(R.id.bottom_nav) != null ? 0 : sb.bottom;
        v.setPadding(sb.left, sb.top, sb.right, bottom);
        return insets;
    }

    /**
     * Returns to the dashboard, reusing the existing instance, and
     * finishes this activity.
     */
    public static void openDashboard(Activity activity) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    /**
     * Configures the shared bottom bar for any screen that includes it:
     * bottom inset, item clicks and the active item's colors.
     */
    public static void applyNavigationTheme(Activity activity, int activeItemId) {
        try {
            View nav = activity.findViewById(R.id.bottom_nav);
            if (nav == null) return;
            // The bar's original top padding is captured before the listener is attached, so every
            // insets pass reapplies that same value.
            int basePaddingTop = nav.getPaddingTop();
            ViewCompat.setOnApplyWindowInsetsListener(nav, (v, insets) -> applyTopPadding(nav, basePaddingTop, v, insets));
            ViewCompat.requestApplyInsets(nav);
            // Enroll gets a click handler but no tint; the account item is tinted through its
            // label only, while its icon slot holds the avatar shown below.
            bindNavClick(activity, R.id.nav_home, activeItemId);
            bindNavClick(activity, R.id.nav_all_users, activeItemId);
            bindNavClick(activity, R.id.nav_enroll, activeItemId);
            bindNavClick(activity, R.id.nav_account, activeItemId);
            int active = ContextCompat.getColor(activity, R.color.primary);
            int inactive = ContextCompat.getColor(activity, R.color.text_secondary);
            tintNavItem(activity, R.id.iv_nav_home, R.id.tv_nav_home,
                    activeItemId == R.id.nav_home ? active : inactive);
            tintNavItem(activity, R.id.iv_nav_all_users, R.id.tv_nav_all_users,
                    activeItemId == R.id.nav_all_users ? active : inactive);
            TextView accountLabel = activity.findViewById(R.id.tv_nav_account);
            if (accountLabel != null) {
                accountLabel.setTextColor(activeItemId == R.id.nav_account ? active : inactive);
            }
            showUserAvatar(activity);
        } catch (Throwable ignored) {
        }
    }

    private static WindowInsetsCompat applyTopPadding(
            View v, int base, View view, WindowInsetsCompat insets) {
        // Uses system bars only, not the cutout: bottom padding equals the navigation bar inset,
        // left and right are forced to 0 and top to the captured base.
        Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(0, base, 0, sb.bottom);
        return insets;
    }

    /**
     * Makes a bottom bar item open its destination when clicked.
     */
    private static void bindNavClick(Activity activity, int id, int activeId) {
        View item = activity.findViewById(id);
        if (item == null) return;
        item.setOnClickListener(v -> navigate(id, activeId, activity, v));
    }

    private static void tintNavItem(Activity activity,
                                    int iconId,
                                    int labelId,
                                    int color) {
        ImageView icon = activity.findViewById(iconId);
        if (icon != null) icon.setColorFilter(color);

        TextView label = activity.findViewById(labelId);
        if (label != null) label.setTextColor(color);
    }

    private static void navigate(int destinationId,
                                 int activeId,
                                 Activity activity,
                                 View origin) {
        // Tapping the current screen's item does nothing, and an unmapped id also returns without
        // navigating.
        if (destinationId == activeId) return;

        // Create the target intent for the navigation.
        Intent intent;
        if (destinationId == R.id.nav_home) {
            intent = new Intent(activity, DashboardActivity.class);
        } else if (destinationId == R.id.nav_all_users) {
            intent = new Intent(activity, AllUsersActivity.class);
        } else if (destinationId == R.id.nav_enroll) {
            // Enroll has no screen of its own: it opens the dashboard carrying an open_enroll
            // extra set to true.
            intent = new Intent(activity, DashboardActivity.class);
            intent.putExtra("open_enroll", true);
        } else if (destinationId == R.id.nav_account) {
            intent = new Intent(activity, AccountActivity.class);
        } else {
            return;
        }

        // Reuse the screen if it is on top and prevent animations.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Unlike openDashboard, the current activity is not finished, so it stays on the back
        // stack beneath the destination.
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Shows and animates the shimmer and hides the content while loading, and the reverse
     * afterwards; a shimmer_view that is not a ShimmerFrameLayout is ignored, and contentId 0
     * toggles only the shimmer.
     */
    public static void setShimmerLoading(Activity activity, boolean loading, int contentId) {
        try {
            View v = activity.findViewById(R.id.shimmer_view);
            if (v instanceof ShimmerFrameLayout) {
                ShimmerFrameLayout shimmer = (ShimmerFrameLayout) v;
                if (loading) {
                    shimmer.setVisibility(View.VISIBLE);
                    shimmer.startShimmer();
                } else {
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
            }
            if (contentId != 0) {
                View content = activity.findViewById(contentId);
                if (content != null) {
                    content.setVisibility(loading ? View.GONE : View.VISIBLE);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
