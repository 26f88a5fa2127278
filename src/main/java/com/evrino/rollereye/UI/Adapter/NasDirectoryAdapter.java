/*
 * Lists directory names as plain strings and marks the one equal to savePath with an icon. Rows
 * are bound from the string list, and a click on a row is passed back with the position stored in
 * its tag. The AdapterInterface methods swap, insert into or remove from that list before
 * notifying the RecyclerView. savePath is read only during binding, so after setSavePath the
 * caller needs a rebind such as updateUI() for the mark to move.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class NasDirectoryAdapter extends RecyclerView.Adapter<NasDirectoryAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {
    private Context context;
    private List<String> list;
    private NasDirectoryAdapter.onItemCallback itemCallback;
    /**
     * Null means no directory is marked; otherwise a row matches only by exact string equality
     * with its list entry.
     */
    private String savePath=null;

    public NasDirectoryAdapter(Context context, List<String> list, NasDirectoryAdapter.onItemCallback itemCallback) {
        super();
        this.context = context;
        this.list = list;
        this.itemCallback=itemCallback;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    @Override
    public NasDirectoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_adapter_nas_directory,parent,false);
        NasDirectoryAdapter.MyViewHolder viewHolder =new NasDirectoryAdapter.MyViewHolder(view);
        // The inflated root itself serves as the container that carries the click listener and the
        // position tag.
        viewHolder.content=(ViewGroup)view;
        viewHolder.item_adapter_nas_directory_name=view.findViewById(R.id.item_adapter_nas_directory_name);
        viewHolder.item_adapter_nas_directory_img=view.findViewById(R.id.item_adapter_nas_directory_img);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NasDirectoryAdapter.MyViewHolder holder, int position) {
        // The icon is hidden first on each bind because holders are recycled, then shown only on
        // the row whose name equals savePath.
        holder.item_adapter_nas_directory_img.setVisibility(View.INVISIBLE);
        holder.item_adapter_nas_directory_name.setText(list.get(position));
        if(savePath !=null && list.get(position).equals(savePath))
        {
            holder.item_adapter_nas_directory_img.setVisibility(View.VISIBLE);
        }
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on a view with this id are forwarded, with the position saved as the tag in
        // onBindViewHolder.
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
        // Replaces the list reference with the caller's list rather than copying it, then redraws
        // every row.
        this.list= (List<String>) list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object object) {
        String nas= (String)object;
        // After inserting, the range change rebinds every row from position to the end so their
        // stored position tags match their new indices.
        this.list.add(position,nas);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, this.list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // Example: with 4 names, removing index 0 leaves 3, and rows 0 to 2 are rebound so their
        // tags shift down by one.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        public ViewGroup content;
        public TextView item_adapter_nas_directory_name;
        public ImageView item_adapter_nas_directory_img;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface onItemCallback{
        public void onItemClick(View view, int position);
    }
}
