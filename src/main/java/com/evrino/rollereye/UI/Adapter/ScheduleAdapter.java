/*
 * Lists schedules, each row showing the start time, the route name from the schedule's param bean,
 * the repeat weekdays as text and an on/off switch. The row root and the switch both carry the row
 * position as a tag and share one click handler. That handler tells them apart by view id and
 * calls onItemClick or onCheckClick. getRepeatText turns the comma-separated repeat string into a
 * DaysOfWeek value and lets it format the label. The AdapterInterface methods edit the shared list
 * and notify the RecyclerView.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrino.rollereye.Bean.ServerBean.ScheduleBean;
import com.evrino.rollereye.Controller.AdapterInterface;
import com.evrino.rollereye.R;
import com.evrino.rollereye.Utils.DaysOfWeek;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.MyViewHolder> implements AdapterInterface, View.OnClickListener {
    private Context context;
    private List<ScheduleBean> list;
    private onItemCallback itemCallback;

    public ScheduleAdapter(Context context, List<ScheduleBean> list, onItemCallback itemCallback){
        this.context = context;
        this.list = list;
        this.itemCallback = itemCallback;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_schedule,parent,false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.content = (ViewGroup) view;
        holder.item_adapter_schudule_time = view.findViewById(R.id.item_adapter_schedule_time);
        holder.item_adapter_schudule_week = view.findViewById(R.id.item_adapter_schedule_week);
        holder.item_adapter_schudule_name = view.findViewById(R.id.item_adapter_schedule_name);
        holder.item_adapter_schudule_switch = view.findViewById(R.id.item_adapter_schedule_switch);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.item_adapter_schudule_time.setText(list.get(position).getStartTime());
        holder.item_adapter_schudule_name.setText(list.get(position).getParamBean().getRoute());
        holder.item_adapter_schudule_week.setText(getRepeatText(list.get(position).getRepeat()));
        // Only an active value of exactly 1 shows the switch on; any other value shows it off.
        // This method does not write the switch's toggled state back to the bean, and onCheckClick
        // receives only the position.
        holder.item_adapter_schudule_switch.setChecked(list.get(position).getActive()==1);
        holder.item_adapter_schudule_switch.setOnClickListener(this);
        holder.item_adapter_schudule_switch.setTag(position);

        holder.content.setOnClickListener(this);
        holder.content.setTag(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_adapter_schedule_ly:
                itemCallback.onItemClick(v,(int)v.getTag());
                break;
            // Switch taps arrive here because the switch has its own listener and tag, separate
            // from the row root's.
            case R.id.item_adapter_schedule_switch:
                itemCallback.onCheckClick(v,(int)v.getTag());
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

    /**
     * Expects at least seven comma-separated entries, where index 0 to 6 maps to the DaysOfWeek
     * day of the same index and only an entry of exactly "1" sets that day. For example,
     * "1,0,1,0,0,0,0" sets days 0 and 2. A null repeat leaves every day clear, and the label text
     * comes from DaysOfWeek.toString with the context.
     */
    public String getRepeatText(String repeat){
        DaysOfWeek daysOfWeek = new DaysOfWeek(0);
        if(repeat!=null){
            String[] repeats = repeat.split(",");
            for (int i = 0; i < 7; i++) {
                if(repeats[i].equals("1")) {
                    daysOfWeek.set(i, true);
                }
            }
        }
        return daysOfWeek.toString(context, true);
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
        list.add(position, (ScheduleBean) data);
        notifyItemInserted(position);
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
        public TextView item_adapter_schudule_time;
        public TextView item_adapter_schudule_week;
        public TextView item_adapter_schudule_name;
        public Switch item_adapter_schudule_switch;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface onItemCallback {
        void onItemClick(View v,int position);
        void onCheckClick(View v,int position);
    }

}
