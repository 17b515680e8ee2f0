/*
 * Carries one alarm from a parsed device reply to the alarm screens. Unlike the memo class, the
 * weekday flags live in repeat itself: setRepeat, setDayMask and setDays all overwrite that one
 * field, and getDayMask and getDaysText read it back. The repeat presets supply ready-made flag
 * strings for the common choices.
 */
package com.belritro.xiaobo.model;

import java.io.Serializable;

/**
 * An alarm from an "alarm" reply. CommandParser writes it through setters named after the
 * reply's keys; the alarm screens read it through the getters noted on each one.
 */
public class AlarmSchedule implements Serializable {

    /**
     * Repeat presets offered on the alarm screens.
     */
    public enum RepeatPreset {
        ONCE("仅一次", "0000000"),
        /**
         * The first five flags are set and Saturday and Sunday are clear.
         */
        MONFRI("周一至周五", "1111100"),
        EVERYDAY("每天", "1111111"),
        /**
         * CUSTOM has an empty pattern, so copying it into the flags leaves no day set and
         * getDaysText returns empty text until the days are set another way.
         */
        CUSTOM("自定义", "");

        private final String label;
        private final String pattern;

        RepeatPreset(String label, String pattern) {
            this.label = label;
            this.pattern = pattern;
        }

        public String getLabel() {
            return label;
        }

        /** Seven weekday flags, Monday first. */
        public String getPattern() {
            return pattern;
        }
    }

    /**
     * Weekdays, Monday first; the ordinal is the position in the weekday flags.
     */
    public enum Weekday {
        MONDAY("周一"), TUESDAY("周二"), WEDNESDAY("周三"), THURSDAY("周四"), FRIDAY("周五"),
        SATURDAY("周六"), SUNDAY("周日");

        private final String label;

        Weekday(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The int fields read 0 until set, so a new alarm is off (action 0) and has id 0. The text
     * fields start empty rather than null.
     */
    private int ack;
    private String command = "";
    private int id;
    private int total;
    private String time = "";
    private String delay = "";
    private String repeat = "";
    private String label = "";
    private int action;

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack: 1 ok, 0 failure. */
    public int getAck() {
        return ack;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** The command: add, get, change or delete. */
    public String getCommand() {
        return command;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The alarm id. */
    public int getId() {
        return id;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** The number of alarms on the device. */
    public int getTotal() {
        return total;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The alarm time. */
    public String getTime() {
        return time;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    /** The snooze minutes, as text. */
    public String getDelay() {
        return delay;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /** 1 when the alarm is switched on. */
    public int getAction() {
        return action;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    /**
     * Writes the same field as setRepeat, and the text is stored as given, at any length.
     */
    public void setDayMask(String dayMask) {
        this.repeat = dayMask;
    }

    /** Seven weekday flags, Monday first. */
    public String getDayMask() {
        return repeat;
    }

    /** Sets the weekday flags to the given days. */
    public void setDays(Weekday[] days) {
        // Every day starts clear. {SATURDAY, SUNDAY} gives "0000011", and an empty array gives
        // "0000000".
        char[] mask = "0000000".toCharArray();
        for (Weekday day : days) {
            mask[day.ordinal()] = '1';
        }
        this.repeat = new String(mask);
    }

    /** The labels of the days set in the weekday flags; empty when none is set. */
    public String getDaysText() {
        StringBuilder text = new StringBuilder();
        Weekday[] days = Weekday.values();
        // Reads at most seven flags, so a shorter or null repeat yields fewer labels or none, and
        // any character other than '1' counts as off. For "1111100" the result is the five labels
        // from Monday to Friday, separated by single spaces.
        for (int i = 0; repeat != null && i < repeat.length() && i < days.length; i++) {
            if (repeat.charAt(i) == '1') {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(days[i].getLabel());
            }
        }
        return text.toString();
    }
}
