/*
 * Identifies an entry by three strings, service type, data type and id, given directly or read
 * from the JSON "id" array at positions taken from JsonTokens. getKey joins them into one dotted
 * string, and equals compares all three.
 */
package com.renridor.airable.entity;

import com.renridor.airable.utils.JsonTokens;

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

    public EntryID(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("id");
        this.serviceType = jsonArray.getString(JsonTokens.SERVICE_TYPE_INDEX);
        this.dataType = jsonArray.getString(JsonTokens.DATA_TYPE_INDEX);
        // Using get with toString accepts a numeric id as well as a string.
        this.id = jsonArray.get(JsonTokens.ID_TYPE_INDEX).toString();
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
     * An overload that takes an EntryID rather than an override of equals(Object), so it runs only
     * where the argument's static type is EntryID.
     */
    public boolean equals(EntryID eid) {
        if (serviceType.equals(eid.getServiceType())
                && dataType.equals(eid.getDataType())
                && id.equals(eid.getID())) {
            return true;
        }
        return false;
    }

    public String getKey() {
        // For example, service "s", data type "album" and id "42" give "s.album.42".
        return serviceType + "." + dataType + "." + id;
    }

    /**
     * 隐藏类型实体
     */
    interface HideDataType {
        String SORTING = "sorting";
    }
}
