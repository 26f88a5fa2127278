package com.evrino.rollereye.Controller;

import java.util.List;

/**
 * 列表适配器的统一数据操作接口
 * The RecyclerView adapters implement it so screens can change their data the same way.
 */
public interface AdapterInterface {

    /**
     * 刷新整个列表
     */
    void updateUI();

    /**
     * Appends the items to the current data and refreshes.
     */
    void addDataAndUpdateUI(List<?> list);

    /**
     * Replaces the current data with the items and refreshes.
     */
    void setDataAndUpdateUI(List<?> list);

    /**
     * Removes all data and refreshes.
     */
    void clearDataAndUpdateUI();

    /**
     * Inserts one item at the position.
     */
    void addData(int position, Object data);

    /**
     * Removes the item at the position.
     */
    void removeData(int position);
}
