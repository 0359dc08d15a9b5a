/*
 * Plain holder for one call of a device-state answer: a parser fills it through the setters, and
 * readers use the getters for Calling, CallingName, CallIDRef, State and Flags. Called, AnsDev,
 * AlertingDev, CallIDDev, CallIDGid and Ops have setters only, so outside this class their values
 * appear solely in toString. No setter validates or converts, so every value stays the raw text it
 * was given.
 */
package com.android.plugins;

import java.util.List;

/**
 * Holds one Call element of a DevState answer; each value stays null until the parser sets it.
 */
public class Call {

    //Fields which are used for each xml tag inside the XML
    private String Called;
    private String Calling;
    private String CallingName;
    private String AnsDev;
    private String AlertingDev;
    private String CallIDRef;
    private String CallIDDev;
    private String CallIDGid;
    private String State;
    private String Ops;
    /**
     * Holds the very list passed to setFlags, not a copy, so later changes by the caller show
     * through getFlags. It is null until setFlags runs.
     */
    private List<Flag> Flags;

    public void setCalled(String called) {
        Called = called;
    }

    public String getCalling() {
        return Calling;
    }

    public void setCalling(String calling) {
        Calling = calling;
    }

    public String getCallingName() {
        return CallingName;
    }

    public void setCallingName(String callingName) {
        CallingName = callingName;
    }

    public void setAnsDev(String ansDev) {
        AnsDev = ansDev;
    }

    public void setAlertingDev(String alertingDev) {
        AlertingDev = alertingDev;
    }

    public String getCallIDRef() {
        return CallIDRef;
    }

    public void setCallIDRef(String callIDRef) {
        CallIDRef = callIDRef;
    }

    public void setCallIDDev(String callIDDev) {
        CallIDDev = callIDDev;
    }

    public void setCallIDGid(String callIDGid) {
        CallIDGid = callIDGid;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public void setOps(String ops) {
        Ops = ops;
    }

    public List<Flag> getFlags() {
        return Flags;
    }

    public void setFlags(List<Flag> flags) {
        Flags = flags;
    }

    @Override
    public String toString(){
        // Prints every field, unset ones as the text null, and Flags in its list's own toString
        // form. For example, a call with only CallIDRef set prints CallIDRef= followed by its
        // value and null for all the rest.
        return "Call[" + "CallIDRef= " + CallIDRef + ", CallIDDev= " + CallIDDev + ", CallIDGid= " + CallIDGid
                + ", Calling= " + Calling + ", CallingName= " + CallingName + ", Called= " + Called
                + ", AnsDev= " + AnsDev + ", AlertingDev= " + AlertingDev + ", State= " + State
                + ", Ops= " + Ops + ", Flags= " + Flags + "]";
    }
}
