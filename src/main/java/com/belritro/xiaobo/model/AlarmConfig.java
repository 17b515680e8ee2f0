/*
 * Carries one memo from a parsed device reply to the memo screens, and back again when a memo is
 * added or changed. The weekday flags can be set three ways, through setSplitWeek, setDayMask or
 * setDays. All three write the same field, so the last call wins, and getDaysText turns those
 * flags back into labels. Equality and hash use only id, so two memos with different text but the
 * same id match in a list search and collapse to one in a set.
 */
package com.belritro.xiaobo.model;

import java.io.Serializable;

/**
 * A memo (reminder) from a "memo" reply or a speech result. CommandParser writes it through
 * setters named after the reply's keys; the memo screens read it through the getters noted on
 * each one. Two memos are equal when their ids are.
 */
public class AlarmConfig implements Serializable {

    /**
     * Repeat modes offered on the memo screens; the screens compare the labels as text.
     */
    public enum RepeatMode {
        /**
         * Every mode except EVERYDAY carries all-zero flags, so copying a pattern into the flags
         * sets weekdays only for EVERYDAY.
         */
        ONCE("仅一次", "0000000"),
        EVERYDAY("每天", "1111111"),
        WEEKLY("每周", "0000000"),
        MONTHLY("每月", "0000000"),
        YEARLY("每年", "0000000");

        private final String label;
        private final String pattern;

        RepeatMode(String label, String pattern) {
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
    public enum WeekdayOption {
        MONDAY("周一"), TUESDAY("周二"), WEDNESDAY("周三"), THURSDAY("周四"), FRIDAY("周五"),
        SATURDAY("周六"), SUNDAY("周日");

        private final String label;

        WeekdayOption(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The int fields read 0 until set, so two memos never filled both have id 0 and count as
     * equal. The text fields start empty, so their getters return "" rather than null.
     */
    private int ack;
    private String command = "";
    private int total;
    private int id;
    private String type = "";
    private String date = "";
    private String time = "";
    private String event = "";
    private String repeat = "";
    /**
     * Has no default, unlike the other text fields, so it reads null until setSplitDate runs.
     */
    private String splitDate;
    private String dayMask = "";
    private String domain = "";
    private String rawText = "";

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

    /** The command: get, add, delete or change. */
    public String getCommand() {
        return command;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** The number of memos on the device. */
    public int getTotal() {
        return total;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The memo id. */
    public int getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** "absolute" or "repeat". */
    public String getType() {
        return type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The date, "yyyy-MM-dd". */
    public String getDate() {
        return date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /** The time, "HH:mm". */
    public String getTime() {
        return time;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /** What to be reminded of. */
    public String getEvent() {
        return event;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    /** The 11-character repeat field: "MMdd" then seven weekday flags. */
    public String getRepeat() {
        return repeat;
    }

    public void setSplitDate(String splitDate) {
        this.splitDate = splitDate;
    }

    /** The "MMdd" part of the repeat field; null when a speech result had no repeat field. */
    public String getSplitDate() {
        return splitDate;
    }

    /**
     * Stores into dayMask, so this setter and setDayMask are interchangeable.
     */
    public void setSplitWeek(String splitWeek) {
        this.dayMask = splitWeek;
    }

    public void setDayMask(String dayMask) {
        this.dayMask = dayMask;
    }

    /** Seven weekday flags, Monday first. */
    public String getDayMask() {
        return dayMask;
    }

    /** Sets the weekday flags to the given days. */
    public void setDays(WeekdayOption[] days) {
        // Starts with all seven days clear, so days missing from the array stay '0' and a repeated
        // day only sets the same flag again. An empty array gives "0000000", and {MONDAY, FRIDAY}
        // gives "1000100". A null array throws NullPointerException.
        char[] mask = "0000000".toCharArray();
        for (WeekdayOption day : days) {
            mask[day.ordinal()] = '1';
        }
        this.dayMask = new String(mask);
    }

    /** The labels of the days set in the weekday flags; empty when none is set. */
    public String getDaysText() {
        StringBuilder text = new StringBuilder();
        WeekdayOption[] days = WeekdayOption.values();
        // Stops at whichever is shorter, the flags or the seven days, and a null mask yields empty
        // text. Any character other than '1' counts as off. For "1010000" the result is the Monday
        // label, one space, then the Wednesday label.
        for (int i = 0; dayMask != null && i < dayMask.length() && i < days.length; i++) {
            if (dayMask.charAt(i) == '1') {
                // A space goes only between labels, so the text never starts or ends with one.
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(days[i].getLabel());
            }
        }
        return text.toString();
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** The domain of a speech result; "alarm" for a reminder. */
    public String getDomain() {
        return domain;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    @Override
    public boolean equals(Object o) {
        // Compares id and nothing else; because instanceof is used, a subclass instance with the
        // same id also counts as equal.
        return o instanceof AlarmConfig && ((AlarmConfig) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns id itself, so memos that are equal under equals also hash alike, as the equals
        // contract requires.
        return id;
    }
}
