/*
 * Backs a ListView of choices built from maps. Each row shows a map's "value" entry beside a
 * checkbox, ticked when that value is in the selection set. The set is only read here: callers
 * change it through getmSeleted or replace it with setmSeleted, and the list must then be redrawn
 * for the boxes to follow.
 */
package com.evrino.rollereye.UI.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrino.rollereye.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListChoiseAdapter extends BaseAdapter {
    private List<Map<String, String>> dataList;
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Selection is matched by value text, so two entries with the same value are ticked together.
     */
    private Set<String> mSeleted = new HashSet<>();

    public Set<String> getmSeleted() {
        return mSeleted;
    }

    public void setmSeleted(Set<String> mSeleted) {
        this.mSeleted = mSeleted;
    }

    /**
     * 上下文构造函数
     * @param context   上下文
     * @param dataList  数据源
     */
    public ListChoiseAdapter(Context context, List<Map<String, String>> dataList){
        this.dataList = dataList;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the order of dataList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        // A new row is inflated only when no recycled view is given, and its holder is stored on
        // the view's tag for reuse.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.item_adapter_choise, parent,false);
            holder = new ViewHolder();
            holder.cbCheckBox = convertView.findViewById(R.id.cbCheckBox);
            holder.item_adapter_choise_txt = convertView.findViewById(R.id.item_adapter_choise_txt);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag(); //从convertView中取出Holder
        }
        // The box is unchecked first because a recycled view may still show the previous row's
        // tick; with a null set every box stays unticked.
        holder.cbCheckBox.setChecked(false);

        holder.item_adapter_choise_txt.setText(dataList.get(position).get("value"));


        if(mSeleted != null && mSeleted.contains(dataList.get(position).get("value"))){
            holder.cbCheckBox.setChecked(true);
        }
        return convertView;
    }

    public class ViewHolder{

        CheckBox cbCheckBox;
        TextView item_adapter_choise_txt;
    }

    public interface selectCountListener{
        void clickItem(int position);
        void selectSet(Set set);
    }
}
