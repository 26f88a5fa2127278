/*
 * Lists scanned Wi-Fi networks as RecyclerView rows, each with its SSID and a signal icon chosen
 * from four drawables by the network's signal value. onCreateViewHolder looks the row views up
 * once and stores them in MyViewHolder's public fields. onBindViewHolder fills those views, sets
 * the adapter as the row's click listener and puts the position in the row's tag. onClick reads
 * the tag back and reports it to onItemCallback. The list is held by reference, so addData and
 * removeData change the caller's list.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.WiFListBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class WiFiListAdapter extends RecyclerView.Adapter<WiFiListAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {

    private Context context;
    private List<WiFListBean.BodyBean.WifisBean> list;
    private onItemCallback itemCallback;

    public WiFiListAdapter(Context context, List<WiFListBean.BodyBean.WifisBean> list, onItemCallback itemCallback) {
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    public interface onItemCallback {
        void onItemClick(View view, final int index);
    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_adapter_scan_wifi_result, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        // The holder's fields are set here because its constructor leaves them null. A
        // MyViewHolder built any other way would have no views.
        holder.content = (ViewGroup) view;
        holder.item_adapter_scan__wifi_ssid = view.findViewById(R.id.item_adapter_scan__wifi_ssid);
        holder.item_adapter_scan__wifi_level = view.findViewById(R.id.item_adapter_scan__wifi_level);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        holder.item_adapter_scan__wifi_ssid.setText(list.get(position).getSsid());
        // The tag carries the position to onClick. A click is forwarded only if the row's root
        // view has the id item_adapter_scan_wifi_ly.
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);

        // Bands: 0 to -50 gives four bars, -51 to -70 three, -71 to -80 two, and anything else
        // (below -80 or above 0) one. For example, -65 fails the first test and passes the second,
        // so it shows three bars.
        int level = list.get(position).getSignal();
        if (level >= -50 && level <= 0) { //best signal
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_4_white);
        } else if (level >= -70 && level < -50) { //good signal
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_3_white);
        } else if (level >= -80 && level < -70) { //low signal
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_2_white);
        } else { //worst signal
            holder.item_adapter_scan__wifi_level.setImageResource(R.drawable.ic_img_wifi_connect_1_white);
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves every row. Views are matched by id, and the position comes from the
        // tag set in onBindViewHolder.
        switch (view.getId()) {
            case R.id.item_adapter_scan_wifi_ly:
                itemCallback.onItemClick(view, (int) view.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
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
    public void setDataAndUpdateUI(List<?> myList) {
        // The cast is unchecked, so a list with the wrong element type only fails later, when
        // getSsid or getSignal is called on an item.
        this.list = (List<WiFListBean.BodyBean.WifisBean>) myList;
        notifyDataSetChanged();
    }

    @Override
    public void addDataAndUpdateUI(List<?> list) {

    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    @Override
    public void addData(int position, Object o) {
        // For example, inserting at 0 into 3 items gives size 4 and rebinds positions 0 through 3,
        // so each row's position tag matches its new index.
        list.add(position, (WiFListBean.BodyBean.WifisBean) o);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // For example, removing position 2 from 4 items leaves 3 and rebinds only position 2
        // (count 3 - 2 = 1).
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    /**
     * Plain holder whose fields are filled by onCreateViewHolder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup content;
        public TextView item_adapter_scan__wifi_ssid;
        public ImageView item_adapter_scan__wifi_level;

        public MyViewHolder(View view) {
            super(view);
        }
    }
}
