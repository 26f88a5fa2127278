/*
 * Shows WayPointBean entries as RecyclerView rows, each with the bean's name and an icon that is
 * visible only on the row whose name matches patrolName. onCreateViewHolder inflates a row and
 * caches its title and icon views in MyViewHolder. onBindViewHolder fills those views and stores
 * the row position as the root view's tag. Clicks and long clicks on that root go back through
 * onItemCallback with the tagged position. The AdapterInterface methods edit the shared list and
 * notify the RecyclerView, so rows and their tags are rebound.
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

import com.evrino.rollereye.Bean.WayPointBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener, View.OnLongClickListener{
    private Context context;
    private List<WayPointBean> list;
    private onItemCallback itemCallback;
    /**
     * Compared with each row name during binding; the empty default makes every row white with no
     * icon until a name is set.
     */
    private String patrolName="";


    public RouteAdapter(Context context, List<WayPointBean> list, onItemCallback itemCallback){
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    public String getPatrolName() {
        return patrolName;
    }

    public void setPatrolName(String patrolName) {
        this.patrolName = patrolName;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_route,parent,false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.content = (ViewGroup) view;
        holder.item_adapter_route_title = view.findViewById(R.id.item_adapter_route_title);
        holder.item_adapter_route_video = view.findViewById(R.id.item_adapter_route_video);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.item_adapter_route_title.setText(list.get(position).getName());
        // Each bind first resets to a hidden icon and grey text, because a recycled holder may
        // still carry another row's highlight.
        holder.item_adapter_route_video.setVisibility(View.INVISIBLE);

        holder.item_adapter_route_title.setTextColor(context.getColor(R.color.grey));
        // A null patrolName leaves every row grey. With patrolName "A" and rows "A" and "B", only
        // "A" shows the icon and white text, and "B" stays grey. An empty patrolName turns every
        // row white without icons, unless a row's own name is also empty, which counts as a match.
        if(patrolName!=null) {
            if (patrolName.equals(list.get(position).getName())) {
                holder.item_adapter_route_video.setVisibility(View.VISIBLE);
                holder.item_adapter_route_title.setTextColor(context.getColor(R.color.white));
            } else if(patrolName.equals("")){
                holder.item_adapter_route_title.setTextColor(context.getColor(R.color.white));
            }
        }

        // onClick and onLongClick read this tag back; it stays correct after inserts and removals
        // only because addData and removeData rebind the shifted rows.
        holder.content.setTag(position);
        holder.content.setOnClickListener(this);
        holder.content.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_adapter_route_ly:
                itemCallback.onItemClick(v,(int)v.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.item_adapter_route_ly:
                itemCallback.onItemLongClick(v,(int)v.getTag());
                break;
            default:
                break;
        }
        // Returning true consumes the long press, so onClick is not also delivered for the same
        // gesture.
        return true;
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
        list.add(position, (WayPointBean) data);
        notifyItemInserted(position);
        // Rebinding from position to the end refreshes the tags of shifted rows; inserting at 2
        // into 5 items gives size 6 and rebinds rows 2 to 5 (count 4).
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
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

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup content;
        public ImageView item_adapter_route_video;
        public TextView item_adapter_route_title;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface onItemCallback {
        void onItemClick(View v,int position);
        void onItemLongClick(View v,int position);
    }

}
