/*
 * Realm model for one stored network measurement: the time, operator code and name, signal
 * strength in dBm, band number, and the position as latitude and longitude. id is the primary key,
 * so each record needs a distinct value. The list adapter treats a dbm of Integer.MAX_VALUE as no
 * reading, and treats a band outside 1 to one below MainActivity.NoffsDL.length as unknown.
 */
package com.zenneno.ktc.netchecknow;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NetStatus extends RealmObject {
    @PrimaryKey
    private long    id;
    private Date    date;
    private String  operatorCode;
    private String  operatorName;
    private int     dbm;
    private int     band;
    private double  latitude;
    private double  longitude;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public int getDbm() {
        return dbm;
    }

    public void setDbm(int dbm) {
        this.dbm = dbm;
    }

    public int getBand() {
        return band;
    }

    public void setBand(int band) {
        this.band = band;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
