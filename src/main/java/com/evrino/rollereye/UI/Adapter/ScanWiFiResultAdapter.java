/*
 * Lists Wi-Fi scan results by SSID, with a signal icon chosen from each result's level, and
 * reports taps on a row through onItemCallback with the row position. The holder caches the SSID
 * text and level icon views once, when it is created. Each bind sets the text, the icon, the click
 * listener and the position tag that onClick reads back. The list passed to the constructor or to
 * setDataAndUpdateUI is the same object that addData and removeData change.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class ScanWiFiResultAdapter extends RecyclerView.Adapter<ScanWiFiResultAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {
    private Context context;
    private List<ScanResult> list;
    private onItemCallback itemCallback;
    public ScanWiFiResultAdapter(Context context, List<ScanResult> list, onItemCallback itemCallback){
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup content;
        public ImageView item_adapter_scan__wifi_level;
        public TextView item_adapter_scan__wifi_ssid;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_scan_wifi_result,parent,false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.content = (ViewGroup) view;
        holder.item_adapter_scan__wifi_ssid = view.findViewById(R.id.item_adapter_scan__wifi_ssid);
        holder.item_adapter_scan__wifi_level = view.findViewById(R.id.item_adapter_scan__wifi_level);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.item_adapter_scan__wifi_ssid.setText(list.get(position).SSID);
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
        // level is the scan result's signal strength in dBm, so values closer to zero are
        // stronger.
        int iRssi = list.get(position).level;
        // 0 to -50 picks the _4 icon, -51 to -70 the _3 icon and -71 to -80 the _2 icon. Anything
        // else, including values below -80 or above 0, gets the _1 icon. For example, -65 fails
        // the first test and passes the second, giving _3.
        if(iRssi>=-50 && iRssi<=0){
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_4_white);
        }else if(iRssi<-50 && iRssi>=-70){
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_3_white);
        }else if(iRssi<-70 && iRssi>=-80){
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_2_white);
        }else {
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_1_white);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only a view with this id reaches the callback; the row root registered in
            // onBindViewHolder is the view that arrives here, so its layout id has to match.
            case R.id.item_adapter_scan_wifi_ly:
                itemCallback.onItemClick(v,(int)v.getTag());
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
        list.add(position, (ScanResult) data);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
        list.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their position tags shift down; removing index
        // 1 from 5 items rebinds indexes 1 to 3.
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void addDataAndUpdateUI(List list) {

    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    public interface onItemCallback {
        void onItemClick(View v,int position);
    }
}
