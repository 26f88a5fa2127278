/*
 * Lists P2P devices in a RecyclerView. Each row shows the device serial number and an online or
 * offline label coloured by its connection state. Each row's root view carries its position as a
 * tag, and onClick passes that position to onItemCallback. The list passed in is kept without
 * copying, so addData and removeData also change the caller's list.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.P2P.P2PClient;
import com.evrino.rollereye.R;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {

    private List<P2PClient> list;
    private Context context;
    private onItemCallback itemCallback;


    public DeviceListAdapter(Context context, List<P2PClient> list, final onItemCallback itemCallback) {
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_adapter_device_list, parent, false);

        MyViewHolder holder = new MyViewHolder(view);
        // Child views are looked up once here and reused on every bind.
        holder.content = (ViewGroup)view;
        holder.item_adapter_device_sn = view.findViewById(R.id.item_adapter_device_sn);
        holder.item_adapter_device_status = view.findViewById(R.id.item_adapter_device_status);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        holder.item_adapter_device_sn.setText(list.get(position).getSn());
        // Both branches set the text and the colour, so a recycled row never keeps the other
        // state's colour.
        if(list.get(position).isConnected()){
            holder.item_adapter_device_status.setText(R.string.online);
            holder.item_adapter_device_status.setTextColor(context.getResources().getColor(R.color.blue_light));
        }
        else{
            holder.item_adapter_device_status.setText(R.string.offline);
            holder.item_adapter_device_status.setTextColor(context.getResources().getColor(R.color.grey));
        }

        // The tag is reset on every bind, so a click reports the row's current position.
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View v) {

        // Only a view with id item_adapter_device_ly is handled, so the root of the row layout
        // must have that id.
        switch (v.getId()) {
            case R.id.item_adapter_device_ly:
                itemCallback.onItemClick(v,(Integer) v.getTag());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return list!=null?list.size():0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup content;
        public TextView item_adapter_device_sn;
        public TextView item_adapter_device_status;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface onItemCallback{
        void onItemClick(View view, int position);
    }

    @Override
    public void updateUI() {
        notifyDataSetChanged();
    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    @Override
    public void addDataAndUpdateUI(List<?> list) {

    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {
        // Swaps in the given list reference without copying it; the cast is unchecked, so the
        // elements must be P2PClient.
        this.list = (List<P2PClient>) list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object data) {
        // Rows from the insertion point onward are rebound so their position tags shift too;
        // inserting at 0 into 3 entries rebinds all 4 rows.
        list.add(position, (P2PClient) data);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // After a removal, the rows from position onward are rebound with their new positions.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size()-position);
    }
}
