/*
 * Sets up a fragment whose root view is an ImageView. onCreate requires arguments holding a
 * non-null item entry and keeps the scaleType string; onViewCreated maps that string onto an
 * ImageView.ScaleType for the root view, then asks Glide for a request manager on the fragment's
 * context.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import app.account.AppConfig;

import java.util.Objects;

public class BannerFragment extends Fragment {
    private AppConfig settings;
    private String scaleType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = AppConfig.getInstance(getContext());
        Bundle args = this.getArguments();
        if (args == null) {
            throw new RuntimeException("Arguments must not be null");
        }

        this.scaleType = args.getString("scaleType");
        // Only checked for presence; the item value itself is not kept in a field.
        Objects.requireNonNull(args.getSerializable("item"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_banner_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast needs the root of main_banner_fragment to be an ImageView.
        ImageView target = (ImageView)view;
        // Null, empty and unknown names all fall back to CENTER_CROP; matching is case-sensitive,
        // so "FitXY" also falls back.
        if (this.scaleType == null || this.scaleType.isEmpty()) {
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            switch (this.scaleType) {
                case "matrix": { target.setScaleType(ImageView.ScaleType.MATRIX); break; }
                case "fitXY": { target.setScaleType(ImageView.ScaleType.FIT_XY); break; }
                case "fitStart": { target.setScaleType(ImageView.ScaleType.FIT_START); break; }
                case "fitCenter": { target.setScaleType(ImageView.ScaleType.FIT_CENTER); break; }
                case "fitEnd": { target.setScaleType(ImageView.ScaleType.FIT_END); break; }
                case "center": { target.setScaleType(ImageView.ScaleType.CENTER); break; }
                case "centerInside": { target.setScaleType(ImageView.ScaleType.CENTER_INSIDE); break; }
                default: { target.setScaleType(ImageView.ScaleType.CENTER_CROP); break; }
            }
        }

        Glide.with(requireContext());
        throw null;
    }
}
