/*
 * Shows notification records as rows in a RecyclerView. Each bind fetches the item at that
 * position and fills in the title. It hides the body and image views when their strings are empty,
 * loads any image through Glide, and reformats the creation timestamp. A record that carries a
 * link gets a click listener, which hands the link to the system as a view intent. Failures while
 * loading an image or opening a link are swallowed, so one bad record does not stop the list from
 * showing.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.models.NotificationModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Renders the Notifications list — title, optional image, body, created-at; a row with a link
 * opens it when tapped.
 */
public class NotificationAdapter extends RecyclerView.Adapter
{
    private final Context context;
    /**
     * Raw list held by reference; each element is cast to NotificationModel when bound, so it must
     * hold only that type.
     */
    private final List items;

    public NotificationAdapter(Context context, List items)
    {
        this.context = context;
        this.items = items;
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleText, bodyText, timeText;
        final ImageView imageView;

        public NotificationViewHolder(View itemView)
        {
            super(itemView);
            titleText = itemView.findViewById(R.id.notification_title);
            bodyText = itemView.findViewById(R.id.notification_body);
            timeText = itemView.findViewById(R.id.notification_time);
            imageView = itemView.findViewById(R.id.notification_image_display);
        }
    }

    @Override
    public NotificationAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false, so the parent's layout params still apply while the RecyclerView,
        // not the inflater, adds the row to the parent.
        return new NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever creates NotificationViewHolder.
        bindNotification((NotificationViewHolder) holder, position);
    }

    public void bindNotification(NotificationViewHolder holder, int position)
    {
        NotificationModel notification = (NotificationModel) items.get(position);

        holder.titleText.setText(notification.getTitle());

        String body = notification.getBody();
        // Visibility is set in both cases because holders are recycled; a row reused after one
        // with a body would otherwise keep its old state.
        holder.bodyText.setVisibility(body.isEmpty() ? View.GONE : View.VISIBLE);
        holder.bodyText.setText(body);

        holder.timeText.setText(formatCreatedAt(notification.getCreatedAt()));

        String image = notification.getImage();
        if (image.isEmpty())
        {
            holder.imageView.setVisibility(View.GONE);
        }
        else
        {
            holder.imageView.setVisibility(View.VISIBLE);
            try
            {
                Glide.with(context).load(image).into(holder.imageView);
            }
            catch (Throwable ignored)
            {
                // Image is decorative; never let a bad URL break the row.
            }
        }

        // A row with a link opens that link when tapped. Rows without a link are inert.
        String link = notification.getLink();
        // Setting the listener to null when there is no link matters on recycled rows, which would
        // otherwise keep the listener and link of the record shown before.
        holder.itemView.setOnClickListener(link.isEmpty() ? null : v -> openLink(link, v));
        holder.itemView.setClickable(!link.isEmpty());
    }

    @Override
    public int getItemCount()
    {
        // A null list reads as empty, so the RecyclerView can be attached before data arrives.
        return items == null ? 0 : items.size();
    }

    private void openLink(String link, View v)
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Needed because the stored context may not be an Activity, and starting an activity
            // from a non-Activity context requires a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app can handle the URI, the exception is swallowed and the tap does nothing.
            context.startActivity(i);
        }
        catch (Throwable ignored)
        {
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" → "dd MMM yyyy, hh:mm a"; returns the raw value if it can't be parsed. */
    private String formatCreatedAt(String created)
    {
        // An empty value returns "" at once without reaching the parser. A value whose time part
        // is 14:05:00 comes out ending in "02:05 PM"; month names and AM/PM text follow the
        // device's default locale.
        if (created.isEmpty())
        {
            return "";
        }
        try
        {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = in.parse(created);
            // A null result also falls through to returning the raw string, the same as a parse
            // failure.
            if (date != null)
            {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat out = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
                return out.format(date);
            }
        }
        catch (ParseException ignored)
        {
        }
        return created;
    }
}
