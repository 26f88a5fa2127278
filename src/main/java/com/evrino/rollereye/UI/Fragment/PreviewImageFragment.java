/*
 * Shows one image file in a zoomable view, up to 10x with 5x on double tap, and lets taps on the
 * image send a show/hide flag to the host through the nested listener interface. The image is
 * loaded from the file's local path when the view is created. showTop holds the last state: each
 * tap sends its opposite and then flips it. Becoming visible resets it to true and leaving view
 * resets it to false, without notifying the host.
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
import com.evrino.rollereye.Bean.ServerBean.FileBean;
import com.evrino.rollereye.R;

public class PreviewImageFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";

    private OnFragmentInteractionListener mListener;
    private FileBean recordBean;
    private SubsamplingScaleImageView fragment_preview_image_previewImage;
    private View view;
    /**
     * Starts true, so the first tap sends false.
     */
    private boolean showTop = true;

    public static Fragment newInstance(FileBean param1) {
        PreviewImageFragment fragment = new PreviewImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            recordBean = (FileBean) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_preview_image, container, false);
        // Must run before initEvent and initTumb, which both use the view it finds.
        initView();
        initEvent();
        initTumb();
        return view;
    }

    private void initEvent() {
        fragment_preview_image_previewImage.setOnClickListener(this);
    }

    private void initView() {
        fragment_preview_image_previewImage= view.findViewById(R.id.fragment_preview_image_previewImage);
        fragment_preview_image_previewImage.setMaxScale(10.0F);
        fragment_preview_image_previewImage.setDoubleTapZoomScale(5.0F);
    }

    public void onButtonPressed(boolean show) {
        if (mListener != null) {
            mListener.onFragmentInteraction(show);
        }
    }

    private void initTumb() {
        fragment_preview_image_previewImage.setImage(ImageSource.uri(recordBean.getLocal_path()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the listener are rejected at attach time, so onButtonPressed only has to
        // guard the detached state.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_preview_image_previewImage:
                // Sends the new state before flipping the flag: with showTop true, the host gets
                // false and showTop becomes false.
                onButtonPressed(!showTop);
                showTop = !showTop;
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the local flag is reset here; the host is not told, so its state may differ until
        // the next tap.
        if (!isVisibleToUser) {
            showTop = false;
        } else {
            showTop = true;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(boolean show);
    }
}
