/*
 * A fragment with no content of its own: both overrides only call BaseFragment, so it shows
 * whatever view the base class returns from onCreateView.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.xiaobo.base.fragment.BaseFragment;

public class PlaceholderFragment extends BaseFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
