package zensator.com.kcrdateforecaster.additional;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A vertical LinearLayoutManager for a list inside a scrolling view: the list is measured as tall
 * as all its rows, so every row shows and the outer view scrolls them.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int height = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View row = recycler.getViewForPosition(i);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
            recycler.recycleView(row);
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), height);
    }
}
