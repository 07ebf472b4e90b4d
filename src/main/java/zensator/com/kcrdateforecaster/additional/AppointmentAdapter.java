/*
 * Feeds a RecyclerView with appointment rows built from Notification objects held in an in-memory
 * list. onCreateViewHolder inflates one row layout, and onBindViewHolder fills in the date, doctor
 * and comment and passes the current clickListener to the holder. The add, insert, list and remove
 * methods change the list and then call notifyDataSetChanged, so every visible row is rebound.
 * getNotificationList returns the live list, so changes made through it only appear after some
 * later refresh.
 */
package zensator.com.kcrdateforecaster.additional;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.model.Notification;

public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentViewHolder>{

    /**
     * Starts empty and is never reassigned in this class, so the null checks below always pass.
     */
    private List<Notification> notificationList=new LinkedList<>();

    /**
     * Read on every bind, so a new value only reaches rows bound after it is assigned.
     */
    public AppointmentViewHolder.ClickListener clickListener;

    /**
     * Needed to format the date and to load the doctor label resource.
     */
    private Context context;

    public AppointmentAdapter(Context context){
        this.context=context;
    }

    // This method creates views for the RecyclerView by inflating the layout
    // into the ViewHolders.
    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        AppointmentViewHolder mh;

        // Inflates the item views

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_row, null);
            mh = new AppointmentViewHolder(v);

        return mh;
    }

    // Updates the RecyclerView.ViewHolder contents with the item at the given position.
    @Override
    public void onBindViewHolder(AppointmentViewHolder holder, int position) {
        Notification notification=notificationList.get(position);
        // The comment block is shown only for a non-null, non-empty comment; otherwise it takes no
        // space.
        holder.messageContainer.setVisibility(notification.getComment() != null && notification.getComment().length() != 0 ? View.VISIBLE : View.GONE);
        // The divider is hidden on the last row; because every change calls notifyDataSetChanged,
        // the row that was last gets its divider back once an item is added after it.
        holder.line.setVisibility(position!=getItemCount()-1 ? View.VISIBLE : View.GONE);
        // No offsets are applied, and the stored month is 0-based as Calendar expects; the result
        // uses the "MMM dd, yyyy" pattern.
        holder.text1.setText(Static.getFormatedTime(notification.getYear(),notification.getMonth(),notification.getDay(),0,0,0,0,context));
        holder.text2.setText(context.getResources().getString(R.string.doctor)+" "+ notification.getDoctor());
        holder.text3.setText(notification.getComment());
        holder.setClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return notificationList!=null ? notificationList.size() : 0;
    }

    public void addElement(Notification notification){
        if(notificationList!=null){
            notificationList.add(notification);
            notifyDataSetChanged();
        }
    }

    public void insertElement(int position, Notification notification){
        if(notificationList!=null){
            // position must be between 0 and size inclusive, or LinkedList throws
            // IndexOutOfBoundsException.
            notificationList.add(position,notification);
            notifyDataSetChanged();
        }
    }

    public void addList(List<Notification> notificationList){
        if(this.notificationList!=null){
            // The parameter shadows the field, so this. selects the adapter's list; items keep
            // their order and are appended.
            for(Notification notification:notificationList){
                this.notificationList.add(notification);
            }
            notifyDataSetChanged();
        }
    }

    public void removeElement(int position){
        if(notificationList!=null){
            // Removes by index, and the other rows shift up by one.
            notificationList.remove(position);
            notifyDataSetChanged();
        }
    }

    public List<Notification> getNotificationList(){
        return notificationList;
    }
}
