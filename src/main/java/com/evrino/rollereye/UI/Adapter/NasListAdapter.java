/*
 * Shows a list of entries in a RecyclerView, each entry a map whose "name" and "ip" values fill
 * the two text lines of a row. Clicking a row passes its bound position, kept as the view tag, to
 * the onItemCallback from the constructor. The AdapterInterface methods replace the list, insert
 * into it or remove from it, and notify the RecyclerView so positions and tags stay in step.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;
import java.util.Map;

public class NasListAdapter extends RecyclerView.Adapter <NasListAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {

    private Context context;
    private List<Map<String, String>> list;
    private NasListAdapter.onItemCallback itemCallback;

    public NasListAdapter(Context context, List<Map<String, String>> list, NasListAdapter.onItemCallback itemCallback) {
        super();
        this.context = context;
        this.list = list;
        this.itemCallback=itemCallback;
    }

    @Override
    public NasListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_adapter_scan_nas_result,parent,false);
        NasListAdapter.MyViewHolder viewHolder =new NasListAdapter.MyViewHolder(view);
        // The inflated root is the container that takes the click listener and the position tag.
        viewHolder.content=(ViewGroup)view;
        viewHolder.item_adapter_scan_nas_name=view.findViewById(R.id.item_adapter_scan_nas_name);
        viewHolder.item_adapter_scan_nas_ip=view.findViewById(R.id.item_adapter_scan_nas_ip);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NasListAdapter.MyViewHolder holder, int position) {
        Map<String, String> nas= list.get(position);
        // A key missing from the map gives null from Map.get, and TextView shows null as empty
        // text.
        holder.item_adapter_scan_nas_name.setText(nas.get("name"));
        holder.item_adapter_scan_nas_ip.setText(nas.get("ip"));
        holder.content.setOnClickListener(this);
        // The position stored here is what onClick later reports, so it goes stale if rows move
        // without a rebind.
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // Clicks are forwarded only when the clicked view carries this id.
        if (v.getId() == R.id.item_adapter_scan_nas_ly) {
            itemCallback.onItemClick(v, (int) v.getTag());
        }
    }

    @Override
    public int getItemCount() {
        if(list != null){
            return list.size();
        }else{
            return 0;
        }
    }

    @Override
    public void updateUI() {
        notifyDataSetChanged();
    }

    @Override
    public void addDataAndUpdateUI (List<?> list) {}

    @Override
    public void clearDataAndUpdateUI() {}
    @Override
    public void setDataAndUpdateUI (List<?> list) {
        // The caller's list object is kept directly and every row is redrawn.
        this.list= (List<Map<String, String>>)list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object object) {
        Map<String, String> nas= (Map<String, String>)object;
        // The inserted map is shared, not copied; the range change rebinds the rows from position
        // to the end so their tags follow the shift.
        this.list.add(position,nas);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, this.list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // Example: with 3 entries, removing 2 leaves 2, and the range count is 0, so no further
        // rows need rebinding.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        public ViewGroup content;
        public TextView item_adapter_scan_nas_name;
        public TextView item_adapter_scan_nas_ip;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface onItemCallback{
        public void onItemClick(View view, int position);
    }
}
