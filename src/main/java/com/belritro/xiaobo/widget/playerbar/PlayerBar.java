/*
 * A bottom player bar that inflates player_bar into itself, caches its child views and updates
 * them from track details or from a bare play state. updatePlayer is the main entry point. It
 * ignores pause, resume, next and previous commands, and shows or hides the bar with fly-in and
 * fly-out animations depending on whether the nickname is empty. It then refreshes the title,
 * cover, playing animation and play/pause icon. updatePlayState changes only the animation and
 * icon and records the state in PreferenceStore.
 */
package com.belritro.xiaobo.widget.playerbar;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.model.TrackDetail;
import com.belritro.xiaobo.util.AvatarTransform;
import com.belritro.xiaobo.util.PreferenceStore;
import com.squareup.picasso.Picasso;

public class PlayerBar extends RelativeLayout {

    /**
     * Root view of the bar, animated in and out
     */
    View playerBarView;

    TextView nameText;
    ImageView coverImage;
    ImageView playAnimImage;
    TextView singerText;
    ImageView playOrPauseImage;
    ImageView playListImage;
    ProgressBar preparingBar;

    public PlayerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public PlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PlayerBar(Context context) {
        super(context);
        initViews();
    }

    /**
     * Each constructor calls this, so the child views exist before any setter or update method
     * uses them. The inflated layout must contain every id looked up here, or later calls on these
     * fields fail.
     */
    private void initViews() {

        // Inflate the layout file
        View.inflate(getContext(), R.layout.player_bar, this);

        // Get references to the child views.
        playerBarView = findViewById(R.id.playerBar);
        coverImage = (ImageView) findViewById(R.id.imgMusicCover);
        nameText = (TextView) findViewById(R.id.tvMusicName);
        singerText = (TextView) findViewById(R.id.tvSinger);
        playAnimImage = (ImageView) findViewById(R.id.imgPlayAnim);
        playOrPauseImage = (ImageView) findViewById(R.id.imgPlayOrPause);
        playListImage = (ImageView) findViewById(R.id.imgPlayList);

        preparingBar = (ProgressBar) findViewById(R.id.play_preparing);

        // Initialize
        playAnimImage.setBackgroundResource(R.drawable.play_animation_list);
        // Shows the default cover through AvatarTransform, the same transform setMusicCover uses,
        // so the bar looks the same before the first track arrives.
        Picasso.with(getContext())
                .load(R.drawable.hading)
                .transform(new AvatarTransform())
                .placeholder(R.drawable.hading)
                .error(R.drawable.hading).into(coverImage);
        nameText.setText("\u55ef \u60f3\u542c\u70b9\u5565~");
    }

