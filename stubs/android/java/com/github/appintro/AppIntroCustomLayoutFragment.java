// Stand-in for the AppIntro library (com.github.appintro): a slide showing one layout resource.
package com.github.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class AppIntroCustomLayoutFragment extends Fragment {

    private static final String ARG_LAYOUT = "layoutId";

    public static AppIntroCustomLayoutFragment newInstance(int layoutId) {
        AppIntroCustomLayoutFragment fragment = new AppIntroCustomLayoutFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false);
    }
}
