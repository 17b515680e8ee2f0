/*
 * Declares an AppCompatActivity subclass that adds no members or behavior of its own.
 */
package com.belritro.xiaobo.base.activity;

import android.support.v7.app.AppCompatActivity;

public class ScrollBaseActivity extends AppCompatActivity {
}
