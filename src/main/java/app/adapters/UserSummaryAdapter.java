/*
 * Binds customers into compact summary rows showing name, IMEI, profile picture, model and a
 * reformatted added timestamp. Each bind casts the list element to AllUserModel. The row is filled
 * only when the name is non-empty; otherwise the holder keeps whatever it last showed.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class UserSummaryAdapter extends RecyclerView.Adapter
{
    private final Context context;
    /**
     * Kept by reference, so the caller's later changes appear after a notify call.
     */
    List users;

    public UserSummaryAdapter(Context context, List users)
    {
        this.context = context;
        this.users = users;
    }

    @Override
    public UserSummaryAdapter.SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false so the parent supplies layout params but the RecyclerView adds the
        // row.
        return new SummaryViewHolder(LayoutInflater.from(context).inflate(R.layout.row_user_summary, parent, false));
    }
    

    /**
     * The added date must be a full "yyyy-MM-dd HH:mm:ss" timestamp; a date-only string fails to
     * parse and shows "—". The output adds the weekday and a 12-hour time with AM/PM.
     */
    @SuppressLint("SetTextI18n")
    public void bindUserSummary(UserSummaryAdapter.SummaryViewHolder holder, int position)
    {
        AllUserModel user = (AllUserModel) users.get(position);

        if (!user.getName().isEmpty())
        {
            holder.nameText.setText("User Name: " + user.getName());
            holder.imeiText.setText("IMEI 1: " + user.getImei());

            // The image address is a fixed base plus the stored path; the placeholder shows while
            // it loads.
            Glide.with(context).load("https://portal.example/" + user.getProfileImg()).apply(new RequestOptions().placeholder(R.drawable.profile_placeholder)).into(holder.profileImage);

            Date d = null;
            try
            {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                d = sdf.parse(user.getAddedDate());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            // A date that did not parse shows as "—".
            String date = (d == null) ? "—" : new SimpleDateFormat("dd MMMM yyyy, EEEE,hh:mm a").format(d);
            holder.dateText.setText("Added Date: " + date);

            // String.valueOf writes "null" for a missing model instead of throwing.
            holder.modelText.setText(String.valueOf(user.getModel()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds since onCreateViewHolder only creates SummaryViewHolder.
        bindUserSummary((UserSummaryAdapter.SummaryViewHolder) holder, position);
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

    public class SummaryViewHolder extends RecyclerView.ViewHolder
    {
        TextView nameText, imeiText, modelText, dateText;
        CircleImageView profileImage;
        

        public SummaryViewHolder(View itemView)
        {
            super(itemView);

            
            profileImage = itemView.findViewById(R.id.iv_profile);
            modelText = itemView.findViewById(R.id.tv_device_model);
            dateText = itemView.findViewById(R.id.tv_date);
            imeiText = itemView.findViewById(R.id.tv_imei);
            nameText = itemView.findViewById(R.id.tv_name);
        }
    }
}
