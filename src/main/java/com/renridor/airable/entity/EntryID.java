package com.renridor.airable.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntryID {
    private String serviceType;
    private String dataType;
    private String id;

    public EntryID(String serviceType, String dataType, String id) {
        this.serviceType = serviceType;
        this.dataType = dataType;
        this.id = id;
    }

    /**
     * Expects "id" as an array of at least three items: service type, data type, id. The third may
     * be any JSON value and is stored through toString.
     */
    public EntryID(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("id");
        this.serviceType = jsonArray.getString(0);
        this.dataType = jsonArray.getString(1);
        this.id = jsonArray.get(2).toString();
    }

    public String getID() {
        return id;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * 排序试听类，隐藏类
     */
    public boolean isHiden() {
        if (dataType.equals(HideDataType.SORTING)) {
            return true;
        }
        return false;
    }

    /**
     * This overloads rather than overrides Object.equals, so hash-based collections do not use it.
     * eid must not be null.
     */
    public boolean equals(EntryID eid) {
        if (serviceType.equals(eid.getServiceType())
                && dataType.equals(eid.getDataType())
                && id.equals(eid.getID())) {
            return true;
        }
        return false;
    }

    /**
     * Dotted key. For example, service "a", type "track" and id "7" give "a.track.7".
     */
    public String getKey() {
        return serviceType + "." + dataType + "." + id;
    }

    /**
     * 隐藏类型实体
     */
    interface HideDataType {
        String SORTING = "sorting";
    }
}
