/*
 * Drives the main customer list: it binds each customer row, narrows the list by a text search or
 * a status code, and counts customers by status and by due payments. Two lists share the work.
 * allUsers is a private copy of the loaded data and is the source that every filter reads.
 * filteredUsers is what the RecyclerView shows; the search filter and filterByStatus rewrite it in
 * place. Pending and overdue checks rebuild each installment date from the start date, duration,
 * installment amount and amount paid, then test it against referenceDate, which callers can move
 * with setReferenceDate. A row tap resolves the holder's current position in filteredUsers and
 * passes that customer to the listener.
 */
package app.adapters;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import app.support.ui.CustomerIdFormatter;

public class UserListAdapter extends RecyclerView.Adapter
{

    /**
     * Shared by every parseEmiDate call; Locale.ENGLISH keeps date parsing independent of the
     * device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private final Context context;
    /**
     * filteredUsers is the very list passed to the constructor, so clearing and refilling it also
     * changes the caller's list. allUsers is a copy taken once and not changed by this class
     * afterwards.
     */
    List allUsers, filteredUsers;
    /**
     * Receives the customer of a tapped row; it is used without a null check.
     */
    OnUserActionListener listener;

    // The date the Pending/Overdue filters are evaluated against; defaults to now.
    private Date referenceDate = new Date();

    public UserListAdapter(Context context, List users, OnUserActionListener listener)
    {
        this.context = context;
        this.filteredUsers = users;
        // Snapshot taken before any filtering, so later filters can always restore the full set
        // from it.
        this.allUsers = new ArrayList<>(users);
        this.listener = listener;
    }

