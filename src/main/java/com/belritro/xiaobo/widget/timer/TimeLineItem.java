/*
 * An immutable pair of strings, both set once in the constructor; age is kept as text and never
 * parsed into a number.
 */
package com.belritro.xiaobo.widget.timer;

/**
 * One entry of the time line: a name and an age.
 */
public class TimeLineItem {

    private String name;
    private String age;

    public TimeLineItem(String name, String age) {
        this.name = name;
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public String getAge() {
        return age;
    }
}
