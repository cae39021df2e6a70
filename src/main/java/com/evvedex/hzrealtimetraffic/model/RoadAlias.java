/*
 * Realm-stored pair that links a road name to an alias string, read and written through plain
 * getters and setters.
 */
package com.evvedex.hzrealtimetraffic.model;

import io.realm.RealmObject;

public class RoadAlias extends RealmObject {

    private String name;
    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
