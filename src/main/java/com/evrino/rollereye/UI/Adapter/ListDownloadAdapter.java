/*
 * Lists cloud-saved scratch entries in a RecyclerView. Each row shows a name and a date, plus a
 * delete button and a download button. Both buttons carry the row position as a tag and share this
 * adapter as their click listener. onClick tells them apart by view id and forwards the position
 * to the matching onItemCallback method. removeData edits the list given to the constructor, which
 * is kept without copying.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.ServerBean.CloudScratchBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class ListDownloadAdapter extends RecyclerView.Adapter<ListDownloadAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {

    private List<CloudScratchBean.DataBean> dataList;
    private Context mContext;
    private onItemCallback itemCallback;

    @Override
    public void updateUI() {
        notifyDataSetChanged();
    }

    @Override
    public void removeData(int position) {

        // Removing shifts the rows below, so they are rebound to get new position tags; removing
        // at 1 from 4 rows rebinds positions 1 and 2.
        dataList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, dataList.size()-position);
    }

    /**
     * Host actions for the two buttons; the position passed is the one tagged at the row's last
     * bind.
     */
    public interface onItemCallback {
        void deleteCloudItem(View view, int position);

        void downloadCloudItem(View view, int position);
    }
    @Override
    public void onClick(View v) {

        // Clicks from any view other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.item_adapter_scratch_delete_btn:
                itemCallback.deleteCloudItem(v,(Integer) v.getTag());
                break;

            case R.id.item_adapter_scratch_download_btn:
                itemCallback.downloadCloudItem(v,(Integer) v.getTag());
                break;
            default:
                break;
        }
    }

    public ListDownloadAdapter(Context context, List<CloudScratchBean.DataBean> list,final onItemCallback itemCallback){
        this.dataList = list;
        this.mContext = context;
        this.itemCallback = itemCallback;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return dataList!=null?dataList.size():0;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // All child views are looked up once per holder and reused on every bind.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_adapter_scratch_download, viewGroup, false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.content = (ViewGroup)view;
        holder.item_adapter_scratch_download_name = view.findViewById(R.id.item_adapter_scratch_download_name);
        holder.item_adapter_scratch_download_time = view.findViewById(R.id.item_adapter_scratch_download_time);
        holder.item_adapter_scratch_delete_btn = view.findViewById(R.id.item_adapter_scratch_delete_btn);
        holder.item_adapter_scratch_download_btn = view.findViewById(R.id.item_adapter_scratch_download_btn);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        holder.item_adapter_scratch_download_name.setText(dataList.get(i).getName());
        holder.item_adapter_scratch_download_time.setText(dataList.get(i).getDate());
        // Listener and tag are set on every bind, so a recycled button reports this row's
        // position.
        holder.item_adapter_scratch_delete_btn.setOnClickListener(this);
        holder.item_adapter_scratch_delete_btn.setTag(i);
        holder.item_adapter_scratch_download_btn.setOnClickListener(this);
        holder.item_adapter_scratch_download_btn.setTag(i);
    }

    @Override
    public void addDataAndUpdateUI(List<?> list) {

    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {


    }

    @Override
    public void addData(int position, Object data) {

    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

        public ViewGroup content;
        TextView item_adapter_scratch_download_name;
        TextView item_adapter_scratch_download_time;
        ImageButton item_adapter_scratch_delete_btn;
        ImageButton item_adapter_scratch_download_btn;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
