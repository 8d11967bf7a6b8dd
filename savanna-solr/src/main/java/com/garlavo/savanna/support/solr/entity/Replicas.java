package com.garlavo.savanna.support.solr.entity;

/**
 * One replica of a shard as CLUSTERSTATUS reports it: its core name, the base url of its node and its state.
 */
public class Replicas {
    /**
     * Plain holder filled through setters. Each field stays null until set, and state is kept as
     * the reported string.
     */
    private String name;
    private String baseUrl;
    private String state;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
