/*
 * Shows a list of WayPointBean entries as RecyclerView rows of two kinds: a bean whose name is
 * null becomes a header row used to add a point, and a named bean becomes a content row with its
 * name and a close button. getItemViewType picks the kind, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder hands off to bindTypeTwo or bindTypeThree.
 * Those binders make the adapter itself the click listener and store the row position in the
 * view's tag, which onClick and onLongClick read back and route to onItemCallback by view id. The
 * list is held by reference, so addData and removeData change the caller's list too.
 */
package com.evrino.rollereye.UI.Adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.WayPointBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;

import java.util.List;

public class WayPointListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdapterInterface, View.OnClickListener, View.OnLongClickListener {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; only the
     * fact that they differ matters here.
     */
    public final int HEAD = 0x0123;
    public final int CONTENT = 0x0124;
    private Context context;
    private List<WayPointBean> list;
    private onItemCallback itemCallback;
    private LayoutInflater inflater;
    /**
     * Read only while binding, so after setEdit the caller has to call updateUI for rows already
     * on screen to show or hide their close buttons.
     */
    private boolean isEdit = false;
    private Handler handler = new Handler();

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public WayPointListAdapter(Context context, List<WayPointBean> list, onItemCallback itemCallback) {
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    /**
     * Each index passed to these methods is the position stored in the view's tag when the row was
     * last bound.
     */
    public interface onItemCallback {
        void onItemClick(View view, final int index);

        void onItemAdd(View view, final int index);

        void onItemDelete(View view, final int index);

        void OnLongClick(View view, final int index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A new inflater is fetched from the context each time a holder is created.
        this.inflater = LayoutInflater.from(context);
        switch (viewType) {
            case HEAD: {
                View view = inflater.inflate(R.layout.item_adapter_waypoint_head, parent, false);
                HolderTypeTwo holderTypeTwo = new HolderTypeTwo(view);
                return holderTypeTwo;
            }
            case CONTENT: {
                View view = inflater.inflate(R.layout.item_adapter_waypoint_content, parent, false);
                HolderTypeThree holderTypeThree = new HolderTypeThree(view);
                return holderTypeThree;
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof HolderTypeTwo) {
            bindTypeTwo((HolderTypeTwo) holder, position);
        } else if (holder instanceof HolderTypeThree) {
            bindTypeThree((HolderTypeThree) holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind depends only on whether the name is null. For example, the list [bean with
        // null name, bean "A"] gives HEAD at position 0 and CONTENT at position 1.
        WayPointBean wayPointBean = list.get(position);
        if (wayPointBean.getName() == null) {
            return HEAD;
        } else if (wayPointBean.getName() != null) {
            return CONTENT;
        } else {
            return CONTENT;
        }
    }

    /*
    绑定数据
    */
    private void bindTypeThree(HolderTypeThree holder, int position) {
        holder.name.setText(list.get(position).getName());
        // In edit mode the close button is visible. Otherwise it is INVISIBLE, so it still takes
        // up its space and the row layout does not shift.
        if (isEdit) {
            holder.item_adapter_waypoint_content_close.setVisibility(View.VISIBLE);
        } else {
            holder.item_adapter_waypoint_content_close.setVisibility(View.INVISIBLE);
        }
        // One adapter-wide listener serves every row. The tag holds the position at bind time, and
        // onClick casts it back to int.
        holder.content.setOnClickListener(this);
        holder.content.setOnLongClickListener(this);
        holder.content.setTag(position);

        // The close button gets the same position tag, so onItemDelete learns which row to remove.
        holder.item_adapter_waypoint_content_close.setOnClickListener(this);
        holder.item_adapter_waypoint_content_close.setTag(position);
    }

    private void bindTypeTwo(HolderTypeTwo holder, int position) {
        // The header registers only a click. It reaches onItemAdd only if the inflated root view
        // has the id item_adapter_waypoint_head_ly.
        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id alone. A view with no matching id falls through to default
        // and is ignored.
        switch (view.getId()) {
            case R.id.item_adapter_waypoint_head_ly:
                itemCallback.onItemAdd(view, (int) view.getTag());
                break;
            case R.id.item_adapter_waypoint_content_ry:
                itemCallback.onItemClick(view, (int) view.getTag());
                break;
            case R.id.item_adapter_waypoint_content_close:
                itemCallback.onItemDelete(view, (int) view.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so the normal click does not also fire after it.
        switch (view.getId()) {
            case R.id.item_adapter_waypoint_content_ry:
                Log.i("CameraActivity", "OnLongClick");
                itemCallback.OnLongClick(view, (int) view.getTag());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Slides the row horizontally from 100 pixels right of its place back to 0 over 300 ms at
     * constant speed.
     */
    private void addAnimation(RecyclerView.ViewHolder holder) {
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(holder.itemView, "translationX", 100, 0);
        animatorY.setInterpolator(new LinearInterpolator());
        animatorY.setDuration(300).start();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, without any exception.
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
        // The cast is unchecked, so the element type is only checked later, when items are read as
        // WayPointBean. The adapter then works on this new list reference.
        this.list = (List<WayPointBean>) myList;
        notifyDataSetChanged();
    }

    @Override
    public void addDataAndUpdateUI(List<?> myList) {
    }

    @Override
    public void clearDataAndUpdateUI() {

    }

    @Override
    public void addData(int position, Object o) {
        // The rows after the insert point are rebound so their position tags stay correct. For
        // example, inserting at 2 into 5 items gives size 6 and refreshes positions 2 through 5
        // (count 6 - 2 = 4).
        list.add(position, (WayPointBean) o);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // For example, removing position 1 from 5 items leaves 4 and refreshes positions 1 through
        // 3 (count 4 - 1 = 3), so the rows that shifted up get their new tags.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    /**
     * Holder for the header row. The whole root view serves as the click target.
     */
    public class HolderTypeTwo extends RecyclerView.ViewHolder {
        private ViewGroup content;

        public HolderTypeTwo(@NonNull View view) {
            super(view);
            content = (ViewGroup) view;
        }
    }

    /**
     * Holder for a named row. The root view is the click and long-click target, and the name text
     * and close button are found by id.
     */
    public class HolderTypeThree extends RecyclerView.ViewHolder {

        private ViewGroup content;
        public TextView name;
        private ImageButton item_adapter_waypoint_content_close;

        public HolderTypeThree(@NonNull View view) {
            super(view);
            content = (ViewGroup) view;
            name = view.findViewById(R.id.item_adapter_waypoint_content_name);
            item_adapter_waypoint_content_close = view.findViewById(R.id.item_adapter_waypoint_content_close);
        }
    }
}
