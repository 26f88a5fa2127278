/*
 * Shows a list of messages in a RecyclerView, each row with a title, a date, an unread marker and
 * a selected state. onBindViewHolder asks MessageHelper whether each message id is already read,
 * and compares that id with the stored selected id. Row clicks come back through onClick, which
 * reads the position stored as the row's tag and hands it to the onItemCallback given to the
 * constructor. The AdapterInterface methods replace, extend or edit the backing list and then
 * notify the RecyclerView so the rows redraw.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.ServerBean.MessageBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.DataBase.MessageHelper;
import com.evrino.rollereye.R;

import java.util.Collection;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener{
    private Context context;
    private List<MessageBean.DataBean> list;
    private onItemCallback itemCallback;
    /**
     * Holds the id of the selected message, not an index: onBindViewHolder compares it with each
     * row's getId(). A change made through setCheckPositio only shows on screen after a rebind,
     * such as a call to updateUI().
     */
    private String checkiPosition="";

    public MessageAdapter(Context context, List<MessageBean.DataBean> list, onItemCallback itemCallback) {
        super();
        this.context = context;
        this.list = list;
        this.itemCallback=itemCallback;
    }

    public String getCheckPositio() {
        return checkiPosition;
    }

    public void setCheckPositio(String position) {
        this.checkiPosition =position;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent but attachToRoot false, so the row gets the parent's layout
        // params while RecyclerView stays the one that attaches it.
        View view= LayoutInflater.from(context).inflate(R.layout.item_adapter_message,parent,false);
        MyViewHolder viewHolder =new MyViewHolder(view);
        viewHolder.content=view.findViewById(R.id.item_adapter_message_ry);
        viewHolder.item_adapter_message_status=view.findViewById(R.id.item_adapter_message_status);
        viewHolder.item_adapter_message_title=view.findViewById(R.id.item_adapter_message_title);
        viewHolder.item_adapter_message_date=view.findViewById(R.id.item_adapter_message_date);
        return viewHolder;
    }

    /**
     * Each bind opens a new MessageHelper to look up read state, so the unread marker reflects
     * stored state at bind time. Both branches of each if set the view explicitly because holders
     * are recycled and would otherwise keep the previous row's state.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // 设置消息是否已读标记
        if (new MessageHelper(context).checkMessageIsRead(list.get(position).getId())) {
            holder.item_adapter_message_status.setVisibility(View.GONE);
        }
        else {
            holder.item_adapter_message_status.setVisibility(View.VISIBLE);
        }


        // 如果 id==当前选中id，那么添加标识
        if(checkiPosition !=null && checkiPosition.equals(list.get(position).getId()) ) {
            holder.content.setSelected(true);
        }
        else {
            holder.content.setSelected(false);
        }

        // The background is reset to transparent on every bind, whether or not the row is
        // selected; selection is signalled only through setSelected on the same view.
        holder.content.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        holder.item_adapter_message_title.setText(list.get(position).getTitle() );
        holder.item_adapter_message_date.setText(list.get(position).getDate() );
        holder.content.setOnClickListener(this);
        // The tag records the position at bind time and onClick reads it back. Rows whose index
        // shifts must therefore be rebound, which addData and removeData request through
        // notifyItemRangeChanged.
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the row container are forwarded, and the position passed on is the tag
        // set in onBindViewHolder.
        if (v.getId() == R.id.item_adapter_message_ry) {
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
    public void addDataAndUpdateUI (List<?> list) {
        // Appends to whichever list object is current, the one from the constructor or from
        // setDataAndUpdateUI, then redraws all rows.
        this.list.addAll((Collection<? extends MessageBean.DataBean>) list);
        notifyDataSetChanged();
    }

    @Override
    public void clearDataAndUpdateUI() {

    }
    @Override
    public void setDataAndUpdateUI (List<?> list) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes to
        // it show up at the next notify.
        this.list= (List<MessageBean.DataBean>)list;
        notifyDataSetChanged();
    }

    @Override
    public void addData(int position, Object object) {
        MessageBean.DataBean messageBean= (MessageBean.DataBean)object;
        // Example: with 5 items, inserting at 2 makes 6, and the range change covers positions 2
        // to 5 (count 4) so their position tags are refreshed.
        this.list.add(position, messageBean );
        notifyItemInserted(position);
        notifyItemRangeChanged(position, this.list.size() - position);
    }

    @Override
    public void removeData(int position) {
        // Example: with 5 items, removing position 1 leaves 4, and rows 1 to 3 (count 3) are
        // rebound with their new positions.
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, list.size() - position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        public ViewGroup content;
        private ImageView item_adapter_message_status;
        private TextView item_adapter_message_title;
        private TextView item_adapter_message_date;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
    public interface onItemCallback{
        public void onItemClick(View view, int position);
    }
}
