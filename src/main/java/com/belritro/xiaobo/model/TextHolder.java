/*
 * Wraps a single string for a list row; the text starts empty rather than null.
 */
package com.belritro.xiaobo.model;

/**
 * One line of text in a list.
 */
public class TextHolder {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
