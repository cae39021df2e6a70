/*
 * Carries one message for the event bus: a subject string naming the topic, an int status
 * (normally BEGIN through FAILURE, or NA when the one-argument constructor is used), a mutable map
 * of named values and an optional earlier event as its cause.
 */
package com.evvedex.hzrealtimetraffic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件总线的事件消息POJO类
 */
public class Event implements Serializable {
    public final static int BEGIN = 0;
    public final static int SUCCESS = 1;
    public final static int FINISH = 2;
    public final static int FAILURE = 3;
    public final static int NA = -1;
    private String subject;
    /**
     * Values are keyed by name, so adding the same name twice replaces the earlier value, and
     * getValue returns null for a name never added.
     */
    private Map<String, Object> data = new HashMap();
    private int status;
    private Event cause = null;

    public Event(String subject, int status) {
        this.status = status;
        this.subject = subject;
    }

    public Event(String subject) {
        this(subject, NA);
    }

    public String getSubject() {
        return subject;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object getValue(String name) {
        return data.get(name);
    }

    public void addValue(String name, Object value) {
        data.put(name, value);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Event getCause() {
        return cause;
    }

    public void setCause(Event cause) {
        this.cause = cause;
    }
}
