/*
 * Shows groups of recorded files as RecyclerView rows, using the first file of each group for
 * name, time, size, type and download state. A record's cover may come from a second file in the
 * group. In edit mode a tap toggles the first file's id in a selection set and reports the set to
 * the callback; otherwise it reports the tapped position. Download progress can be refreshed on
 * its own through a payload bind with value 2. The AdapterInterface methods change the backing
 * list and notify the RecyclerView.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.CommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener, View.OnLongClickListener {
    /**
     * Touch mode forwards taps as item clicks, while edit mode (1) shows check boxes and turns
     * taps into selection toggles.
     */
    public static final int MYLIVE_MODE_TOUCH = 0;
    public static final int MYLIVE_MODE_EDIT = 1;
    /**
     * Ids of the first file of each selected group. getmSeleted hands out this same set, so
     * callers see later changes to it.
     */
    private Set<String> mSeleted = new HashSet<>();
    private int mEditMode = MYLIVE_MODE_TOUCH;
    private Context context;
    private List<List<FileBean>> list;
    private onItemCallback itemCallback;

    public Set<String> getmSeleted() {
        return mSeleted;
    }

    /**
     * Switching mode always clears the selection and rebinds all rows, so check boxes appear or
     * disappear together.
     */
    public void setEditMode(int mode) {
        mSeleted.clear();
        mEditMode = mode;
        notifyDataSetChanged();
    }

    public RecordAdapter(Context context, List<List<FileBean>> list, onItemCallback itemCallback) {
        super();
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_record, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);

        // Init view
        viewHolder.content = (ViewGroup) view;
        viewHolder.item_adapter_record_cover = view.findViewById(R.id.item_adapter_record_cover);
        viewHolder.item_adapter_record_check_box = view.findViewById(R.id.item_adapter_record_check_box);
        viewHolder.item_adapter_record_cover_status = view.findViewById(R.id.item_adapter_record_cover_status);
        viewHolder.item_adapter_record_filename = view.findViewById(R.id.item_adapter_record_filename);
        viewHolder.item_adapter_record_createtime = view.findViewById(R.id.item_adapter_record_createtime);
        viewHolder.item_adapter_record_filesize = view.findViewById(R.id.item_adapter_record_filesize);
        viewHolder.item_adapter_record_duration = view.findViewById(R.id.item_adapter_record_duration);
        viewHolder.item_adapter_record_download_layout = view.findViewById(R.id.item_adapter_record_download_layout);
        viewHolder.item_adapter_record_download_percent = view.findViewById(R.id.item_adapter_record_download_percent);
        viewHolder.item_adpter_record_download_progress = view.findViewById(R.id.item_adpter_record_download_progress);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            int process = (Integer) payloads.get(0);
            if (process == 2) {
                // A null group is skipped so a progress update for a missing entry does nothing.
                if(list.get(position)==null) {
                    return;
                }
                // Download status 1 shows the progress; for example, getProcess() of 42 sets the
                // bar to 42 and the text to "42%". Any other status hides the layout while keeping
                // its space.
                if (list.get(position).get(0).getDownload_status() == 1) {
                    holder.item_adapter_record_download_layout.setVisibility(View.VISIBLE);
                    holder.item_adpter_record_download_progress.setProgress(list.get(position).get(0).getProcess());
                    holder.item_adapter_record_download_percent.setText(list.get(position).get(0).getProcess() + "%");
                }
                else {
                    holder.item_adapter_record_download_layout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Full bind. Name, time and size come from the group's first file, and every view is reset
     * before the conditional branches because holders are recycled.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Bind display data

        // set filename, createtime, filesize
        holder.item_adapter_record_filename.setText(list.get(position).get(0).getFileName());
        holder.item_adapter_record_createtime.setText(list.get(position).get(0).getCreateTime());
        holder.item_adapter_record_filesize.setText(CommonUtils.sizeFromLong2Text(list.get(position).get(0).getFileSize()));

        // The check box is hidden and unchecked first, so a recycled holder never keeps another
        // row's tick.
        holder.item_adapter_record_check_box.setVisibility(View.GONE);
        holder.item_adapter_record_check_box.setChecked(false);
        if (mEditMode == MYLIVE_MODE_EDIT) {
            holder.item_adapter_record_check_box.setVisibility(View.VISIBLE);
            // Selection is matched by the first file's id, not by position, so it survives inserts
            // and removals.
            if (mSeleted.contains(list.get(position).get(0).getId())) {
                holder.item_adapter_record_check_box.setChecked(true);
            }
        }
        else {
            holder.item_adapter_record_check_box.setVisibility(View.GONE);
        }

        holder.content.setOnClickListener(this);
        // The tag is the bound position that onClick reads back.
        holder.content.setTag(position);
        // Bind display status
        holder.item_adapter_record_cover_status.setVisibility(View.GONE);
        holder.item_adapter_record_duration.setVisibility(View.GONE);
        holder.item_adapter_record_download_layout.setVisibility(View.INVISIBLE);
        holder.item_adpter_record_download_progress.setProgress(list.get(position).get(0).getProcess());
        // The cover is set to black before any conditional load, so a row with no loadable local
        // file shows black rather than a recycled image.
        holder.item_adapter_record_cover.setImageResource(R.color.black);

        if (list.get(position).get(0).getFileType().equals("snapshot")) {
            holder.item_adapter_record_duration.setVisibility(View.GONE);
            // A snapshot cover is loaded from its local path only when its type is 1 or its
            // download status is 2.
            if (list.get(position).get(0).getType() == 1 || list.get(position).get(0).getDownload_status() == 2) {
                Glide.with(context).load(list.get(position).get(0).getLocal_path()).into(holder.item_adapter_record_cover);
            }
        }
        else if (list.get(position).get(0).getFileType().equals("record")) {
            // set duration from long to text
            holder.item_adapter_record_cover_status.setVisibility(View.VISIBLE);
            holder.item_adapter_record_duration.setVisibility(View.VISIBLE);
            holder.item_adapter_record_duration.setText(CommonUtils.durationFormLong2Text(list.get(position).get(0).getDuration()));
            // For a record, a second file in the group, when present, supplies the cover;
            // otherwise the record's own local file is used. Either way the load happens only if
            // that file's type is 1 or its download status is 2.
            if (list.get(position).size() > 1) {
                if (list.get(position).get(1).getType() == 1 || list.get(position).get(1).getDownload_status() == 2) {
                    Glide.with(context).load(list.get(position).get(1).getLocal_path()).into(holder.item_adapter_record_cover);
                }

            } else {
                if (list.get(position).get(0).getType() == 1 || list.get(position).get(0).getDownload_status() == 2) {
                    Glide.with(context).load(list.get(position).get(0).getLocal_path()).into(holder.item_adapter_record_cover);
                }
            }

            // The overlay icon follows the same test on the first file: play when it is local or
            // downloaded, download otherwise.
            if (list.get(position).get(0).getType() == 1 || list.get(position).get(0).getDownload_status() == 2) {
                holder.item_adapter_record_cover_status.setImageResource(R.drawable.ic_img_record_play_white);
            }
            else {
                holder.item_adapter_record_cover_status.setImageResource(R.drawable.ic_img_record_download_white);
            }
        }

        // The bar value was already set above, so only visibility and the percent text depend on
        // status 1 here.
        if (list.get(position).get(0).getDownload_status() == 1) {
            // show progressbar
            holder.item_adapter_record_download_layout.setVisibility(View.VISIBLE);
            holder.item_adapter_record_download_percent.setText(list.get(position).get(0).getProcess() + "%");
        }
        else {
            holder.item_adapter_record_download_layout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
        }
    }

    @Override
    public void onClick(View v) {
        // In edit mode a tap adds the id when absent or removes it when present, then passes the
        // same live set to selectSet.
        if (v.getId() == R.id.item_adapter_record_ry) {
            if (mEditMode == MYLIVE_MODE_EDIT) {
                String id = this.list.get((int) v.getTag()).get(0).getId();
                if (mSeleted.contains(id)) {
                    mSeleted.remove(id);
                    itemCallback.selectSet(mSeleted);
                } else {
                    mSeleted.add(id);
                    itemCallback.selectSet(mSeleted);
                }
                // Rebinding only the tapped row is enough to redraw its check box.
                notifyItemChanged((int) v.getTag());
            }
            else {
                // Outside edit mode the tap goes to the callback with the bound position.
                itemCallback.onItemClick(v, (int) v.getTag());
            }
        }
    }

    @Override
    public int getItemCount() {
        if (list != null) {
            return list.size();
        } else {
            return 0;
        }
    }

    @Override
    public void updateUI() {
        notifyDataSetChanged();
    }

    @Override
    public void addDataAndUpdateUI(List list) {
        // Appends the given groups to the current list object and redraws every row.
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void setDataAndUpdateUI(List<?> list) {
        // Keeps the caller's list itself; selection ids in mSeleted are not cleared by this.
        this.list = (List<List<FileBean>>) list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object object) {
        List<FileBean> recordBeanList = (List<FileBean>) object;
        // The inserted group is shared with the caller; the rows from position to the end are
        // rebound so their tags match their new indices.
        this.list.add(position, recordBeanList);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, this.list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // Removing a group does not drop its id from mSeleted, and the rows after it are rebound
        // with shifted positions.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup content;
        public ImageView item_adapter_record_cover;
        public CheckBox item_adapter_record_check_box;
        public ImageView item_adapter_record_cover_status;
        public TextView item_adapter_record_filename;
        public TextView item_adapter_record_createtime;
        public TextView item_adapter_record_filesize;
        public TextView item_adapter_record_duration;
        public LinearLayout item_adapter_record_download_layout;
        public TextView item_adapter_record_download_percent;
        public ProgressBar item_adpter_record_download_progress;
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * selectSet receives the adapter's own selection set after each toggle, not a copy.
     */
    public interface onItemCallback {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
        public void selectSet(Set set);
    }
}
