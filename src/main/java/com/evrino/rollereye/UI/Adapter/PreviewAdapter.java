/*
 * Supplies one full-page fragment per group of files to a view pager. It picks an image fragment
 * when the group's first file has type "snapshot" and a player fragment otherwise. As a
 * FragmentStatePagerAdapter, it lets off-screen pages be destroyed with their state saved, and
 * getItem builds a fresh fragment when a page is needed again.
 */
package com.evrino.rollereye.UI.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.UI.Fragment.PreviewExoFragment;
import com.evrino.rollereye.UI.Fragment.PreviewImageFragment;

import java.util.List;

public class PreviewAdapter extends FragmentStatePagerAdapter {
    private List<List<FileBean>> total_record_list;

    public PreviewAdapter(FragmentManager fm, List<List<FileBean>> list) {
        super(fm);
        this.total_record_list=list;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the first file of a group is used, so every group must be non-empty, and
        // getFileType() must not return null since equals is called on it.
        if (total_record_list.get(position).get(0).getFileType().equals("snapshot")) {
            return PreviewImageFragment.newInstance(total_record_list.get(position).get(0));
        }
        else {
            return PreviewExoFragment.newInstance(total_record_list.get(position).get(0));
        }
    }

    @Override
    public int getCount() {
        return total_record_list.size();
    }

}
