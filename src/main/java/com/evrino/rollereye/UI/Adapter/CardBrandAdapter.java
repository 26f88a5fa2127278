/*
 * Shows one row per Stripe CardBrand, each row an image taken from the brand's icon drawable
 * resource. Through AdapterInterface, callers can refresh, append, replace, insert or remove
 * items. Each change edits the list the adapter holds and then tells RecyclerView which rows to
 * redraw.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;
import com.stripe.android.model.CardBrand;

import java.util.Collection;
import java.util.List;

public class CardBrandAdapter extends RecyclerView.Adapter<CardBrandAdapter.MyViewHolder> implements AdapterInterface {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Stored by reference, not copied, so add and remove calls here also change the caller's list.
     */
    private List<CardBrand> list;

    public  CardBrandAdapter(Context context, List<CardBrand> list){
        this.context=context;
        this.list = list;
    }

    @NonNull
    @Override
    public CardBrandAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_cardbrand,parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        myViewHolder.content=view.findViewById(R.id.item_adapter_cardbrand_ry);
        myViewHolder.item_adapter_cardbrand_img = view.findViewById(R.id.item_adapter_cardbrand_img);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CardBrandAdapter.MyViewHolder holder, int position) {
        // getIcon supplies a drawable resource id, resolved through ContextCompat against the
        // adapter's context.
        holder.item_adapter_cardbrand_img.setImageDrawable(ContextCompat.getDrawable(context,list.get(position).getIcon()));
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        if(list !=null)
            return list.size();
        return 0;
    }

    @Override
    public void updateUI() {
        this.notifyDataSetChanged();
    }

    @Override
    public void addDataAndUpdateUI(List<?> list) {
        // The cast is unchecked, so callers must pass only CardBrand items.
        this.list.addAll((Collection<? extends CardBrand>) list);
        this.notifyDataSetChanged();
    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {
        // Replaces the held reference; later inserts and removals act on this new list.
        this.list = (List<CardBrand>) list;
        this.notifyDataSetChanged();
    }

    @Override
    public void clearDataAndUpdateUI() {
    }

    @Override
    public void addData(int position, Object item) {
        list.add(position,(CardBrand)item);
        this.notifyItemInserted(position);
        // Redraws rows from the insertion point to the end. Inserting at 2 into 5 items gives size
        // 6, so 4 rows (2 to 5) are redrawn.
        this.notifyItemRangeChanged(position,list.size() - position);
    }

    @Override
    public void removeData(int position) {
        list.remove(position);
        this.notifyItemRemoved(position);
        // Removing index 1 from 5 items leaves 4, so rows 1 to 3 (3 rows) are redrawn.
        this.notifyItemRangeChanged(position,list.size()-position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup content;
        public ImageView item_adapter_cardbrand_img;

        public MyViewHolder(View itemView) {
            super(itemView);

        }
    }
}
