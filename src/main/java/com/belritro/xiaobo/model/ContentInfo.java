/*
 * Receives the feedback API's answer: whether the submission succeeded, plus the content, comm
 * value, feedback text and contact details the answer carries. Only result has a getter. It starts
 * false, so an answer that never sets it reads as a failure.
 */
package com.belritro.xiaobo.model;

/**
 * The feedback API's answer.
 */
public class ContentInfo {

    private String content = "";
    private boolean result;
    private String comm = "";
    private String feedbackContent = "";
    private String feedbackPhone = "";
    private String feedbackEmail = "";
    private String feedbackRemoteAddress = "";

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setComm(String comm) {
        this.comm = comm;
    }

    public void setFeedbackContent(String feedbackContent) {
        this.feedbackContent = feedbackContent;
    }

    public void setFeedbackPhone(String feedbackPhone) {
        this.feedbackPhone = feedbackPhone;
    }

    public void setFeedbackEmail(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
    }

    public void setFeedbackRemoteAddress(String feedbackRemoteAddress) {
        this.feedbackRemoteAddress = feedbackRemoteAddress;
    }
}
