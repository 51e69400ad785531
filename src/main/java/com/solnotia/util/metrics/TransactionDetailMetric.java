/*
 * Holds the result of one transaction run: the step counts, the time and the component error
 * count, plus step and page lists. The constructor sets only the six figures and none of the
 * Metric fields. Country, date, round, permalink and error details must therefore be filled
 * through the inherited setters afterwards.
 */
package com.solnotia.util.metrics;

import java.util.List;

public class TransactionDetailMetric extends Metric {
    private int agentId;
    private String agentName;
    private int stepsCompleted;
    private int totalSteps;
    private int transactionTime;
    private int componentErrors;
    /**
     * Both lists start as null, not empty, because the constructor does not set them; code that
     * iterates getTdStepList or getTdPageList before the setters are called gets a
     * NullPointerException.
     */
    private List<TDStep> tdStepList;
    private List<TDPage> tdPageList;

    public TransactionDetailMetric(int agentId, String agentName, int stepsCompleted, int totalSteps, int transactionTime, int componentErrors) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.stepsCompleted = stepsCompleted;
        this.totalSteps = totalSteps;
        this.transactionTime = transactionTime;
        this.componentErrors = componentErrors;
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public int getStepsCompleted() {
        return stepsCompleted;
    }

    public void setStepsCompleted(int stepsCompleted) {
        this.stepsCompleted = stepsCompleted;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public int getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(int transactionTime) {
        this.transactionTime = transactionTime;
    }

    public int getComponentErrors() {
        return componentErrors;
    }

    public void setComponentErrors(int componentErrors) {
        this.componentErrors = componentErrors;
    }

    public List<TDStep> getTdStepList() {
        return tdStepList;
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list appear here
     * too, and nothing checks that its size matches totalSteps.
     */
    public void setTdStepList(List<TDStep> tdStepList) {
        this.tdStepList = tdStepList;
    }

    public List<TDPage> getTdPageList() {
        return tdPageList;
    }

    public void setTdPageList(List<TDPage> tdPageList) {
        this.tdPageList = tdPageList;
    }
}
