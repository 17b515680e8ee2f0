package com.belritro.xiaobo.base.fragment;

import android.support.v4.app.Fragment;

/**
 * @Description Fragment 基类
 */

public class BaseFragment extends Fragment {
}
