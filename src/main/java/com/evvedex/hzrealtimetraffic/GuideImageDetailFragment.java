/*
 * Builds one guide page as a bare ImageView and asks the hosting GuideActivity to load that page's
 * image into it.
 */
package com.evvedex.hzrealtimetraffic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One guide page: an ImageView filled with GuideActivity.imageResIds[position].
 */
public class GuideImageDetailFragment extends Fragment {
    /**
     * The stored value is the page position, not a resource id; onCreateView maps it through
     * imageResIds.
     */
    private static final String IMAGE_DATA_EXTRA = "resId";

    public static GuideImageDetailFragment newInstance(int position) {
        GuideImageDetailFragment fragment = new GuideImageDetailFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The host must be a GuideActivity and the position a valid index of imageResIds, or this
        // view cannot be built.
        int position = getArguments().getInt(IMAGE_DATA_EXTRA);
        ((GuideActivity) getActivity()).loadBitmap(GuideActivity.imageResIds[position], imageView);
        return imageView;
    }
}
