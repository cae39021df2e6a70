/*
 * Holds one road's live traffic reading: its name, class, speed and a favorite flag. Identity
 * rests on the road name alone, so sets and maps treat any two readings of the same road as one
 * entry. clone gives a shallow copy.
 */
package com.evvedex.hzrealtimetraffic.model;

/**
 * 实时路况
 *
 */
public class RoadSpeed implements Cloneable {
    private boolean favorite;
    private String roadName;
    private int roadClass;
    /**
     * Boxed, so the speed is null until it is set.
     */
    private Double speed;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public int getRoadClass() {
        return roadClass;
    }

    public void setRoadClass(int roadClass) {
        this.roadClass = roadClass;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when roadName is null.
        return roadName.toLowerCase();
    }

    @Override
    public Object clone() {
        Object clone = null;
        try {
            // This class implements Cloneable, so this does not throw; the copy shares the same
            // name string.
            clone = super.clone();
        } catch (CloneNotSupportedException e) {

        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RoadSpeed roadSpeed = (RoadSpeed) o;

        // Speed, class and favorite are ignored, so readings of the same road that have different
        // speeds are equal.
        return roadName != null ? roadName.equals(roadSpeed.roadName) : roadSpeed.roadName == null;
    }

    @Override
    public int hashCode() {
        return roadName != null ? roadName.hashCode() : 0;
    }
}
