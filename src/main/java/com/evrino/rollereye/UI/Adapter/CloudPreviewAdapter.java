/*
 * Pages through cloud records: snapshots open in an image preview fragment and every other file
 * type opens in a player fragment. The pager state adapter creates each page's fragment through
 * getItem only when that page is needed. It drops off-screen fragments and keeps their saved
 * state.
 */
package com.evrino.rollereye.UI.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.UI.Fragment.CloudPreviewExoFragment;
import com.evrino.rollereye.UI.Fragment.CloudPreviewImageFragment;

import java.util.List;

public class CloudPreviewAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference; the page count follows this list's current size.
     */
    private List<CloudRecordBean> total_record_list;

    public CloudPreviewAdapter(@NonNull FragmentManager fm, List<CloudRecordBean> total_record_list) {
        super(fm);
        this.total_record_list = total_record_list;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Comparing with type_snapshot decides the page: only that type gets the image fragment,
        // and all other types get the player.
        if(total_record_list.get(position).getFile_type() == CloudRecordBean.type_snapshot)
            return CloudPreviewImageFragment.newInstance(total_record_list.get(position));
        else
            return CloudPreviewExoFragment.newInstance(total_record_list.get(position));
    }

    @Override
    public int getCount() {
        return total_record_list.size();
    }
}
