package com.android.plugins;

/**
 * Holds the text of one F element; value stays null until it is set.
 */
public class Flag {

    //Fields which are used for each xml tag inside the XML
    private String value;

    public Flag(){

    }

    public Flag(String value){
        this.setF(value);
    }

    public String getF() {
        return value;
    }

    public void setF(String value) {
        this.value = value;
    }

    @Override
    public String toString(){
        return "Flag[" + "F= " + value + "]";
    }
}
