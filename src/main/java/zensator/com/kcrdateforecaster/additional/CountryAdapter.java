/*
 * Shows a list of Country items in a RecyclerView, using one of two row layouts chosen when the
 * adapter is built, with each row showing the country's full name. The mutating methods change the
 * backing list and then refresh every row, and each bind passes the public click listener to its
 * holder.
 */
package zensator.com.kcrdateforecaster.additional;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

import zensator.com.kcrdateforecaster.R;
import zensator.com.kcrdateforecaster.model.Country;

public class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder>{

    /**
     * 0 selects country_row and 1 selects country_row_2; any other value makes onCreateViewHolder
     * throw.
     */
    private int viewTypeLayout;

    private List<Country> countryList;

    public CountryViewHolder.ClickListener clickListener;

    public CountryAdapter(int viewTypeLayout){
        this.countryList=new LinkedList<>();
        this.viewTypeLayout=viewTypeLayout;
    }

    /**
     * The caller's list is used as is, so the caller's own edits show up after the next refresh; a
     * null list means zero items and turns every mutator into a no-op.
     */
    public CountryAdapter(int viewTypeLayout,List<Country> countryList){
        this.countryList=countryList;
        this.viewTypeLayout=viewTypeLayout;
    }

    // This method creates views for the RecyclerView by inflating the layout
    // chosen by the adapter's layout type into the ViewHolders.
    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CountryViewHolder mh;

        // Inflates the item views
        if(viewTypeLayout==0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.country_row, null);
            mh = new CountryViewHolder(v);
        }else if(viewTypeLayout==1){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.country_row_2, null);
            mh = new CountryViewHolder(v);
        }else{
            // Raised the first time a row is created when viewTypeLayout is neither 0 nor 1.
            throw new IllegalStateException("Unexpected viewType - item.getGroupType() (1) (= " + viewType + ")");
        }

        return mh;
    }

    // Updates the RecyclerView.ViewHolder contents with the item at the given position.
    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        Country country=countryList.get(position);
        holder.text1.setText(country.fullName);
        holder.setClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return countryList!=null ? countryList.size() : 0;
    }

    public void addElement(Country country){
        if(countryList!=null){
            countryList.add(country);
            notifyDataSetChanged();
        }
    }

    public void addList(List<Country> countries){
        if(countryList!=null){
            // countries must be non-null; its items are appended in order.
            for(Country country:countries){
                countryList.add(country);
            }
            notifyDataSetChanged();
        }
    }

    public void removeElement(int position){
        if(countryList!=null){
            // Removes by index, and the other rows shift up by one.
            countryList.remove(position);
            notifyDataSetChanged();
        }
    }

    public List<Country> getCountryList(){
        return countryList;
    }
}
