/*
 * Pairs a display name with an integer value in two public mutable fields.
 */
package com.belritro.xiaobo.widget.model;

public class NamedValue {

    public String name;
    public int value;

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }

}
