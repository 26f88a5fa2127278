/*
 * Lists cloud-storage orders with name, purchase date, id, expiry, validity in days, amount and a
 * colored status. Pay and cancel buttons appear only for status values below 4. Both buttons share
 * this adapter as their click listener, with the row position stored in each button's tag. onClick
 * uses the button id to pick which onItemCallback method gets that position. The AdapterInterface
 * methods change the held list, then notify RecyclerView.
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

import com.evrino.rollereye.Bean.ServerBean.CloudOrderBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.Collection;
import java.util.List;

public class CloudOrderAdapter extends RecyclerView.Adapter<CloudOrderAdapter.MyViewHolder> implements View.OnClickListener ,AdapterInterface{

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so the insert, remove and append methods also change the caller's list.
     */
    private List<CloudOrderBean.DataBean> list;
    private onItemCallback itemCallback;

    public  CloudOrderAdapter(Context context, List<CloudOrderBean.DataBean> list, onItemCallback itemCallback){
        this.context=context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @NonNull
    @Override
    public CloudOrderAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_order,parent,false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        myViewHolder.content=view.findViewById(R.id.item_adapter_meal_ry);
        myViewHolder.item_adapter_order_title = view.findViewById(R.id.item_adapter_order_title);
        myViewHolder.item_adapter_orfer_purchase_tv = view.findViewById(R.id.item_adapter_orfer_purchase_tv);
        myViewHolder.item_adapter_order_id_tv= view.findViewById(R.id.item_adapter_order_id_tv);
        myViewHolder.item_adapter_order_expiration_tv= view.findViewById(R.id.item_adapter_order_expiration_tv);
        myViewHolder.item_adapter_order_status_tv= view.findViewById(R.id.item_adapter_order_status_tv);
        myViewHolder.item_adapter_order_validity_period_tv= view.findViewById(R.id.item_adapter_order_validity_period_tv);
        myViewHolder.item_adapter_order_number = view.findViewById(R.id.item_adapter_order_number);
        myViewHolder.item_adapter_order_paid = view.findViewById(R.id.item_adapter_order_paid);
        myViewHolder.item_adapter_order_cancel = view.findViewById(R.id.item_adapter_order_cancel);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull  CloudOrderAdapter.MyViewHolder holder, int position) {
        // Read once so every field of this row comes from the same entry.
        CloudOrderBean.DataBean dataBean = list.get(position);

        holder.item_adapter_order_title.setText(dataBean.getName());
        holder.item_adapter_orfer_purchase_tv.setText(dataBean.getDate());
        holder.item_adapter_order_id_tv.setText(dataBean.getId());
        holder.item_adapter_order_expiration_tv.setText(dataBean.getExpireDate());
        // No separator is added, so any space between the number and the unit must come from the
        // Days string.
        holder.item_adapter_order_validity_period_tv.setText(dataBean.getDuration()+context.getString(R.string.Days));
        // The amount is divided by 100 as a float: 2500 shows "$25.0" and 999 shows "$9.99".
        holder.item_adapter_order_number.setText("$"+dataBean.getAmount()/100.0f);

        // Both buttons are hidden on every bind because holders are recycled. Without this, a row
        // reused after an unpaid order would keep showing pay and cancel.
        holder.item_adapter_order_paid.setVisibility(View.GONE);
        holder.item_adapter_order_cancel.setVisibility(View.GONE);

        // Status mapping: below 4 (for example 0) is unpaid, red, with both buttons shown. Exactly
        // 4 is paid and 5 is payment successful, both light blue. Any higher value, such as 6, is
        // shown as closed in red.
        if(dataBean.getStatus()<4){
            // 未支付
            holder.item_adapter_order_status_tv.setText(R.string.Unpaid);
            holder.item_adapter_order_status_tv.setTextColor(context.getColor(R.color.red_cicle));
            holder.item_adapter_order_paid.setVisibility(View.VISIBLE);
            holder.item_adapter_order_cancel.setVisibility(View.VISIBLE);
        }else if (dataBean.getStatus()==4){
            // 已支付
            holder.item_adapter_order_status_tv.setText(R.string.Paid);
            holder.item_adapter_order_status_tv.setTextColor(context.getColor(R.color.blue_light));
        }else if (dataBean.getStatus()==5){
            holder.item_adapter_order_status_tv.setText(R.string.Payment_Successful);
            holder.item_adapter_order_status_tv.setTextColor(context.getColor(R.color.blue_light));
        }else{
            // 关闭状态
            holder.item_adapter_order_status_tv.setText(R.string.Payment_Closed);
            holder.item_adapter_order_status_tv.setTextColor(context.getColor(R.color.red_cicle));
        }


        // Listeners and tags are set even when the buttons are hidden; only visible ones can be
        // tapped.
        holder.item_adapter_order_paid.setOnClickListener(this);
        holder.item_adapter_order_paid.setTag(position);
        holder.item_adapter_order_cancel.setOnClickListener(this);
        holder.item_adapter_order_cancel.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // Button ids choose between the two callbacks; taps on any other view are ignored.
        switch (v.getId()){
            case R.id.item_adapter_order_cancel:
                itemCallback.onItemCancelClick(v,(int)v.getTag());
                break;
            case R.id.item_adapter_order_paid:
                itemCallback.onItemPayClick(v,(int)v.getTag());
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
        // Unchecked cast: callers must pass CloudOrderBean.DataBean items.
        this.list.addAll((Collection<? extends CloudOrderBean.DataBean>) list);
        this.notifyDataSetChanged();
    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {
        this.list = (List<CloudOrderBean.DataBean>) list;
        this.notifyDataSetChanged();
    }

    @Override
    public void clearDataAndUpdateUI() {
    }

    @Override
    public void addData(int position, Object item) {
        list.add(position,(CloudOrderBean.DataBean)item);
        this.notifyItemInserted(position);
        // Redraws from the insertion point on, so later rows rebind with their shifted positions
        // in the button tags.
        this.notifyItemRangeChanged(position,list.size() - position);
    }

    @Override
    public void removeData(int position) {
        list.remove(position);
        this.notifyItemRemoved(position);
        // Redraws the rows after the removed index so their tags match their new positions.
        this.notifyItemRangeChanged(position,list.size()-position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup content;
        public TextView item_adapter_order_title;
        public TextView item_adapter_orfer_purchase_tv;
        public TextView item_adapter_order_id_tv;
        public TextView item_adapter_order_expiration_tv;
        public TextView item_adapter_order_status_tv;
        public TextView item_adapter_order_validity_period_tv;
        public TextView item_adapter_order_number;
        public Button item_adapter_order_paid;
        public Button item_adapter_order_cancel;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the host; i is the list index stored in the tapped button's tag.
     */
    public interface onItemCallback{
        void onItemPayClick(View v,int i);
        void onItemCancelClick(View v,int i );
    }


}
