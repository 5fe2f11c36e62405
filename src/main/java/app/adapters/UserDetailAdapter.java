/*
 * Binds device-owner records into detailed rows: profile picture, serial, OS version, both IMEIs,
 * installment duration, model, added and updated dates, and a status badge. Each bind casts the
 * list element to AllUserModel and copies its string fields straight into the holder's views. It
 * then reformats the two date strings and shows exactly one of three status buttons. Deleted
 * outranks locked, and anything else shows as active.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.bumptech.glide.request.RequestOptions;

public class UserDetailAdapter extends RecyclerView.Adapter
{

    private final Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear after the
     * next notify call.
     */
    List users;

    public UserDetailAdapter(Context context, List users)
    {
        this.context = context;
        this.users = users;
    }

    @Override
    public UserDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false so the parent supplies layout params but the RecyclerView adds the
        // row itself.
        return new UserDetailViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user_detail, parent, false));
    }

    public void bindUserDetail(UserDetailAdapter.UserDetailViewHolder holder, int position)
    {

        // The stored profile image path is appended to a fixed base address; the placeholder
        // drawable shows while the image loads.
        Glide.with(context).load("https://portal.example/" + ((AllUserModel) users.get(position)).getProfileImg()).apply(new RequestOptions().placeholder(R.drawable.profile_placeholder)).into(holder.profileImage);

        AllUserModel user = (AllUserModel) users.get(position);

        holder.serialText.setText(user.getSerialNo());
        holder.osVersionText.setText(user.getOsVersion());
        holder.imei2Text.setText(user.getImei2());
        holder.imei1Text.setText(user.getImei());
        // The duration is shown as given with " Months" appended, so "12" becomes "12 Months".
        holder.durationText.setText(user.getEmiDuration() + " " + "Months");
        // String.valueOf turns a null model into the text "null" instead of throwing.
        holder.modelText.setText(String.valueOf(user.getModel()));

        Date added = null;
        Date updated = null;
        try
        {
            // If the added date fails to parse, the updated date is not tried and stays null.
            // Only a leading "yyyy-MM-dd" is read, so a trailing time is ignored.
            added = new SimpleDateFormat("yyyy-MM-dd").parse(user.getAddedDate());
            updated = new SimpleDateFormat("yyyy-MM-dd").parse(user.getUpdatedDate());
        }
        catch (ParseException e)
        {
            // Parse failures are only logged; binding carries on with whichever dates stayed null.
            e.printStackTrace();
        }
        // A date that did not parse shows as "—".
        String addedDate = (added == null) ? "—" : new SimpleDateFormat("dd MMMM yyyy").format(added);
        String updatedDate = (updated == null) ? "—" : new SimpleDateFormat("dd MMMM yyyy").format(updated);
        holder.addedDateText.setText(addedDate);
        holder.updatedDateText.setText(updatedDate);

        // Both flags are compared against 1. Because deleted is checked first, a record that is
        // both deleted and locked shows only the deleted badge.
        int isLocked = Integer.parseInt(user.getIsLock());
        int isDeleted = Integer.parseInt(user.getIsDeleted());

        // Every branch sets all three buttons, so a recycled row never keeps a badge from its
        // previous record.
        if (isDeleted == 1)
        {
            holder.deletedButton.setVisibility(View.VISIBLE);
            holder.activeButton.setVisibility(View.GONE);
            holder.lockedButton.setVisibility(View.GONE);
        }
        else if (isLocked == 1)
        {
            holder.deletedButton.setVisibility(View.GONE);
            holder.activeButton.setVisibility(View.GONE);
            holder.lockedButton.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.deletedButton.setVisibility(View.GONE);
            holder.activeButton.setVisibility(View.VISIBLE);
            holder.lockedButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates UserDetailViewHolder.
        bindUserDetail((UserDetailAdapter.UserDetailViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        // A null list shows zero rows.
        if (users != null)
        {
            return users.size();
        }

        return 0;
    }

    /**
     * Inner, non-static class, so each holder keeps a reference to its adapter. Every view is
     * looked up once here, so binding does not repeat findViewById.
     */
    public class UserDetailViewHolder extends RecyclerView.ViewHolder
    {
        TextView imei2Text, osVersionText, serialText, imei1Text, durationText, modelText, addedDateText, updatedDateText;
        CircleImageView profileImage;
        Button deletedButton, lockedButton, activeButton;
        

        public UserDetailViewHolder(View itemView)
        {
            super(itemView);

            profileImage = itemView.findViewById(R.id.iv_profile);
            deletedButton = itemView.findViewById(R.id.btn_deleted);
            activeButton = itemView.findViewById(R.id.btn_active);
            lockedButton = itemView.findViewById(R.id.btn_locked);
            addedDateText = itemView.findViewById(R.id.tv_added_date);
            // The updated date goes into tv_date, while the added date has its own tv_added_date
            // view.
            updatedDateText = itemView.findViewById(R.id.tv_date);
            durationText = itemView.findViewById(R.id.tv_duration);
            osVersionText = itemView.findViewById(R.id.tv_os_version);
            serialText = itemView.findViewById(R.id.tv_serial);
            imei1Text = itemView.findViewById(R.id.tv_imei1);
            imei2Text = itemView.findViewById(R.id.tv_imei2);
            modelText = itemView.findViewById(R.id.tv_model);
        }
    }
}
