/*
 * Shows cloud-stored snapshots and recordings in a RecyclerView, with full-width divider rows
 * wherever an entry has no URL. getItemViewType picks the row kind, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder fills content rows from the bean at that position.
 * Each content row's root view carries its position as a tag, which onClick reads back. Outside
 * edit mode the tap is reported through onItemCallback; in edit mode it toggles the entry's id in
 * the shared selection set. The list passed in is kept without copying, so the data-changing
 * methods also alter the caller's list.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.CommonUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class CloudRecordAdapter extends RecyclerView.Adapter<CloudRecordAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener, View.OnLongClickListener{

    private List<CloudRecordBean> list;
    private Context context;
    private LayoutInflater inflater;
    private onItemCallback itemCallback;

    /**
     * Current mode, either MYLIVE_MODE_TOUCH or MYLIVE_MODE_EDIT; change it through setEditMode so
     * the selection is cleared and every row is rebound.
     */
    private int mEditMode = MYLIVE_MODE_TOUCH;      //编辑模式
    public static final int MYLIVE_MODE_TOUCH  = 0;         //触摸模式，不可编辑
    public static final int MYLIVE_MODE_EDIT  = 1;          //编辑模式，可多选条目

    /**
     * Ids of the entries ticked in edit mode. They are keyed by bean id rather than position, so a
     * selection stays with its entry when rows are inserted or removed.
     */
    private Set<Long> mSeleted = new HashSet<>();

    /**
     * Returns the live set, not a copy, so the caller sees later toggles, and any change it makes
     * shows up in the checkboxes on the next bind.
     */
    public Set<Long> getmSeleted() {
        return mSeleted;
    }
    /**
     * Clearing first means every mode change, even re-entering edit mode, starts with nothing
     * selected; the full refresh then shows or hides every checkbox.
     */
    public void setEditMode(int mEditMode){
        mSeleted.clear();
        this.mEditMode = mEditMode;
        notifyDataSetChanged();
    }

    /**
     * View-type values returned by getItemViewType and switched on in onCreateViewHolder and the
     * grid span lookup.
     */
    public final int CONTENT = 291;
    public final int DIVIDE = 292;
    private  boolean hasDivide = false;

    public boolean isHasDivide(){
        return  hasDivide;
    }
    public void setHasDivide(final boolean hasDivide){

        this.hasDivide = hasDivide;
    }
    public CloudRecordAdapter(Context context,List<CloudRecordBean>list,onItemCallback itemCallback){
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // CONTENT inflates the record card and DIVIDE inflates the divider layout; the holder
        // subclass created here decides which bind method onBindViewHolder calls.
        inflater = LayoutInflater.from(context);
        switch (viewType) {

            case CONTENT:
                View v = inflater.inflate(R.layout.item_adapter_cloud_record, parent, false);
                HolderTypeOne ho = new HolderTypeOne(v);
                return ho;
            case DIVIDE:
                View V = inflater.inflate(R.layout.item_adapter_cloud_divide, parent, false);
                HolderTypeTwo ht = new HolderTypeTwo(V);
                return ht;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // Dispatch goes by holder class rather than view type, and divider rows get nothing bound.
        if (holder instanceof HolderTypeOne) {

            bindTypeOne((HolderTypeOne) holder, position);
        } else {
            if (holder instanceof HolderTypeTwo)

                bindTypeTwo((HolderTypeTwo)holder, position);
        }
    }

    private void bindTypeTwo(HolderTypeTwo holder, int position) {

    }

    /**
     * Holders are recycled, so each view whose state depends on the entry is reset first: the
     * checkbox is hidden and unchecked, status and duration are hidden, and the cover is black.
     * Each is then set for this entry, so nothing from a previous row shows through.
     */
    private void bindTypeOne(HolderTypeOne holder, int position) {
        holder.item_adapter_cloud_record_createtime.setText(list.get(position).getDate());
        holder.item_adapter_cloud_record_filesize.setText(CommonUtils.sizeFromLong2Text(list.get(position).getFile_size()));
        holder.item_adapter_cloud_record_expire_date.setText(context.getString(R.string.record_expire_date) + list.get(position).getExpire_date());
        holder.item_adapter_cloud_record_check_box.setVisibility(View.GONE);
        holder.item_adapter_cloud_record_check_box.setChecked(false);
        // In edit mode the box is shown, and it is ticked only if this entry's id is in mSeleted.
        if(mEditMode == MYLIVE_MODE_EDIT){
            holder.item_adapter_cloud_record_check_box.setVisibility(View.VISIBLE);
            if(mSeleted.contains((list.get(position).getId()))){
                holder.item_adapter_cloud_record_check_box.setChecked(true);
            }
        }else{
            holder.item_adapter_cloud_record_check_box.setVisibility(View.GONE);
        }
        // The position tag is refreshed on every bind because onClick relies on it; this is why
        // addData and removeData rebind the rows after the change point.
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
        holder.item_adapter_cloud_record_cover_status.setVisibility(View.GONE);
        holder.item_adapter_cloud_record_duration.setVisibility(View.GONE);
        holder.item_adapter_cloud_record_cover.setImageResource(R.color.black);
        // Snapshots load the full image from url. Recordings load thumb_url and also show the
        // duration text and the status overlay. Any other file type keeps the black cover with
        // both of those hidden.
        if(list.get(position).getFile_type() == CloudRecordBean.type_snapshot){
            holder.item_adapter_cloud_record_duration.setVisibility(View.GONE);

            Glide.with(context).load(list.get(position).getUrl()).into(holder.item_adapter_cloud_record_cover);
        }
        else if(list.get(position).getFile_type() == CloudRecordBean.type_record){
            holder.item_adapter_cloud_record_cover_status.setVisibility(View.VISIBLE);
            holder.item_adapter_cloud_record_duration.setVisibility(View.VISIBLE);
            holder.item_adapter_cloud_record_duration.setText(CommonUtils.durationFormLong2Text(list.get(position).getDuration()));
            Glide.with(context).load(list.get(position).getThumb_url()).into(holder.item_adapter_cloud_record_cover);

            holder.item_adapter_cloud_record_cover_status.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public int getItemViewType(int position) {

        // A non-null url marks a content row and a null url marks a divider, so divider entries
        // are beans without a url.
        CloudRecordBean bean =list.get(position);
        if(bean.getUrl() != null){
            return CONTENT;
        }
        else if(bean.getUrl() == null){
            return DIVIDE;
        }
        return CONTENT;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Span sizes are set only for a grid layout. Content rows take one cell and dividers take
        // the whole row: with a span count of 3, a divider fills all 3 columns and starts a new
        // line.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof GridLayoutManager){

            final GridLayoutManager gridManager = (GridLayoutManager)manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    System.out.println(position +"--111111111111---"+list.size());
                    // Positions past the end of the list fall back to a single cell instead of
                    // calling list.get.
                    if(position >= list.size()){
                        return 1;
                    }
                    if(getItemViewType(position) == CONTENT){
                        return  1;
                    }

                    else{
                        return gridManager.getSpanCount();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // Only a view with id item_adapter_cloud_record_ry is handled, so the root of the record
        // layout must carry that id.
        switch (v.getId()) {
            case R.id.item_adapter_cloud_record_ry:
                if(mEditMode == MYLIVE_MODE_EDIT){

                    // Toggles the tapped entry's id: with selection {7}, a tap on id 7 gives {}
                    // and a tap on id 9 gives {7, 9}. The callback gets the same live set each
                    // time, and then only that row is rebound to update its checkbox.
                    long id = list.get((int)v.getTag()).getId();
                    if(mSeleted.contains(id)){
                        mSeleted.remove(id);
                        itemCallback.selectSet(mSeleted);
                    }else{
                        mSeleted.add(id);
                        itemCallback.selectSet(mSeleted);
                    }
                    notifyItemChanged((int)v.getTag());
                }else{
                    // Outside edit mode the tap is forwarded with the tagged position.
                    itemCallback.onItemClick(v, (Integer) v.getTag());
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return  false;
    }
    @Override
    public int getItemCount() {
        return list!=null?list.size():0;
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
        // Appends to the current list, which is the caller's list. The cast is unchecked, so the
        // elements must be CloudRecordBean.
        this.list.addAll((Collection<? extends CloudRecordBean>) list);
        notifyDataSetChanged();
    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {
        // Swaps in the given list reference without copying it; the cast is unchecked.
        this.list = (List<CloudRecordBean>) list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object data) {
        // Inserting shifts later rows, so besides notifyItemInserted the rows from position onward
        // are rebound to refresh their position tags. For example, inserting at 2 into 5 entries
        // gives 6 and rebinds the 4 rows at positions 2 to 5.
        list.add(position, (CloudRecordBean) data);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // Same reasoning for removal: removing at 2 from 5 entries leaves 4 and rebinds positions
        // 2 and 3.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size()-position);
    }

    /**
     * Divider holder: only content is set, and the other inherited fields stay null.
     */
    private class HolderTypeTwo extends MyViewHolder{

        public HolderTypeTwo(@NonNull View itemView) {
            super(itemView);

            content = (ViewGroup)itemView;

        }
    }


    /**
     * Record card holder: it looks up every child view once, so binding does not repeat
     * findViewById.
     */
    private class HolderTypeOne extends MyViewHolder{

        public HolderTypeOne(@NonNull View itemView) {
            super(itemView);
            content = (ViewGroup) itemView;
            item_adapter_cloud_record_cover = itemView.findViewById(R.id.item_adapter_cloud_record_cover);
            item_adapter_cloud_record_check_box = itemView.findViewById(R.id.item_adapter_cloud_record_check_box);
            item_adapter_cloud_record_cover_status = itemView.findViewById(R.id.item_adapter_cloud_record_cover_status);
            item_adapter_cloud_record_createtime = itemView.findViewById(R.id.item_adapter_cloud_record_createtime);
            item_adapter_cloud_record_filesize = itemView.findViewById(R.id.item_adapter_cloud_record_filesize);
            item_adapter_cloud_record_duration = itemView.findViewById(R.id.item_adapter_cloud_record_duration);
            item_adapter_cloud_record_expire_date = itemView.findViewById(R.id.item_adapter_cloud_record_expire_date);
        }
    }

    /**
     * Shared base for both row kinds, so the one adapter type parameter covers them; any field a
     * kind does not set stays null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{

        public ViewGroup content;
        public CheckBox item_adapter_cloud_record_check_box;
        public ImageView item_adapter_cloud_record_cover;
        public ImageView item_adapter_cloud_record_cover_status;
        public TextView item_adapter_cloud_record_createtime;
        public TextView item_adapter_cloud_record_filesize;
        public TextView item_adapter_cloud_record_duration;
        public TextView item_adapter_cloud_record_expire_date;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Host callbacks: onItemClick for taps outside edit mode, and selectSet after each toggle in
     * edit mode.
     */
    public interface onItemCallback{
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
        void selectSet(Set set);
    }
}
