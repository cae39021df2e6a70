/*
 * Plain holder for one district's congestion reading: the net name, its index and a rank label.
 * The index is a boxed Double, so it can be null when unset.
 */
package com.evvedex.hzrealtimetraffic.model;

/**
 * 区域拥堵指数
 */
public class RegionJamIndex {
    private String netName;
    private Double index;
    private String rank;

    public String getNetName() {
        return netName;
    }

    public void setNetName(String netName) {
        this.netName = netName;
    }

    public Double getIndex() {
        return index;
    }

    public void setIndex(Double index) {
        this.index = index;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
}
