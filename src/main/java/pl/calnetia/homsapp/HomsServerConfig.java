/*
 * Gson maps each server entry's address, port, category and priority JSON keys onto these fields.
 * ControlHoms reads address, port and category to pick and reach services; priority has no getter.
 */
package pl.calnetia.homsapp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HomsServerConfig {
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("port")
    @Expose
    private int port;
    @SerializedName("category")
    @Expose
    private int category;
    @SerializedName("priority")
    @Expose
    private int priority;

    public String getIp() {
        return address;
    }
    public int getPort() {
        return port;
    }
    public int getCategoty(){
        return category;
    }
}
