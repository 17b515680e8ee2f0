/*
 * Shows four radio entries (local, country, city and internet) and opens the matching radio screen
 * through ActivityLauncher when one is tapped. initView, called from onCreateView, inflates the
 * layout and wires one click listener per entry. The fragment keeps no list data and makes no
 * requests of its own.
 */
package com.belritro.xiaobo.ui.ximalaya.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.fragment.BaseFragment;
import com.belritro.xiaobo.ui.ximalaya.activity.XimalayaMainActivity;
import com.belritro.xiaobo.util.ActivityLauncher;

public class BroadcastFragment extends BaseFragment {

    private XimalayaMainActivity activity;


    /**
     * The layout is inflated without attaching it to container, because the fragment manager adds
     * the returned view itself. Each listener calls getActivity() when the click happens, so the
     * launch uses the activity hosting the fragment at that moment.
     */
    private View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xm_broadcast_fragment, container, false);

        View localRadio = view.findViewById(R.id.layout_local);
        View countryRadio = view.findViewById(R.id.layout_country);
        View cityRadio = view.findViewById(R.id.layout_city);
        View internetRadio = view.findViewById(R.id.layout_internet);

        localRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openLocalRadio(getActivity());
            }
        });

        countryRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openCountryRadio(getActivity());
            }
        });

        cityRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city entry is routed to openProvincesRadio.
                ActivityLauncher.openProvincesRadio(getActivity());
            }
        });

        internetRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openNetworkRadio(getActivity());
            }
        });



        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if any activity other than XimalayaMainActivity hosts
        // this fragment.
        activity = (XimalayaMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView(inflater,container,savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