    private void showBar() {
        Animation flyIn = AnimationUtils.loadAnimation(getContext(), R.anim.player_bar_fly_in);
        // The playerBar must be visible for the fly-in to show.
        playerBarView.setVisibility(View.VISIBLE);
        // Every callback is empty; the bar was made visible before the animation was attached, so
        // nothing is left to do when it ends.
        flyIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

        });
        playerBarView.setAnimation(flyIn);

    }


    /**
     * The bar stays VISIBLE while the fly-out runs and becomes GONE only in onAnimationEnd. During
     * the fly-out, hideIfShown would therefore start it again, and showIfHidden does nothing.
     */
    private void hideBar() {
        Animation flyOut = AnimationUtils.loadAnimation(getContext(), R.anim.player_bar_fly_out);
        playerBarView.setAnimation(flyOut);
        flyOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                // Once the fly-out animation is done, hide the playerBar.
                playerBarView.setVisibility(View.GONE);

            }

            public void onAnimationRepeat(Animation animation) {
            }

        });
        playerBarView.setAnimation(flyOut);
    }

    /**
     * If the playerBar is hidden, show it with the fly-in animation.
     * Otherwise, do nothing.
     */
    protected void showIfHidden() {
        if (playerBarView.getVisibility() == View.GONE) {
            // only shown if it's currently hidden
            showBar();
        }
    }

    public void updatePlayer(TrackDetail detail) {
        // The cast relies on the background set from play_animation_list in initViews being an
        // AnimationDrawable. It is read before the early return, so even ignored commands need
        // that background.
        AnimationDrawable playAnimation = (AnimationDrawable) playAnimImage.getBackground();
        // Commands that only step or toggle playback leave the bar untouched; for example, a
        // detail whose command is "next" returns before its nickname or cover is read.
        if (TextUtils.equals(detail.getCommand(), "pause")
                || TextUtils.equals(detail.getCommand(), "resume")
                || TextUtils.equals(detail.getCommand(), "next")
                || TextUtils.equals(detail.getCommand(), "previous")) {
            return;
        }
        // A non-empty author shows the bar and an empty one hides it. getPlayNick() must not return
        // null.
        if (detail.getPlayNick().length() > 0) {
            // The same visibility test is repeated inside showIfHidden and hideIfShown, so these
            // outer checks only skip a call.
            if (playerBarView.getVisibility() == View.GONE) {
                showIfHidden();
            }
        } else {
            if (playerBarView.getVisibility() == View.VISIBLE) {
                hideIfShown();
            }
        }
        // Runs whether or not the bar was just shown or hidden, so a hidden bar still holds the
        // latest title, cover and state.
        setMusicName(detail);
        setMusicCover(detail);
        updateAnimationFromInfo(detail, playAnimation);
        setPlayOrPause(detail);
    }

    public void updateAnimationFromInfo(TrackDetail detail, AnimationDrawable playAnimation) {
        // Switching on a String throws NullPointerException if getPlayState() returns null. Any
        // state other than play, pause or stop leaves the animation as it is.
        switch (detail.getPlayState()) {
            case "play":
                playAnimation.start();
                break;
            case "pause":
                playAnimation.stop();
                break;
            case "stop":
                playAnimation.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Unlike updatePlayer, this never touches visibility, title or cover. It stores the state even
     * when it is not one of the three recognised values.
     */
    public void updatePlayState(String state) {
        AnimationDrawable playAnimation = (AnimationDrawable) playAnimImage.getBackground();

        updateAnimationState(state, playAnimation);
        setPlayOrPause(state);
        PreferenceStore.putPreference("play_state", state);
    }

    /**
     * Same mapping as updateAnimationFromInfo, but from a bare state string: play starts the frame
     * animation, and pause and stop halt it.
     */
    public void updateAnimationState(String state, AnimationDrawable playAnimation) {
        switch (state) {
            case "play":
                playAnimation.start();
                break;
            case "pause":
                playAnimation.stop();
                break;
            case "stop":
                playAnimation.stop();
                break;
            default:
                break;
        }
    }

    /**
     * If the playerBar is shown for the current "parent" Activity, hide it with a neat little
     * animation. Otherwise, do nothing.
     */
    protected void hideIfShown() {
        if (playerBarView.getVisibility() == View.VISIBLE) {
            // only hide if shown
            hideBar();
        }
    }

    /**
     * Both branches use the default drawable as placeholder and error image, so a URL that fails
     * to load still ends with the default cover.
     */
    public void setMusicCover(TrackDetail detail) {
        // equals() is called on the URL, so getPlayTrackCover() must not return null.
        String cover = detail.getPlayTrackCover();
        // Fall back to the default cover when there is no URL.
        if (!cover.equals("")) {
            Picasso.with(getContext())
                    .load(cover)
                    .transform(new AvatarTransform())
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(coverImage);
        } else {
            Picasso.with(getContext())
                    .load(R.drawable.hading)
                    .transform(new AvatarTransform())
                    .placeholder(R.drawable.hading)
                    .error(R.drawable.hading)
                    .into(coverImage);
        }
    }

    /**
     * Shows the track or radio name, or a default hint when it is empty.
     */
    public void setMusicName(TrackDetail detail) {
        String name = detail.getPlayTrackTitle();
        // A null name is handled here, but a null source type throws NullPointerException in the
        // switch. Source types other than track and radio leave the current text unchanged.
        switch (detail.getSourceType()) {
            case "track":
                if (name != null && name.length() > 0) {
                    nameText.setText(name);
                } else {
                    nameText.setText("\u563f \u60f3\u542c\u70b9\u5565");
                }
                break;
            case "radio":
                if (name != null && name.length() > 0) {
                    nameText.setText(name);
                } else {
                    nameText.setText("\u6682\u65e0\u76f4\u64ad,\u656c\u8bf7\u671f\u5f85!");
                }
                break;
            default:
                break;
        }
    }

    public void setPlayListListener(OnClickListener listener) {
        playListImage.setOnClickListener(listener);
    }

    /**
     * play shows the pause icon, while pause and stop show the play icon, so the button offers the
     * opposite action. Any other state keeps the current icon.
     */
    public void setPlayOrPause(TrackDetail detail) {
        switch (detail.getPlayState()) {
            case "play":
                playOrPauseImage.setImageResource(R.drawable.bottom_player_pause_unpressed);
                break;
            case "pause":
                playOrPauseImage.setImageResource(R.drawable.bottom_player_play_unpressed);
                break;
            case "stop":
                playOrPauseImage.setImageResource(R.drawable.bottom_player_play_unpressed);
                break;
        }
    }

    public void setPlayOrPause(String state) {
        switch (state) {
            case "play":
                playOrPauseImage.setImageResource(R.drawable.bottom_player_pause_unpressed);
                break;
            case "pause":
                playOrPauseImage.setImageResource(R.drawable.bottom_player_play_unpressed);
                break;
            case "stop":
                playOrPauseImage.setImageResource(R.drawable.bottom_player_play_unpressed);
                break;
        }
    }

    /**
     * Sets the listener for the play and pause button in this view.
     *
     * @param listener the listener to set
     */
    public void setPlayOrPauseListener(OnClickListener listener) {
        playOrPauseImage.setOnClickListener(listener);
    }

    // Sets the listener for clicks on the whole bar.
    public void setPlayerBarListener(OnClickListener listener) {
        playerBarView.setOnClickListener(listener);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE for the preparing spinner.
     */
    public void setPrepareVisibility(int visibility) {
        preparingBar.setVisibility(visibility);
    }
}
