package com.android.plugins;

import java.util.List;

/**
 * Result of one DevState element; calls stay null until the parser sets them.
 */
public class GetDeviceStateAnswerXml {

    //Fields which are used for each xml tag inside the XML
    private List<Call> Calls;

    public List<Call> getCalls() {
        return Calls;
    }

    public void setCalls(List<Call> calls) {
        Calls = calls;
    }

}
