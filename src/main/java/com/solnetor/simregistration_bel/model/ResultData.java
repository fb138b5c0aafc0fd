/*
 * Gson target for the MRZ server's JSON reply, holding its "data" object and "mrz" text; mrz stays
 * null when the reply has no such key.
 */
package com.solnetor.simregistration_bel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultData {

    @SerializedName("data")
    @Expose
    private Data data;

    @Expose
    @SerializedName("mrz")
    private String mrz= null;


    public String getMrz() {
        return mrz;
    }

    public void setMrz(String mrz) {
        this.mrz = mrz;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

}
