/*
 * Lists recommended scratch entries in a RecyclerView, showing name, date, author and description,
 * with one download button per row. The button's tag holds the row position, and its click,
 * handled by this adapter, is passed to onItemCallback.downloadRecommendItem. removeData edits the
 * list given to the constructor, which is kept without copying.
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

import com.evrino.rollereye.Bean.ServerBean.RecommendScratchBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class ListRecommendAdapter extends RecyclerView.Adapter<ListRecommendAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener{

    private List<RecommendScratchBean.DataBean> dataList;
    private Context mContext;
    private onItemCallback itemCallback;

    @Override
    public void updateUI() {
        notifyDataSetChanged();
    }


    @Override
    public void removeData(int position) {
        // Rows after the removed one are rebound so their button tags match the new positions;
        // removing at 3 from 5 rows rebinds position 3 only.
        dataList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, dataList.size()-position);
    }

    /**
     * Single host action: download the entry at the given position.
     */
    public interface onItemCallback {
        void downloadRecommendItem(View view, int position);

    }

    @Override
    public void onClick(View v) {

        // Only the download button id is handled, and clicks from other views are ignored.
        switch (v.getId()) {
            case R.id.item_adapter_scratch_recommend_btn:
                itemCallback.downloadRecommendItem(v,(Integer) v.getTag());
                break;

            default:
                break;
        }
    }

    public ListRecommendAdapter(Context context, List<RecommendScratchBean.DataBean> list,final onItemCallback itemCallback){
        this.dataList = list;
        this.mContext = context;
        this.itemCallback = itemCallback;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        return dataList!=null?dataList.size():0;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Child views are looked up once per holder and reused on each bind.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_adapter_scratch_recommend, viewGroup, false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.content = (ViewGroup)view;
        holder.item_adapter_scratch_recommend_name = view.findViewById(R.id.item_adapter_scratch_recommend_name);
        holder.item_adapter_scratch_recommend_time = view.findViewById(R.id.item_adapter_scratch_recommend_time);
        holder.item_adapter_scratch_recommend_btn = view.findViewById(R.id.item_adapter_scratch_recommend_btn);
        holder.item_adapter_scratch_recommend_author = view.findViewById(R.id.item_adapter_scratch_recommend_author);
        holder.item_adapter_scratch_recommend_description = view.findViewById(R.id.item_adapter_scratch_recommend_description);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
        holder.item_adapter_scratch_recommend_name.setText(dataList.get(i).getName());
        holder.item_adapter_scratch_recommend_time.setText(dataList.get(i).getDate());
        // Listener and tag are reset on every bind, so a recycled button reports this row's
        // position.
        holder.item_adapter_scratch_recommend_btn.setOnClickListener(this);
        holder.item_adapter_scratch_recommend_btn.setTag(i);
        holder.item_adapter_scratch_recommend_author.setText(dataList.get(i).getAuthor());
        holder.item_adapter_scratch_recommend_description.setText(dataList.get(i).getDescription());
    }

    @Override
    public void addDataAndUpdateUI(List<?> list) {

    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    @Override
    public void addData(int position, Object data) {

    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {

    }

    /**
     * Holder for one recommendation row; its fields are filled in onCreateViewHolder rather than
     * in the constructor.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        public ViewGroup content;
        TextView item_adapter_scratch_recommend_name;
        TextView item_adapter_scratch_recommend_time;
        TextView item_adapter_scratch_recommend_description;
        TextView item_adapter_scratch_recommend_author;
        ImageButton item_adapter_scratch_recommend_btn;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
