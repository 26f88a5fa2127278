/*
 * Shows one cloud record's image in a zoomable, subsampling image view loaded from the record's
 * URL, and reports taps to the host activity. The record arrives as a serialized argument from
 * newInstance and is read in onCreate before the view is built. Each tap flips showTop and passes
 * the new value to the host, and visibility changes in a pager reset showTop to match.
 */
package com.evrino.rollereye.UI.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evrino.rollereye.Bean.ServerBean.CloudRecordBean;
import com.evrino.rollereye.R;

public class CloudPreviewImageFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private View view;
    private CloudRecordBean recordBean;
    //图片预览
    private SubsamplingScaleImageView fragment_preview_image_previewImage;

    private OnFragmentInteractionListener mListener;
    /**
     * Tracks whether the host should currently show its top bar; it starts true to match a freshly
     * shown page.
     */
    private boolean showTop = true;

    public CloudPreviewImageFragment() {
        // Required empty public constructor
    }

    public static  Fragment newInstance(CloudRecordBean recordBean) {
        CloudPreviewImageFragment fragment = new CloudPreviewImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, recordBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recordBean = (CloudRecordBean) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_preview_image, container, false);
        initView();
        initEvent();
        // Needs recordBean from onCreate, so the fragment has to be created through newInstance
        // for the image URL to be present.
        initTumb();
        return view;
    }

    private void initEvent() {
        fragment_preview_image_previewImage.setOnClickListener(this);
    }

    private void initView() {
        fragment_preview_image_previewImage = view.findViewById(R.id.fragment_preview_image_previewImage);
        // Allows zooming up to ten times, with a double tap jumping straight to five times.
        fragment_preview_image_previewImage.setMaxScale(10.0f);
        fragment_preview_image_previewImage.setDoubleTapZoomScale(5.0f);
    }

    public void onButtonPressed(boolean show) {
        if (mListener != null) {
            mListener.onFragmentInteraction(show);
        }
    }

    /**
     * 初始预览图
     */
    private void initTumb() {
        fragment_preview_image_previewImage.setImage(ImageSource.uri(recordBean.getUrl()));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other host makes attaching
        // fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragment_preview_image_previewImage:
                //预览图
                onButtonPressed(!showTop);
                showTop = !showTop;
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving view sets showTop false and returning sets it true, so the first tap after
        // returning tells the host to hide.
        if(!isVisibleToUser){
            showTop = false;

        }else{
            showTop = true;
        }
    }

    public interface OnFragmentInteractionListener{
        void onFragmentInteraction(boolean show);
    }
}
