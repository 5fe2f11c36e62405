package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.bumptech.glide.request.RequestOptions;

/**
 * Detail rows for each user: device identifiers, duration, added and updated dates, and a status
 * badge.
 */
public class UserDetailAdapter extends RecyclerView.Adapter
{

    private final Context context;
    List users;

    public UserDetailAdapter(Context context, List users)
    {
        this.context = context;
        this.users = users;
    }

    @Override
    public UserDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new UserDetailViewHolder(LayoutInflater.from(context).inflate(2131558580, parent, false));
    }

    public void bindUserDetail(UserDetailAdapter.UserDetailViewHolder holder, int position)
    {

        Glide.with(context).load("https://portal.example/" + ((AllUserModel) users.get(position)).getProfileImg()).apply(new RequestOptions().placeholder(2131231133)).into(holder.profileImage);

        AllUserModel user = (AllUserModel) users.get(position);

        holder.serialText.setText(user.getSerialNo());
        holder.osVersionText.setText(user.getOsVersion());
        holder.imei2Text.setText(user.getImei2());
        holder.imei1Text.setText(user.getImei());
        // The duration text is shown as stored, with " Months" appended.
        holder.durationText.setText(user.getEmiDuration() + " " + "Months");
        holder.modelText.setText(String.valueOf(user.getModel()));

        Date d1 = null;
        Date d2 = null;
        try
        {
            // If the added date fails to parse, the updated date is not tried and d2 stays null.
            // Only a leading "yyyy-MM-dd" is read, so a trailing time is ignored.
            d1 = new SimpleDateFormat("yyyy-MM-dd").parse(user.getAddedDate());
            d2 = new SimpleDateFormat("yyyy-MM-dd").parse(user.getUpdatedDate());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // A date that did not parse shows as "—".
        String date1 = (d1 == null) ? "—" : new SimpleDateFormat("dd MMMM yyyy").format(d1);
        String date2 = (d2 == null) ? "—" : new SimpleDateFormat("dd MMMM yyyy").format(d2);
        holder.addedDateText.setText(date1);
        holder.updatedDateText.setText(date2);

        // isLock and isDeleted must be integer text here; unlike UserListAdapter, nothing maps
        // missing values to 0.
        int isLocked = Integer.parseInt(user.getIsLock());
        int isDeleted = Integer.parseInt(user.getIsDeleted());

        // Deleted wins over locked. Each badge's visibility is set on every bind because rows are
        // recycled.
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
        bindUserDetail((UserDetailAdapter.UserDetailViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        if (users != null)
        {
            return users.size();
        }

        return 0;
    }

    public class UserDetailViewHolder extends RecyclerView.ViewHolder
    {
        TextView imei2Text, osVersionText, serialText, imei1Text, durationText, modelText, addedDateText, updatedDateText;
        CircleImageView profileImage;
        Button deletedButton, lockedButton, activeButton;
        

        public UserDetailViewHolder(View itemView)
        {
            super(itemView);

            profileImage = itemView.findViewById(2131362231);
            deletedButton = itemView.findViewById(2131361915);
            activeButton = itemView.findViewById(2131361921);
            lockedButton = itemView.findViewById(2131361931);
            addedDateText = itemView.findViewById(2131362804);
            updatedDateText = itemView.findViewById(2131362732);
            durationText = itemView.findViewById(2131362773);
            osVersionText = itemView.findViewById(2131362823);
            serialText = itemView.findViewById(2131362838);
            imei1Text = itemView.findViewById(2131362796);
            imei2Text = itemView.findViewById(2131362797);
            modelText = itemView.findViewById(2131362813);
        }
    }
}
