/*
 * Keeps one lazily created ActivityStack object whose static stack records the activities passed
 * to addActivity. removeActivity takes an activity back out of that stack.
 */
package com.belritro.xiaobo.base.activity;

import android.app.Activity;

import java.util.Stack;

/**
 * @Description Activity栈
 */

public class ActivityStack{

    /**
     * Static, so the stack is shared by every instance. It stays null until the first addActivity
     * call.
     */
    private static Stack<Activity> activityStack;
    private static ActivityStack instance = null;

    public static ActivityStack getInstance(){
        if(instance == null){
            instance = new ActivityStack();
        }
        return instance;
    }

    // Remove activity from stack
    public void removeActivity(Activity activity){
        if(activity != null){
            // Stack.remove drops only the first matching entry.
            activityStack.remove(activity);
        }
    }


    // Add activity
    public void addActivity(Activity activity){
        if(activityStack == null){
            activityStack = new Stack<>();
        }
        activityStack.add(activity);
    }
}
