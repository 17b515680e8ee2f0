/*
 * Shows ten question rows whose answer rows open and close on tap. onCreate inflates activity_faq
 * and then calls initAll, which looks up each question and answer view by its numbered id and
 * registers the activity as the click listener of every question view. onClick maps the tapped
 * question's id to the answer view with the same digit, and toggleVisibility flips that view
 * between VISIBLE and GONE. The twenty view fields are the only state; initAll fills them once and
 * onClick reads them.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;
import com.belritro.xiaobo.util.Logger;

public class FaqActivity extends BaseNoUpdateActivity implements View.OnClickListener {
    /**
     * Question and answer views are paired by their digit: item_q_N and item_a_N hold question N
     * and its answer, and onClick relies on that pairing.
     */
    View questionView0, answerView0;
    View questionView1, answerView1;
    View questionView2, answerView2;
    View questionView3, answerView3;
    View questionView4, answerView4;
    View questionView5, answerView5;
    View questionView6, answerView6;
    View questionView7, answerView7;
    View questionView8, answerView8;
    View questionView9, answerView9;

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; a missing id
     * gives null and the setOnClickListener calls below would then throw.
     */
    private void initAll() {
        questionView0 = findViewById(R.id.item_q_0);
        questionView1 = findViewById(R.id.item_q_1);
        questionView2 = findViewById(R.id.item_q_2);
        questionView3 = findViewById(R.id.item_q_3);
        questionView4 = findViewById(R.id.item_q_4);
        questionView5 = findViewById(R.id.item_q_5);
        questionView6 = findViewById(R.id.item_q_6);
        questionView7 = findViewById(R.id.item_q_7);
        questionView8 = findViewById(R.id.item_q_8);
        questionView9 = findViewById(R.id.item_q_9);
        answerView0 = findViewById(R.id.item_a_0);
        answerView1 = findViewById(R.id.item_a_1);
        answerView2 = findViewById(R.id.item_a_2);
        answerView3 = findViewById(R.id.item_a_3);
        answerView4 = findViewById(R.id.item_a_4);
        answerView5 = findViewById(R.id.item_a_5);
        answerView6 = findViewById(R.id.item_a_6);
        answerView7 = findViewById(R.id.item_a_7);
        answerView8 = findViewById(R.id.item_a_8);
        answerView9 = findViewById(R.id.item_a_9);

        questionView0.setOnClickListener(this);
        questionView1.setOnClickListener(this);
        questionView2.setOnClickListener(this);
        questionView3.setOnClickListener(this);
        questionView4.setOnClickListener(this);
        questionView5.setOnClickListener(this);
        questionView6.setOnClickListener(this);
        questionView7.setOnClickListener(this);
        questionView8.setOnClickListener(this);
        questionView9.setOnClickListener(this);
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as closed. So a first tap on a
     * hidden answer shows it, and a second tap hides it with GONE, which also frees its layout
     * space.
     */
    private void toggleVisibility(View view) {
        Logger.logError("viewId", view.getId() + "");
        if (View.VISIBLE == view.getVisibility()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the ten question views are registered, so each click lands on one of these cases.
        switch (view.getId()) {
            case R.id.item_q_0:
                toggleVisibility(answerView0);
                break;
            case R.id.item_q_1:
                toggleVisibility(answerView1);
                break;
            case R.id.item_q_2:
                toggleVisibility(answerView2);
                break;
            case R.id.item_q_3:
                toggleVisibility(answerView3);
                break;
            case R.id.item_q_4:
                toggleVisibility(answerView4);
                break;
            case R.id.item_q_5:
                toggleVisibility(answerView5);
                break;
            case R.id.item_q_6:
                toggleVisibility(answerView6);
                break;
            case R.id.item_q_7:
                toggleVisibility(answerView7);
                break;
            case R.id.item_q_8:
                toggleVisibility(answerView8);
                break;
            case R.id.item_q_9:
                toggleVisibility(answerView9);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is set only on KITKAT and later, where the flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_faq);
        titleBar.setTitle("常见问题");
        initAll();
    }
}
