/*
 * Shows scratch entries as two kinds of row: an entry with a null URL becomes a head row, and any
 * other entry becomes a content row with name, creation time, new-item flag and customer button.
 * getItemViewType picks the kind, and onCreateViewHolder inflates the matching layout into
 * HolderTypeTwo or HolderTypeThree. onBindViewHolder then calls the bind method for that holder.
 * Content rows clear the flag on any entry whose name SharedPreferenceData stores as read. Each
 * clickable view keeps its row position as a tag, and onClick sends head taps to onItemAdd, row
 * taps to onItemClick and button taps to onItemCustomer.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.ScratchBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.DataBase.SharedPreferenceData;
import com.evrino.rollereye.R;

import java.util.List;

public class ScratchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterInterface, View.OnClickListener {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the code
     * relies only on the two differing.
     */
    public final int HEAD = 291;
    public final int CONTENT = 292;
    private Context context;
    private List<ScratchBean> list;
    private onItemCallback itemCallback;
    private LayoutInflater inflater;
    private Handler handler = new Handler();

    public ScratchListAdapter(Context context, List<ScratchBean> list, onItemCallback itemCallback){
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(context);
        switch (viewType){
            case HEAD:
                View itemViewHead = inflater.inflate(R.layout.item_adapter_scratch_head, parent, false);
                return new HolderTypeTwo(itemViewHead);
            case CONTENT:
                View itemViewTeleOne = inflater.inflate(R.layout.item_adapter_scratch_content, parent, false);
                return new HolderTypeThree(itemViewTeleOne);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches by holder class, which matches the view type because onCreateViewHolder
        // builds one holder class per type.
        if(holder instanceof HolderTypeTwo){
            bindTypeTwo((HolderTypeTwo) holder, position);
        }else if(holder instanceof HolderTypeThree){
            bindTypeThree((HolderTypeThree) holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null URL marks a head row, so any bean without a URL is shown with the head layout at
        // its position, and every other bean gets the content layout.
        if(list.get(position).getUrl() == null){
            return HEAD;
        }else if(list.get(position).getUrl() != null){

        }
        return CONTENT;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manger = recyclerView.getLayoutManager();
        if(manger instanceof GridLayoutManager){
            GridLayoutManager gridLayoutManager = (GridLayoutManager) manger;
        }
    }

    public class HolderTypeTwo extends RecyclerView.ViewHolder {
        private ViewGroup content;

        public HolderTypeTwo(@NonNull View itemView) {
            super(itemView);
            content = (ViewGroup) itemView;
        }
    }

    public class HolderTypeThree extends RecyclerView.ViewHolder{
        private ViewGroup content;
        public TextView name;
        public TextView time;
        public ImageView flag;
        public Button customer;

        public HolderTypeThree(@NonNull View itemView) {
            super(itemView);
            content = (ViewGroup) itemView;
            name = itemView.findViewById(R.id.item_adapter_scratch_content_name);
            time = itemView.findViewById(R.id.item_adapter_scratch_content_time);
            flag = itemView.findViewById(R.id.item_adapter_scratch_content_new_flag);
            customer = itemView.findViewById(R.id.item_adapter_scratch_content_customer);
        }
    }

    private void bindTypeThree(HolderTypeThree holder, int position) {
        holder.name.setText(list.get(position).getName());
        holder.time.setText(list.get(position).getCreateTime());
        // The read names are fetched from preferences on every bind. A match sets the bean's flag
        // to 0 in the list itself, so later binds of that same bean stay unflagged.
        String[] keys = SharedPreferenceData.getScratchReadName(context);
        for(int i=0;i<keys.length;i++){
            if(list.get(position).getName().equals(keys[i])){
                list.get(position).setFlag(0);
            }
        }
        // Only a flag of exactly 1 shows the new marker; GONE rather than INVISIBLE frees the
        // marker's space in the row.
        if(list.get(position).getFlag() == 1){
            holder.flag.setVisibility(View.VISIBLE);
        }else {
            holder.flag.setVisibility(View.GONE);
        }
        // The row and its customer button get the same listener and position tag, and onClick
        // separates them by view id.
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
        holder.customer.setOnClickListener(this);
        holder.customer.setTag(position);
    }

    /**
     * The head row needs only its click listener and tag; its tapped position goes to onItemAdd.
     */
    private void bindTypeTwo(HolderTypeTwo holder, int position) {
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_adapter_scratch_head_ly:
                itemCallback.onItemAdd(v,(int)v.getTag());
                break;
            case R.id.item_adapter_scratch_content_ry:
                itemCallback.onItemClick(v,(int)v.getTag());
                break;
            case R.id.item_adapter_scratch_content_customer:
                itemCallback.onItemCustomer(v,(int)v.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public void updateUI() {
        notifyDataSetChanged();
    }

    @Override
    public void setDataAndUpdateUI(List list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object data) {
        list.add(position, (ScratchBean) data);
        notifyItemInserted(position);
        // Rows from the insert point to the end are rebound so their position tags follow the
        // shifted beans.
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // Removes by index, and later rows are rebound so their tags drop by one; removing index 0
        // from 4 items rebinds indexes 0 to 2.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void addDataAndUpdateUI(List list) {

    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    public interface onItemCallback {
        void onItemClick(View v, int position);
        void onItemAdd(View v, int position);
        void onItemCustomer(View v, int position);
    }
}
