/*
 * Holds the views of one country row and forwards taps on the row container, the image or the
 * image container to a listener, along with the row position and the view that was tapped.
 */
package zensator.com.kcrdateforecaster.additional;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zensator.com.kcrdateforecaster.R;

public class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected TextView text1;

    protected LinearLayout linearLayout;

    protected ImageView imageView1;
    protected RelativeLayout imageCont1;

    /**
     * Set by the adapter on each bind; onClick calls it without a null check, so it must be set
     * before any tap.
     */
    private ClickListener clickListener;

    public interface ClickListener {
        public void onClick(View view, int position);
    }

    public CountryViewHolder(View itemView) {
        super(itemView);

        text1=(TextView)itemView.findViewById(R.id.text1);
        linearLayout=(LinearLayout)itemView.findViewById(R.id.countryCont);
        linearLayout.setOnClickListener(this);

        imageView1=(ImageView)itemView.findViewById(R.id.image1);
        imageView1.setOnClickListener(this);

        imageCont1=(RelativeLayout)itemView.findViewById(R.id.imageCont);
        imageCont1.setOnClickListener(this);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // v tells the listener which of the three views was tapped, and the position is read at
        // tap time.
        clickListener.onClick(v, getPosition());
    }
}