    @Override
    public UserListAdapter.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new UserListAdapter.UserViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user_list, parent, false));
    }

    /**
     * A digit anywhere in the query switches the search to IMEI; otherwise it is a
     * case-insensitive name search. For example, "98" keeps users whose IMEI contains "98", and
     * "ra" keeps names containing "ra" in any case. As with any Android Filter, filtering runs on
     * a background thread and results are published on the main thread.
     */
    Filter searchFilter = new Filter()
    {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            List filteredList = new ArrayList();

            // An empty query restores every loaded user.
            if (charSequence.toString().isEmpty())
            {
                filteredList.addAll(allUsers);
            }
            else if (charSequence.toString().contains("1") || charSequence.toString().contains("2") || charSequence.toString().contains("3") || charSequence.toString().contains("4") || charSequence.toString().contains("5") || charSequence.toString().contains("6") || charSequence.toString().contains("7") || charSequence.toString().contains("8") || charSequence.toString().contains("9") || charSequence.toString().contains("0"))
            {
                for (AllUserModel user : (List<AllUserModel>) allUsers)
                {
                    // The IMEI match is a plain substring test against the query.
                    if (user.getImei() != null && user.getImei().contains(charSequence.toString().toLowerCase()))
                    {
                        filteredList.add(user);
                    }
                }
            }
            else
            {
                for (AllUserModel user : (List<AllUserModel>) allUsers)
                {
                    if (user.getName() != null && user.getName().toLowerCase().contains(charSequence.toString().toLowerCase()))
                    {
                        filteredList.add(user);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            // Rewrites the displayed list in place from the result, then redraws every row.
            filteredUsers.clear();
            filteredUsers.addAll((Collection) filterResults.values);
            notifyDataSetChanged();
        }
    };

    public Filter getFilter()
    {
        return searchFilter;
    }


    /**
     * Counts over allUsers, so the result ignores any active search or status filter. The array
     * holds total, active, locked, deleted and uninstalled, in that order. Deleted is checked
     * first, so a user who is both deleted and locked counts only as deleted. A missing or
     * malformed flag reads as 0, which makes that user active.
     */
    public int[] getStatusCounts()
    {
        int total = allUsers.size();
        int active = 0;
        int locked = 0;
        int deleted = 0;
        int uninstalled = 0;

        for (AllUserModel user : (List<AllUserModel>) allUsers)
        {
            int isLocked = parseIntOrZero(user.getIsLock());
            int isDeleted = parseIntOrZero(user.getIsDeleted());

            if (isDeleted == 1)
            {
                deleted++;
            }
            else if (isLocked == 1)
            {
                locked++;
            }
            else
            {
                active++;
            }
        }

        return new int[]{total, active, locked, deleted, uninstalled};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates UserViewHolder.
        bindUser((UserListAdapter.UserViewHolder) holder, position);
    }

    public void bindUser(UserViewHolder holder, int position)
    {
        // Reads from filteredUsers, the list the RecyclerView counts, not from allUsers.
        final AllUserModel user = (AllUserModel) filteredUsers.get(position);
        boolean isExternal = user.isExternal();
        holder.nameText.setText(user.getName());
        holder.mobileText.setText(user.getMobile());

        // External users show a trimmed IMEI, hidden when blank, and put their installation type
        // in the model slot. Other users always show the IMEI line and combine the model with a
        // formatted customer label.
        if (isExternal)
        {
            String imei = user.getImei() != null ? user.getImei().trim() : "";
            holder.imeiText.setText("IMEI 1: " + imei);
            holder.imeiText.setVisibility(imei.isEmpty() ? View.GONE : View.VISIBLE);
            holder.modelText.setText(user.getInstallationType());
        }
        else
        {
            holder.imeiText.setVisibility(View.VISIBLE);
            holder.imeiText.setText("IMEI 1: " + user.getImei());
            String model = user.getModel() != null ? user.getModel().trim() : "";
            // Without a model, only the customer label is shown.
            String modelLabel = CustomerIdFormatter.formatCustomerLabel(user.getCustomerId());
            // With a model such as "X1", the text is "X1  ·  " followed by the customer label.
            holder.modelText.setText(model.isEmpty() ? modelLabel : model + "  ·  " + modelLabel);
        }

        // Parsed leniently, so missing or malformed flags read as 0 instead of throwing during
        // binding.
        int isLock = parseIntOrZero(user.getIsLock());
        int isDeleted = parseIntOrZero(user.getIsDeleted());

        // The null checks let the row work in a layout without this view, since findViewById
        // returns null for an absent id.
        if (holder.initialsText != null)
        {
            // Initials avatar, shown until a profile image loads over it.
            holder.initialsText.setText(initialsOf(user.getName()));
            holder.initialsText.setVisibility(View.VISIBLE);
        }

        String profileImg = user.getProfileImg();
        if (profileImg != null && !profileImg.trim().isEmpty())
        {
            holder.profileImage.setVisibility(View.VISIBLE);
            // Loads the image centre-cropped and scaled to 160 pixels, with both original and
            // transformed data cached on disk. The listener switches between image and initials
            // when the load ends. Both callbacks return false, so Glide still applies the result
            // or error to the view itself.
            Glide.with(context).load("https://portal.example/" + profileImg).apply(new RequestOptions().centerCrop().override(160).diskCacheStrategy(DiskCacheStrategy.ALL)).listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                {
                    // Image failed: keep the initials avatar in view.
                    holder.profileImage.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    return showImage(resource, model, target, dataSource, isFirstResource);
                }

                public boolean showImage(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    // Real image ready: reveal it and hide the initials beneath.
                    holder.profileImage.setVisibility(View.VISIBLE);
                    if (holder.initialsText != null)
                    {
                        holder.initialsText.setVisibility(View.GONE);
                    }
                    return false;
                }
            }).into(holder.profileImage);
        }
        else
        {
            // Cancels a load still pending from the user this recycled row showed before.
            Glide.with(context).clear(holder.profileImage);
            holder.profileImage.setVisibility(View.GONE);
        }

        Date d = null;
        try
        {
            // A null or blank date skips parsing and shows "—". Only the leading "yyyy-MM-dd" is
            // read, so any trailing time is ignored.
            if (user.getAddedDate() != null && !user.getAddedDate().trim().isEmpty())
            {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
                d = sdfInput.parse(user.getAddedDate());
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        String addedDate = (d == null) ? "—" : new SimpleDateFormat("dd MMMM yyyy").format(d);
        holder.addedDateText.setText("Added Date: " + addedDate);

        // Deleted outranks locked; each branch sets all three badges, so recycled rows carry no
        // stale state.
        if (isDeleted == 1)
        {
            holder.deletedButton.setVisibility(View.VISIBLE);
            holder.activeButton.setVisibility(View.GONE);
            holder.lockButton.setVisibility(View.GONE);
        }
        else if (isLock == 1)
        {
            holder.deletedButton.setVisibility(View.GONE);
            holder.activeButton.setVisibility(View.GONE);
            holder.lockButton.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.deletedButton.setVisibility(View.GONE);
            holder.activeButton.setVisibility(View.VISIBLE);
            holder.lockButton.setVisibility(View.GONE);
        }

        // The uninstalled label is reset to hidden on every bind.
        if (holder.uninstalledText != null)
        {
            holder.uninstalledText.setVisibility(View.GONE);
            holder.uninstalledText.setText("Uninstalled");
        }
        // External users never show the last-seen label.
        if (isExternal && holder.statusText != null)
        {
            holder.statusText.setVisibility(View.GONE);
        }
        else if (holder.statusText != null)
        {
            int state = user.getReportingState();
            String label = user.lastSeenLabel();
            holder.statusText.setText(label);
            holder.statusText.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
            // Reporting states 0 and 2 each have their own colour; every other value shares a
            // third.
            int color = state == 0 ? R.color.reporting_state_0 : state == 2 ? R.color.reporting_state_2 : R.color.reporting_state_other;
            try
            {
                // A failed colour lookup is ignored, leaving the text colour unchanged.
                holder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), color));
            }
            catch (Throwable ignored)
            {
            }
        }

        // The lambda captures the holder rather than the position, so a tap uses the holder's
        // position at click time.
        holder.itemLayout.setOnClickListener(view -> onItemClicked(holder, view));
    }


    @Override
    public int getItemCount()
    {
        // A null list reads as zero rows.
        if (filteredUsers != null)
        {
            return filteredUsers.size();
        }

        return 0;
    }

    // True when an unpaid installment fell due before the given day.
    public static boolean isOverdueOn(AllUserModel user, Date selected)
    {
        // Installment i falls i calendar months after the start date. For example, an installment
        // amount of 1000 and an amount paid of 2500 give paidCount 2, so installments 0 and 1 are
        // covered. If installment 2 or a later one fell due before the start of the selected day,
        // the user is overdue.
        Date emiStart = parseEmiDate(user.getEmiDate());
        int emiDuration = parseDuration(user.getEmiDuration());
        double emiAmount = parseAmount(user.getEmiAmount());

        // A missing or unparseable start date, zero duration or zero amount means there is no
        // schedule, so the method returns false.
        if (emiStart == null || emiDuration <= 0 || emiAmount <= 0)
        {
            return false;
        }

        double amountPaid = parseAmount(user.getAmountPaid());
        // Only whole installments count as paid; the remainder of a partial payment is ignored.
        int paidCount = (int) Math.floor(amountPaid / emiAmount);

        // Comparing against midnight means an installment due on the selected day itself is not
        // before it, so it counts as pending rather than overdue.
        Date selectedDay = startOfDay(selected);

        Calendar c = Calendar.getInstance();
        for (int i = 0; i < emiDuration; i++)
        {
            // The start is reset on each pass and i months are added to it, rather than adding one
            // month at a time. That way a day-of-month clamped in a short month does not carry
            // into later installments.
            c.setTime(emiStart);
            c.add(Calendar.MONTH, i);

            if (c.getTime().before(selectedDay))
            {
                if (i >= paidCount)
                {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isPendingOn(AllUserModel user, Date selected)
    {
        // Uses the same schedule as isOverdueOn, but returns true only when an unpaid installment
        // falls on the selected calendar day itself. For example, with paidCount 2, selecting
        // installment 1's date gives false, while installment 2's date gives true.
        Date emiStart = parseEmiDate(user.getEmiDate());
        int emiDuration = parseDuration(user.getEmiDuration());
        double emiAmount = parseAmount(user.getEmiAmount());

        if (emiStart == null || emiDuration <= 0 || emiAmount <= 0)
        {
            return false;
        }

        double amountPaid = parseAmount(user.getAmountPaid());
        int paidCount = (int) Math.floor(amountPaid / emiAmount);

        Calendar c = Calendar.getInstance();
        for (int i = 0; i < emiDuration; i++)
        {
            c.setTime(emiStart);
            c.add(Calendar.MONTH, i);

            // The day comparison ignores the time of day.
            if (isSameDay(c, selected))
            {
                if (i >= paidCount)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void onItemClicked(UserListAdapter.UserViewHolder holder, View view)
    {
        // NO_POSITION means the holder has no adapter position, as during a layout pass. The size check
        // guards against a list that shrank since binding.
        int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION || pos >= filteredUsers.size())
        {
            return;
        }
        // Passes the customer from the displayed list, then redraws all rows.
        listener.onUserSelected((AllUserModel) filteredUsers.get(pos));
        notifyDataSetChanged();
    }

    /**
     * A null date is ignored and the previous reference is kept. The list is not refreshed here;
     * filterByStatus or countDueStatuses must run afterwards to use the new date.
     */
    public void setReferenceDate(Date date)
    {
        if (date != null)
        {
            this.referenceDate = date;
        }
    }

    /**
     * Rebuilds the displayed list from allUsers, so a status filter replaces any text search
     * rather than narrowing it. A code that matches no case shows every user.
     */
    public void filterByStatus(int statusId)
    {
        // Clearing before the loop works because the loop reads allUsers, a separate copy.
        filteredUsers.clear();

        for (AllUserModel user : (List<AllUserModel>) allUsers)
        {
            int isLocked = parseIntOrZero(user.getIsLock());
            int isDeleted = parseIntOrZero(user.getIsDeleted());

            boolean match = false;
            switch (statusId)
            {
                case 1: // Active
                    match = (isDeleted == 0 && isLocked == 0);
                    break;

                case 2: // Locked
                    match = (isDeleted == 0 && isLocked == 1);
                    break;

                case 3: // Deleted
                    match = (isDeleted == 1);
                    break;

                case 4: // Uninstalled
                    match = false;
                    break;

                case 10: // Pending (due during the selected day)
                    // Both due checks use referenceDate, which stays at construction time unless
                    // setReferenceDate moved it.
                    match = (isDeleted == 0 && isPendingOn(user, referenceDate));
                    break;

                case 11: // Overdue (carried-over missed dues)
                    match = (isDeleted == 0 && isOverdueOn(user, referenceDate));
                    break;

                default:
                    match = true;
                    break;
            }

            if (match)
            {
                filteredUsers.add(user);
            }
        }

        notifyDataSetChanged();
    }

    // Counts Pending / Overdue across the loaded list.
    // Returns {pending, overdue}. Deleted users are excluded; a user can count in both.
    public int[] countDueStatuses()
    {
        int pending = 0;
        int overdue = 0;
        for (AllUserModel user : (List<AllUserModel>) allUsers)
        {
            // Any non-zero deleted flag is skipped here, whereas the status filters test for
            // exactly 1.
            if (parseIntOrZero(user.getIsDeleted()) != 0)
            {
                continue;
            }
            if (isPendingOn(user, referenceDate))
            {
                pending++;
            }
            if (isOverdueOn(user, referenceDate))
            {
                overdue++;
            }
        }
        return new int[]{pending, overdue};
    }

    private static int parseIntOrZero(String s)
    {
        // Null, blank and non-numeric input all read as 0; surrounding spaces are trimmed, so " 1
        // " reads as 1.
        if (s == null || s.trim().isEmpty()) return 0;
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static boolean isSameDay(Calendar emiCal, Date sel)
    {
        Calendar selCal = Calendar.getInstance();
        selCal.setTime(sel);
        // YEAR together with DAY_OF_YEAR identifies a single calendar day in the default time
        // zone.
        return emiCal.get(Calendar.YEAR) == selCal.get(Calendar.YEAR)
                && emiCal.get(Calendar.DAY_OF_YEAR) == selCal.get(Calendar.DAY_OF_YEAR);
    }

    private static Date parseEmiDate(String emiDate)
    {
        if (emiDate == null || emiDate.trim().isEmpty()) return null;
        String trimmed = emiDate.trim();
        // Keeps only the first 10 characters, enough for "yyyy-MM-dd", so a full timestamp still
        // parses. Shorter strings are passed through whole.
        String dateStr = (trimmed.length() > 10) ? trimmed.substring(0, 10) : trimmed;
        try
        {
            return DATE_FORMAT.parse(dateStr);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    private static int parseDuration(String emiDuration)
    {
        if (emiDuration == null || emiDuration.trim().isEmpty()) return 0;
        try
        {
            // The duration may arrive with decimals and is rounded: "11.6" gives 12, while "0.4"
            // gives 0, which then means no schedule.
            return (int) Math.round(Double.parseDouble(emiDuration.trim()));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static double parseAmount(String raw)
    {
        // An unreadable amount reads as 0. As the installment amount, that disables the due
        // checks; as the amount paid, it counts no installment as paid.
        if (raw == null || raw.trim().isEmpty()) return 0;
        try
        {
            return Double.parseDouble(raw.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Returns midnight at the start of the given day in the default time zone.
     */
    private static Date startOfDay(Date d)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The 1–2 character initials shown in the avatar: the first letters of the first and
     * last words of the name. "?" for a missing or blank name.
     */
    private static String initialsOf(String name)
    {
        if (name == null)
        {
            return "?";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty())
        {
            return "?";
        }
        // Splitting the trimmed, non-empty name on runs of whitespace leaves a non-empty first
        // part. For example, "ada mary lovelace" gives "AL", and "ada" gives "A".
        String[] parts = trimmed.split("\\s+");
        String first = parts[0].substring(0, 1);
        String initials = parts.length > 1 && !parts[parts.length - 1].isEmpty()
                ? first + parts[parts.length - 1].substring(0, 1)
                : first;
        return initials.toUpperCase();
    }

    public interface OnUserActionListener
    {
        void onUserSelected(AllUserModel user);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameText, mobileText, imeiText, modelText, addedDateText,
                deletedButton, lockButton, activeButton, uninstalledText, statusText;
        CircleImageView profileImage;
        TextView initialsText;
        RelativeLayout itemLayout;

        /**
         * Ids absent from the row layout leave their fields null; bindUser checks initialsText,
         * uninstalledText and statusText for this.
         */
        public UserViewHolder(View itemView)
        {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            profileImage = itemView.findViewById(R.id.iv_profile);
            initialsText = itemView.findViewById(R.id.tv_initials);
            deletedButton = itemView.findViewById(R.id.btn_deleted);
            activeButton = itemView.findViewById(R.id.btn_active);
            lockButton = itemView.findViewById(R.id.btn_locked);
            uninstalledText = itemView.findViewById(R.id.tv_uninstalled);
            statusText = itemView.findViewById(R.id.tv_last_seen);
            addedDateText = itemView.findViewById(R.id.tv_date);
            imeiText = itemView.findViewById(R.id.tv_imei);
            mobileText = itemView.findViewById(R.id.tv_mobile);
            modelText = itemView.findViewById(R.id.tv_model);
            itemLayout = itemView.findViewById(R.id.item_layout);
        }
    }
}
