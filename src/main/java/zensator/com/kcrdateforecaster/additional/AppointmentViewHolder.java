/*
 * Holds one appointment row of a RecyclerView. The constructor looks up the row's three texts, its
 * message container and its divider once, so binding code can set them without searching again.
 * Taps on the notificationCont view are passed to a ClickListener together with the row's adapter
 * position.
 */
package zensator.com.kcrdateforecaster.additional;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zensator.com.kcrdateforecaster.R;

public class AppointmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected TextView text1, text2, text3;

    protected LinearLayout messageContainer;

    protected View line;

    private ClickListener clickListener;

    public interface ClickListener {
        public void onClick(View view, int position);
    }

    public AppointmentViewHolder(View itemView) {
        super(itemView);

        text1=(TextView)itemView.findViewById(R.id.text1);
        text2=(TextView)itemView.findViewById(R.id.text2);
        text3=(TextView)itemView.findViewById(R.id.text3);
        messageContainer=(LinearLayout)itemView.findViewById(R.id.messageContainer);
        line=itemView.findViewById(R.id.line);

        // Only this child reports taps, not the whole row. setClickListener must have been called
        // before the first tap arrives.
        itemView.findViewById(R.id.notificationCont).setOnClickListener(this);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        clickListener.onClick(v, getPosition());
    }
}
