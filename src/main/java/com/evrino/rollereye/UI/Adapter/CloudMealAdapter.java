/*
 * Lists purchasable plans, each with name, description, price and an order button. The adapter
 * itself is the click listener shared by every order button. Each bind stores the row position in
 * the button's tag, and onClick passes that position to the host through onItemCallback. The
 * AdapterInterface methods change the held list in place or replace it, then notify RecyclerView.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.ServerBean.ProductsBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.Collection;
import java.util.List;

public class CloudMealAdapter extends RecyclerView.Adapter<CloudMealAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so the insert, remove and append methods also change the caller's list.
     */
    private List<ProductsBean.DataBean> list;
    /**
     * Host that receives order taps; it must not be null, because onClick calls it without a
     * check.
     */
    private onItemCallback itemCallback;

    public  CloudMealAdapter(Context context, List<ProductsBean.DataBean> list, onItemCallback itemCallback){
        this.context=context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_meal,parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        myViewHolder.content=view.findViewById(R.id.item_adapter_meal_ry);
        myViewHolder.item_adapter_meal_title = view.findViewById(R.id.item_adapter_meal_title);
        myViewHolder.item_adapter_meal_tips = view.findViewById(R.id.item_adapter_meal_tips);
        myViewHolder.item_adapter_meal_order= view.findViewById(R.id.item_adapter_meal_order);
        myViewHolder.item_adapter_meal_number= view.findViewById(R.id.item_adapter_meal_number);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull  MyViewHolder holder, int position) {
        holder.item_adapter_meal_title.setText(list.get(position).getName());
        holder.item_adapter_meal_tips.setText(list.get(position).getDescription());
        // The price is divided by 100 as a float, so 1999 shows "$19.99", 1990 shows "$19.9" and
        // 1000 shows "$10.0".
        holder.item_adapter_meal_number.setText("$"+list.get(position).getPrice()/100.0f);
        // One listener serves every row. The tag is reset on each bind, so a recycled button
        // reports the row it now shows.
        holder.item_adapter_meal_order.setOnClickListener(this);
        holder.item_adapter_meal_order.setTag(position);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_adapter_meal_order:
                // The tag holds the boxed Integer position from the last bind, unboxed here for
                // the callback.
                itemCallback.onItemClick(v,(int)v.getTag());
                break;
        }
    }

    @Override
    public int getItemCount() {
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
        // Unchecked cast: callers must pass ProductsBean.DataBean items.
        this.list.addAll((Collection<? extends ProductsBean.DataBean>) list);
        this.notifyDataSetChanged();
    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {
        this.list = (List<ProductsBean.DataBean>) list;
        this.notifyDataSetChanged();
    }

    @Override
    public void clearDataAndUpdateUI() {
    }

    @Override
    public void addData(int position, Object item) {
        list.add(position,(ProductsBean.DataBean)item);
        this.notifyItemInserted(position);
        // Redraws from the insertion point to the end, so the positions stored in later rows' tags
        // are refreshed.
        this.notifyItemRangeChanged(position,list.size() - position);
    }

    @Override
    public void removeData(int position) {
        list.remove(position);
        this.notifyItemRemoved(position);
        // Redraws the rows after the removed one so their tags pick up their shifted positions.
        this.notifyItemRangeChanged(position,list.size()-position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup content;
        public TextView item_adapter_meal_title;
        public TextView item_adapter_meal_tips;
        public Button item_adapter_meal_order;
        public TextView item_adapter_meal_number;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the host screen; i is the index into this adapter's list at the time of the
     * last bind.
     */
    public interface onItemCallback{
        void onItemClick(View v,int i);
    }


}
