// Stand-in for the youth banner 1.4 click listener (com.youth.banner.listener.OnBannerClickListener).
package com.youth.banner.listener;

public interface OnBannerClickListener {
    /** position is the index of the clicked image in the list given to setImages. */
    void OnBannerClick(int position);
}
