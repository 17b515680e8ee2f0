/*
 * Implements a title bar as a RelativeLayout that inflates the title_bar layout into itself and
 * caches its children: left and right text, images and click containers, a center title and a
 * loading image. Every constructor runs initViews, so the cached views exist whichever constructor
 * the layout inflater picks. Several setters first make their element visible and then set its
 * text, image or listener, so no separate visibility call is needed; the visibility setters can
 * hide the elements again.
 */
package com.belritro.xiaobo.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritro.xiaobo.R;

public class TitleBar extends RelativeLayout {

    private TextView leftTitle;
    private TextView rightTitle;
    private TextView centerTitle;
    private ImageView leftImage;
    private ImageView rightImage;
    private View leftContainer;
    private View rightContainer;
    private View titleBarView;
    private ImageView loadingImage;

    public TitleBar(Context context) {
        super(context);
        initViews();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        // Passing this as the root attaches the inflated children directly to the bar, so the
        // findViewById calls below search the bar's own subtree.
        inflate(getContext(), R.layout.title_bar,this);
        leftContainer = findViewById(R.id.left_container);
        rightContainer = findViewById(R.id.right_Container);
        titleBarView = findViewById(R.id.title_bar);
        leftTitle = (TextView)findViewById(R.id.left_title);
        rightTitle = (TextView)findViewById(R.id.right_title);
        centerTitle = (TextView)findViewById(R.id.center_title);
        leftImage = (ImageView)findViewById(R.id.img_back);
        rightImage = (ImageView)findViewById(R.id.right_img);
        loadingImage = (ImageView)findViewById(R.id.anim_img);
    }

    /**
     * colorId is a color resource resolved through ContextCompat; a size of zero or less leaves
     * the current text size, and a positive size is applied in the default scaled-pixel unit of
     * setTextSize.
     */
    public void setRightTextStyle(Context context, int colorId, int size){
        rightTitle.setTextColor(ContextCompat.getColor(context,colorId));
        if (size > 0) {
            rightTitle.setTextSize(size);
        }

    }

    public String getTitleText() {
        return centerTitle.getText().toString();
    }

    public void setLeftImgResource(int resId) {
        leftImage.setImageResource(resId);
    }

    public void setLeftImgVisibility(int visibility) {
        leftImage.setVisibility(visibility);
    }

    public void setLeftListener(OnClickListener listener){
        // Showing the container here means assigning a listener is enough to reveal the left tap
        // area.
        leftContainer.setVisibility(VISIBLE);
        leftContainer.setOnClickListener(listener);
    }

    public void setLeftText(@StringRes int resId){
        leftTitle.setVisibility(VISIBLE);
        leftTitle.setText(resId);
    }

    public void setLeftText(String title){
        leftTitle.setVisibility(VISIBLE);
        leftTitle.setText(title);
    }

    public void setLeftTextListener(OnClickListener listener){
        leftTitle.setVisibility(VISIBLE);
        leftTitle.setOnClickListener(listener);
    }

    public void setLeftTextVisibility(int visibility) {
        leftTitle.setVisibility(visibility);
    }

    public void setLoadingAnimator(int status) {

        // Status 0 hides the loading image, and 1 shows it and starts its frame animation; any
        // other value changes nothing.
        switch (status){
            case 0:
                loadingImage.setVisibility(GONE);
                break;
            case 1:
                loadingImage.setVisibility(VISIBLE);
                // The image background must be an AnimationDrawable, otherwise this cast throws
                // ClassCastException.
                AnimationDrawable anim = (AnimationDrawable) loadingImage.getBackground();
                anim.start();
                break;
            default:
                break;
        }

    }

    public void setRightImgListener(OnClickListener listener){
        // Unlike setRightImgResource, this leaves the image's visibility as it is, so setting a
        // listener alone does not reveal the image.
        rightImage.setOnClickListener(listener);
    }

    public void setRightImgResource(int resId) {
        rightImage.setVisibility(VISIBLE);
        rightImage.setImageResource(resId);
    }

    public void setRightImgVisibility(int visibility) {
        rightImage.setVisibility(visibility);
    }

    public void setRightText(@StringRes int resId){
        rightTitle.setVisibility(VISIBLE);
        rightTitle.setText(resId);
    }

    public void setRightText(String title){
        rightTitle.setVisibility(VISIBLE);
        rightTitle.setText(title);
    }

    public void setRightTextListener(OnClickListener listener){
        rightTitle.setVisibility(VISIBLE);
        rightTitle.setOnClickListener(listener);
    }

    public void setRightTextVisibility(int visibility) {
        rightTitle.setVisibility(visibility);
    }

    public void setRightVisibility(int visibility) {
        // Acts on the right text view only, the same as setRightTextVisibility; the right image
        // and container are untouched.
        rightTitle.setVisibility(visibility);
    }

    public void setTitle(int resId){
        centerTitle.setText(resId);
    }

    public void setTitle(String title){
        centerTitle.setText(title);
    }

}
