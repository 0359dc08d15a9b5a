/*
 * Plain holder for the values of one login answer, filled field by field through the setters and
 * read back through the getters. Every field is a String except SERVERPARAMS, a list of strings.
 * No setter checks or converts its value, so numeric or time values such as TIMEZONEOFFSET,
 * GDIRLIMIT or SYSTEMTIME stay text for the caller to parse. CNT, WebColMode and SERVERPARAMS can
 * be set but have no getter here.
 */
package com.android.plugins;

import java.util.List;

/**
 * Holds one LOGIN answer; each value stays null until the parser sets it.
 */
public class LoginAnswerXml {

    //Fields which are used for each xml tag inside the XML
    private String ID;
    /**
     * Written by setCNT but read nowhere in this class, not even in toString.
     */
    private String CNT;
    /**
     * Besides ID and SERVERPARAMS, this is the only field that toString prints, so it is the one
     * value that shows in the logged form of an answer.
     */
    private String ERROR;
    private String DIALOUT;
    private String DIRECTORIES;
    private String INTERNATIONAL;
    private String NATIONAL;
    private String AREA;
    private String SYSNUM;
    private String ROOMS;
    private String SITE;
    private String VOICEMAIL;
    private String WebColMode;
    private String INTERNAL;
    private String EXTERNAL;
    private String VMM;
    private String BEGIN;
    private String END;
    private String DISA;
    /**
     * Kept as raw text; getTIMEZONEOFFSET returns null when it was never set, so a caller must
     * check for null before parsing it as a number.
     */
    private String TIMEZONEOFFSET;
    private String GDIRLIMIT;
    private String PDIRLIMIT;
    private String SYSTEMTIME;
    private String SICK_STATUS_AVAILABLE;
    private String PWPOLICY;
    private String COUNTRY;
    /**
     * Holds the very list passed to setSERVERPARAMS, not a copy. Without a getter, it is visible
     * outside this class only through toString.
     */
    private List<String> SERVERPARAMS;

    public String getID() {
        // Like every getter here, this returns null until the matching setter has run.
        return ID;
    }

    public void setID(String value) {
        ID = value;
    }

    public void setCNT(String value) {
        CNT = value;
    }

    public String getERROR() {
        return ERROR;
    }

    public void setERROR(String value) {
        ERROR = value;
    }

    public String getDIALOUT() {
        return DIALOUT;
    }

    public void setDIALOUT(String value) {
        DIALOUT = value;
    }

    public String getDIRECTORIES() {
        return DIRECTORIES;
    }

    public void setDIRECTORIES(String value) {
        DIRECTORIES = value;
    }

    public String getINTERNATIONAL() {
        return INTERNATIONAL;
    }

    public void setINTERNATIONAL(String value) {
        INTERNATIONAL = value;
    }

    public String getNATIONAL() {
        return NATIONAL;
    }

    public void setNATIONAL(String value) {
        NATIONAL = value;
    }

    public String getAREA() {
        return AREA;
    }

    public void setAREA(String value) {
        AREA = value;
    }

    public String getSYSNUM() {
        return SYSNUM;
    }

    public void setSYSNUM(String value) {
        SYSNUM = value;
    }

    public String getROOMS() {
        return ROOMS;
    }

    public void setROOMS(String value) {
        ROOMS = value;
    }

    public String getSITE() {
        return SITE;
    }

    public void setSITE(String value) {
        SITE = value;
    }

    public String getVOICEMAIL() {
        return VOICEMAIL;
    }

    public void setVOICEMAIL(String value) {
        VOICEMAIL = value;
    }

    /**
     * WebColMode has a setter only; nothing in this class reads it back.
     */
    public void setWebColMode(String value) {
        WebColMode = value;
    }

    public String getINTERNAL() {
        return INTERNAL;
    }

    public void setINTERNAL(String value) {
        INTERNAL = value;
    }

    public String getEXTERNAL() {
        return EXTERNAL;
    }

    public void setEXTERNAL(String value) {
        EXTERNAL = value;
    }

    public String getVMM() {
        return VMM;
    }

    public void setVMM(String value) {
        VMM = value;
    }

    public String getBEGIN() {
        return BEGIN;
    }

    public void setBEGIN(String value) {
        BEGIN = value;
    }

    public String getEND() {
        return END;
    }

    public void setEND(String value) {
        END = value;
    }

    public String getDISA() {
        return DISA;
    }

    public void setDISA(String value) {
        DISA = value;
    }

    public String getTIMEZONEOFFSET() {
        return TIMEZONEOFFSET;
    }

    public void setTIMEZONEOFFSET(String value) {
        TIMEZONEOFFSET = value;
    }

    public String getGDIRLIMIT() {
        return GDIRLIMIT;
    }

    public void setGDIRLIMIT(String value) {
        GDIRLIMIT = value;
    }

    public String getPDIRLIMIT() {
        return PDIRLIMIT;
    }

    public void setPDIRLIMIT(String value) {
        PDIRLIMIT = value;
    }

    public String getSYSTEMTIME() {
        return SYSTEMTIME;
    }

    public void setSYSTEMTIME(String value) {
        SYSTEMTIME = value;
    }

    public String getSICK_STATUS_AVAILABLE() {
        return SICK_STATUS_AVAILABLE;
    }

    public void setSICK_STATUS_AVAILABLE(String value) {
        SICK_STATUS_AVAILABLE = value;
    }

    public String getPWPOLICY() {
        return PWPOLICY;
    }

    public void setPWPOLICY(String value) {
        PWPOLICY = value;
    }

    public String getCOUNTRY() {
        return COUNTRY;
    }

    public void setCOUNTRY(String value) {
        COUNTRY = value;
    }

    /**
     * A null list is accepted and prints as null in toString.
     */
    public void setSERVERPARAMS(List<String> serverParams) {
        SERVERPARAMS = serverParams;
    }

    @Override
    public String toString(){
        // Prints only ID, ERROR and SERVERPARAMS. The dial, directory, time and policy settings
        // never appear in a log line of this object unless they are added here.
        return "LoginAnswerXml[" + "ID= " + ID + ", ERROR= " + ERROR + ", SERVERPARAMS= " + SERVERPARAMS + "]";
    }
}
