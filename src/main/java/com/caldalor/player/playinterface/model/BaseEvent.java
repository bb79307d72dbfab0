/*
 * Wraps a payload under a fixed event name, giving {"eventName": name, "eventData": payload JSON}.
 * Subclasses choose the name through the protected constructor.
 */
package com.caldalor.player.playinterface.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEvent <T extends BaseEvent.EventData> {

    public interface EventData {
        JSONObject toJson();
    }

    private final String eventName;
    private T data;

    protected BaseEvent(String eventName) {
        this.eventName = eventName;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * setData must be called first, because a null payload makes data.toJson() throw a
     * NullPointerException.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventName", eventName);
        json.put("eventData", data.toJson());
        return json;
    }
}
