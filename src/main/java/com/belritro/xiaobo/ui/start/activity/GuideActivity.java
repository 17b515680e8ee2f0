/*
 * Shows the strings of R.array.guide_pages one at a time, with the current index held in page.
 * Each tap moves forward and redraws, and on the last page the button switches to the start text.
 * A tap on that last page opens the main screen and finishes this activity, so pressing back does
 * not return to it.
 */
package com.belritro.xiaobo.ui.start.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.ActivityLauncher;

/**
 * Intro pages, one text at a time. The button steps through them; on the last page it opens the
 * main screen and closes the guide.
 */
public class GuideActivity extends AppCompatActivity {
    private String[] pages;
    /**
     * Starts at 0 and is not kept in saved state, so a recreated activity starts again at the
     * first page.
     */
    private int page;
    private TextView pageText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        pages = getResources().getStringArray(R.array.guide_pages);
        pageText = (TextView) findViewById(R.id.tv_guide_page);
        nextButton = (Button) findViewById(R.id.btn_guide_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a single page, the first tap already opens the main screen.
                if (page < pages.length - 1) {
                    page++;
                    showPage();
                } else {
                    ActivityLauncher.openMain(GuideActivity.this);
                    finish();
                }
            }
        });
        showPage();
    }

    private void showPage() {
        pageText.setText(pages[page]);
        nextButton.setText(page < pages.length - 1 ? R.string.guide_next : R.string.guide_start);
    }
}
