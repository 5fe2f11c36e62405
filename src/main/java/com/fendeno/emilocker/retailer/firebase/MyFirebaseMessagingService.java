/*
 * Handles Firebase Cloud Messaging pushes for the retailer app. onMessageReceived merges the data
 * payload with the notification payload. A "lockshot" push while the app is in the foreground
 * becomes a dialog, built in code over the current activity. Any other push becomes a system
 * notification whose tap target is chosen from the action, customer id and link, with an optional
 * downloaded picture. Each received message ends with one "OPEN_NEW_ACTIVITY" broadcast, and
 * onNewToken stores the refreshed token in PrefStore.
 */
package com.fendeno.emilocker.retailer.firebase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.RetailerApp;
import com.fendeno.emilocker.retailer.ui.activities.NotificationActivity;
import com.fendeno.emilocker.retailer.ui.activities.UserDetailsActivity;

import app.prefs.PrefStore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Firebase calls onMessageReceived off the main thread, which is why dialog work is posted with
 * runOnUiThread while the image download runs in place.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Must run on the activity's UI thread. Any Throwable raised while building or showing the
     * dialog is swallowed, so a failure simply shows nothing. The card's content depends on body,
     * imageUrl and id.
     */
    private void showLockDialog(Activity activity, String title, String body,
                                String imageUrl, String id, String imei) {
        try {
            // Every size below is given in dp and multiplied by density, then truncated to int.
            // For example, at density 2.75 a 22dp padding becomes (int) 60.5 = 60 px.
            float dp = activity.getResources().getDisplayMetrics().density;
            int screenW = activity.getResources().getDisplayMetrics().widthPixels;

            int primary;
            try {
                // If the color resource lookup throws, the hard-coded blue keeps the button
                // colored.
                primary = androidx.core.content.ContextCompat.getColor(activity, R.color.dull_blue);
            } catch (Throwable t) {
                primary = android.graphics.Color.parseColor("#2563EB");
            }
            final int accent = primary;

            // Declared final because the button click lambdas capture it to dismiss it.
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

            // ── Root container (card) ─────────────────────────────────────────────
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding((int) (22 * dp), (int) (22 * dp),
                    (int) (22 * dp), (int) (18 * dp));
            android.graphics.drawable.GradientDrawable cardBg =
                    new android.graphics.drawable.GradientDrawable();
            cardBg.setColor(android.graphics.Color.WHITE);
            cardBg.setCornerRadius(26 * dp);
            root.setBackground(cardBg);

            // ── "LOCKED" badge ──────────────────────────────────────────────────
            TextView badge = new TextView(activity);
            badge.setText("✓  LOCKED");
            badge.setTextSize(11f);
            badge.setTypeface(null, android.graphics.Typeface.BOLD);
            badge.setLetterSpacing(0.08f);
            badge.setTextColor(android.graphics.Color.parseColor("#047857")); // deep emerald
            badge.setPadding((int) (12 * dp), (int) (6 * dp),
                    (int) (12 * dp), (int) (6 * dp));
            android.graphics.drawable.GradientDrawable badgeBg =
                    new android.graphics.drawable.GradientDrawable();
            badgeBg.setColor(android.graphics.Color.parseColor("#D1FAE5")); // soft green
            // A radius far above half the badge height rounds both ends fully, giving a pill
            // shape.
            badgeBg.setCornerRadius(100 * dp);
            badge.setBackground(badgeBg);
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(badge, badgeLp);

            // ── Title ───────────────────────────────────────────────────────────────
            TextView tTitle = new TextView(activity);
            tTitle.setText("Device Locked");
            tTitle.setTextSize(22f);
            tTitle.setTextColor(android.graphics.Color.parseColor("#0F172A")); // near-black
            tTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLp.topMargin = (int) (14 * dp);
            root.addView(tTitle, titleLp);

            // ── Subtitle / body (only if provided) ──────────────────────────────────
            if (body != null && !body.isEmpty()) {
                TextView tBody = new TextView(activity);
                tBody.setText(body);
                tBody.setTextSize(14f);
                tBody.setTextColor(android.graphics.Color.parseColor("#64748B")); // slate
                LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bodyLp.topMargin = (int) (3 * dp);
                root.addView(tBody, bodyLp);
            }

            // Image block (dark inset with rounded corners)
            FrameLayout imgWrap = new FrameLayout(activity);

            android.graphics.drawable.GradientDrawable imgBg =
                    new android.graphics.drawable.GradientDrawable();
            imgBg.setColor(android.graphics.Color.parseColor("#0F172A"));
            imgBg.setCornerRadius(18 * dp);

            imgWrap.setBackground(imgBg);
            // Clips the ImageView to the rounded background outline, so corners stay rounded while
            // the image loads.
            imgWrap.setClipToOutline(true);

            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (330 * dp)
            );
            imgLp.topMargin = (int) (16 * dp);
            imgWrap.setLayoutParams(imgLp);

            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

            FrameLayout.LayoutParams ivLp =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );

            iv.setLayoutParams(ivLp);
            imgWrap.addView(iv);

            root.addView(imgWrap);

            // Glide loads asynchronously into iv and is tied to this activity. A failure to start
            // the request is caught so the rest of the dialog is still built.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                try {
                    Glide.with(activity)
                            .load(imageUrl)
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners((int) (14 * dp))))
                            .into(iv);
                } catch (Throwable ignored) {
                }
            }



            // ── "View Device" button ─────────────────────────────────────────────
            if (id != null && !id.trim().isEmpty()) {
                androidx.appcompat.widget.AppCompatButton btn = new androidx.appcompat.widget.AppCompatButton(activity);
                btn.setText("View Device");
                btn.setAllCaps(false);
                btn.setTextSize(16f);
                btn.setTypeface(null, android.graphics.Typeface.BOLD);
                btn.setTextColor(android.graphics.Color.WHITE);
                android.graphics.drawable.GradientDrawable btnBg =
                        new android.graphics.drawable.GradientDrawable();
                btnBg.setColor(accent);
                btnBg.setCornerRadius(15 * dp);
                btn.setBackground(btnBg);
                btn.setStateListAnimator(null);
                LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (int) (54 * dp));
                btnLp.topMargin = (int) (20 * dp);
                btn.setLayoutParams(btnLp);
                // Captures dialog, activity, id and imei, so a click dismisses this dialog and
                // opens the customer page.
                btn.setOnClickListener(v -> openUserDetails(dialog, activity, id, imei, v));
                root.addView(btn);
            }

            // ── Bottom dismiss (text-only) ──────────────────────────────────────
            androidx.appcompat.widget.AppCompatButton btnDismiss = new androidx.appcompat.widget.AppCompatButton(activity);
            btnDismiss.setText("Dismiss");
            btnDismiss.setAllCaps(false);
            btnDismiss.setTextSize(15f);
            btnDismiss.setTextColor(android.graphics.Color.parseColor("#64748B"));
            btnDismiss.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            btnDismiss.setStateListAnimator(null);
            LinearLayout.LayoutParams dismissLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * dp));
            dismissLp.topMargin = (int) (4 * dp);
            btnDismiss.setLayoutParams(dismissLp);
            btnDismiss.setOnClickListener(v -> dismissDialog(dialog, v));
            root.addView(btnDismiss);

            // The window is set to full screen width below, and this 18dp side padding is what
            // keeps the card off the screen edges.
            FrameLayout wrapper = new FrameLayout(activity);
            wrapper.setPadding((int) (18 * dp), 0, (int) (18 * dp), 0);
            wrapper.addView(root);
            dialog.setContentView(wrapper);

            // A transparent window background leaves only the rounded white card visible.
            // setLayout replaces the dialog's default width with the full screen width.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setLayout(screenW,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // If the activity's window is already gone, show throws and the outer catch drops the
            // dialog.
            dialog.show();
        } catch (Throwable t) {
            // Errors while building or showing the dialog are ignored.
        }
    }

    /**
     * Dismisses the lock dialog and opens {@link UserDetailsActivity} for the given customer id,
     * passing the imei when present.
     */
    private static void openUserDetails(Dialog dlg, Activity act, String id, String imei, View v) {
        // The dialog is dismissed before the launch attempt, so it closes even if starting the
        // activity throws and is ignored.
        dlg.dismiss();
        try {
            Intent i = new Intent(act, UserDetailsActivity.class);
            // Uses the same extra keys as the notification path in showNotification, so
            // UserDetailsActivity receives identical input from both routes.
            i.putExtra("userId", id);
            if (imei != null) {
                i.putExtra("userImei", imei);
            }
            act.startActivity(i);
        } catch (Throwable ignored) {}
    }

    private static void dismissDialog(Dialog dlg, View v) {
        dlg.dismiss();
    }

    /**
     * Forwards to showLockDialog; onMessageReceived calls it from inside runOnUiThread, so it
     * already runs on the UI thread.
     */
    private void relayLockDialog(Activity act, String title, String body, String imageUrl, String id, String imei) {
        showLockDialog(act, title, body, imageUrl, id, imei);
    }

    /**
     * Chooses the tap intent and a request code, builds the notification with an optional big
     * picture, and makes sure the channel exists. It then posts the notification with the request
     * code as its id and, while the app is in the foreground, broadcasts "NEW".
     */
    private void showNotification(String title, String body, String action, String id,
                                  String imei, String imageURL, String link) {

        // The same id is used for the builder and for channel creation below, so posted
        // notifications land in that channel.
        String CHANNEL_ID = "OnlineEmi";

        // ── Tapping the notification opens the customer page (id, imei optional) for a
        // "new_customer" push that carries a customer id; otherwise fall back to the
        // link / NotificationActivity routing.
        boolean isNewCustomer = "new_customer".equals(action)
                && id != null && !id.trim().isEmpty();
        // Only http and https links open in a viewer; any other scheme or a null link falls
        // through to NotificationActivity.
        boolean hasLink = link != null && (link.startsWith("http://") || link.startsWith("https://"));

        Intent notificationIntent;
        int requestCode;
        if (isNewCustomer) {
            notificationIntent = new Intent(this, UserDetailsActivity.class);
            notificationIntent.putExtra("userId", id);
            if (imei != null) {
                notificationIntent.putExtra("userImei", imei);
            }
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // same id => a repeated push replaces the existing notification instead of stacking new ones
            try {
                // A numeric id becomes the request code directly: "1042" gives 1042. A non-numeric
                // id, or one too large for an int such as "99999999999", falls back to its
                // hashCode.
                requestCode = Integer.parseInt(id.trim());
            } catch (Throwable t) {
                requestCode = id.hashCode();
            }
        } else if (hasLink) {
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The current time in milliseconds modulo 100000 gives a value from 0 to 99999. For
            // example, ...1234567 gives 34567, so each link push normally gets its own
            // PendingIntent and notification slot.
            requestCode = (int) (System.currentTimeMillis() % 100000);
        } else {
            notificationIntent = new Intent(this, NotificationActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Plain pushes without an image all share code 0, so each one replaces the previous
            // notification. Pushes with an image get a time-based code and stack.
            requestCode = (imageURL != null && !imageURL.isEmpty()) ? (int) (System.currentTimeMillis() % 100000) : 0;
        }

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same code
        // and intent. From Android 12 a mutability flag must be given, hence FLAG_IMMUTABLE there.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                notificationIntent, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notofication)
                        .setContentTitle(Html.fromHtml(title))
                        .setContentText(Html.fromHtml(body))
                        // Cancel the notification as soon as it's tapped.
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        Bitmap bitmap = null;
        // The download is synchronous on the messaging thread and can take up to about 8s to
        // connect plus 8s to read before the notification is posted.
        if (imageURL != null && !imageURL.isEmpty()) {
            bitmap = downloadBitmap(imageURL);
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon((Bitmap) null)
                            .setSummaryText(Html.fromHtml(body)));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel again with an existing id does
        // not reset its settings, so calling this on every push is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The notification id equals requestCode, which is what makes a repeated customer id or a
        // code-0 push replace an earlier notification.
        notificationManager.notify(requestCode, builder.build());
        if (!isAppInBackground(getApplicationContext())) {
            Intent intent = new Intent("NEW");
            intent.putExtra("action", "Hi");
            sendBroadcast(intent);
        }
    }

    /**
     * Returns null on a non-200 response, any exception, or data that BitmapFactory cannot decode,
     * and the caller then posts a text-only notification.
     */
    private Bitmap downloadBitmap(String src) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(src).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // HttpURLConnection follows redirects only within the same protocol, so an
            // http-to-https redirect ends as a non-200 response and null.
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null rather than throwing when the bytes are not an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable t) {
            Log.w("FCM Service", "notify image fetch failed: " + t.getMessage());
            return null;
        } finally {
            // The finally block disconnects on every exit path, including the early non-200 return
            // and the error return.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns false only when some process with foreground importance lists this package. A
     * visible but non-foreground state still counts as background.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A message with neither an empty-checked data map nor a notification skips all display
        // work but still reaches the broadcast at the end.
        if (!data.isEmpty() || notification != null) {
            String title = data.get("title");
            String body = data.get("body");
            // Data-payload fields take precedence; notification fields fill in only when the data
            // value is missing or empty.
            if ((title == null || title.isEmpty()) && notification != null) {
                title = notification.getTitle();
            }
            if ((body == null || body.isEmpty()) && notification != null) {
                body = notification.getBody();
            }
            // From here on, title and body are non-null, which the dialog and Html.fromHtml rely
            // on.
            if (title == null) title = "";
            if (body == null) body = "";
            String imageURL = data.get("image");
            // The image comes from the data "image" key first, then from the notification's image
            // URL.
            if ((imageURL == null || imageURL.isEmpty()) && notification != null
                    && notification.getImageUrl() != null) {
                imageURL = notification.getImageUrl().toString();
            }
            // A "lockshot" push is shown as a dialog over the current activity while the app is in the
            // foreground; otherwise it falls through to the regular notification below.
            boolean lockshot = "lockshot".equals(data.get("type"));
            // A lockshot push becomes a dialog only when the app is in the foreground and a live,
            // non-finishing current activity exists; otherwise it falls through as a normal
            // notification.
            if (lockshot && !isAppInBackground(getApplicationContext())) {
                Activity topActivity = RetailerApp.currentActivity();
                if (topActivity != null && !topActivity.isFinishing()) {
                    // Capture data in locals so the final values can be read inside the Runnable.
                    final String id = data.get("id");
                    final String imei = data.get("imei");
                    // title, body and imageURL are reassigned above, so they are not effectively
                    // final and the lambda needs these final copies.
                    final String dialogTitle = title, dialogBody = body, dialogImageUrl = imageURL;
                    topActivity.runOnUiThread(() -> relayLockDialog(topActivity, dialogTitle, dialogBody, dialogImageUrl, id, imei));
                    // The lockshot path sends its one broadcast here and then returns, skipping
                    // both the notification and the broadcast at the end.
                    Intent intent = new Intent();
                    intent.setAction("OPEN_NEW_ACTIVITY");
                    sendBroadcast(intent);
                    return;
                }
            }
            showNotification(title, body,
                    data.get("action"),
                    data.get("id"),
                    data.get("imei"),
                    imageURL,
                    data.get("link"));
        }
        // Reached for every message that did not return early, so each message sends exactly one
        // "OPEN_NEW_ACTIVITY" broadcast.
        Intent intent = new Intent();
        intent.setAction("OPEN_NEW_ACTIVITY");
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved under fcmTokenKey, and each rotation overwrites the previous value.
        PrefStore.writeString(PrefStore.getPrefs(this), PrefStore.fcmTokenKey, token);
    }
}
