/*
 * Carries the texts for a rating prompt, a detail star value and an optional list of id and
 * message entries. The text fields and star value are fixed at construction; only the detail list
 * can change afterward.
 */
package com.miraro.chatbot.model;

import java.util.ArrayList;
import java.util.List;

public class EvaluationInfo {
    private String tip;
    private String disLike;
    private String like;
    private String newCov;
    /**
     * Stays null until addDetail or setDetails runs, so getDetails can return null.
     */
    private List<EvaluationDetail> details;
    private int detailStar;

    public EvaluationInfo(String tip, String disLike, String like, String newCov, int detailStar) {
        this.tip = tip;
        this.disLike = disLike;
        this.like = like;
        this.newCov = newCov;
        this.detailStar = detailStar;
    }

    public void addDetail(int id, String msg) {
        // Created on the first call; two addDetail calls on a fresh object give a two-entry list
        // in call order.
        if (details == null) {
            details = new ArrayList<>();
        }
        details.add(new EvaluationDetail(id, msg));
    }

    public int getDetailStar() {
        return detailStar;
    }

    public List<EvaluationDetail> getDetails() {
        return details;
    }

    public String getTip() {
        return tip;
    }

    public String getDisLike() {
        return disLike;
    }

    public String getLike() {
        return like;
    }

    public void setDetails(List<EvaluationDetail> details) {
        // Keeps the caller's list itself, so later addDetail calls append to that same list;
        // passing null makes the next addDetail start a new one.
        this.details = details;
    }

    public static class EvaluationDetail {
        private int id;
        private String msg;

        public EvaluationDetail() {
        }

        public EvaluationDetail(int id, String msg) {
            this.id = id;
            this.msg = msg;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
