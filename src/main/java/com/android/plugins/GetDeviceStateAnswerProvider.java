/*
 * Turns a device-state XML answer into GetDeviceStateAnswerXml objects by walking the pull
 * parser's start and end tag events once. Start tags create or fill the current objects in order:
 * the answer, its call list, a call, that call's flag list and each flag. End tags attach finished
 * children to their parents: flags to the call at Flags, the call to the list at Call, and the
 * list to the answer at DevState. Parsing stops when the first DevState closes, so the returned
 * list holds at most one answer.
 */
package com.android.plugins;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no state; every object under construction is a local of parse, so separate calls do not
 * share anything.
 */
public class GetDeviceStateAnswerProvider {

    // Tag Names
    static final String DevState = "DevState";
    /**
     * Names are compared with equalsIgnoreCase, so "calllist" matches as well as "CallList"; State
     * is the one compared with equals, so its case must match exactly.
     */
    static final String CallList = "CallList";
    static final String Flags = "Flags";
    static final String AnsDev = "AnsDev";
    static final String AlertingDev = "AlertingDev";
    static final String Call = "Call";
    static final String Called = "Called";
    static final String Calling = "Calling";
    /**
     * Namespace awareness is off, so the parser reports these dotted names whole and they can be
     * matched as plain strings.
     */
    static final String CallIDDev = "CallID.dev";
    static final String CallIDGid = "CallID.gid";
    static final String CallIDRef = "CallID.ref";
    static final String State = "State";
    static final String Ops = "Ops";
    /**
     * Each "F" element becomes one Flag appended to the flag list that is current at that point.
     */
    static final String SingleFlag = "F";

    /**
     * Returns a list with the first DevState answer that closes, or an empty list if none closes;
     * a null or malformed xml argument ends in a RuntimeException.
     */
    public static List<GetDeviceStateAnswerXml> parse(String xml){
        // Short pause before parsing
        try {
            // Every call blocks the calling thread for 300 ms before parsing; an interrupt is
            // printed and parsing still goes ahead.
            Thread.sleep(300); //300ms
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The call and flag holders start as real objects rather than null, so a Called or F tag
        // that appears before its Call or Flags start tag is written into these initial instances
        // instead of failing.
        List<GetDeviceStateAnswerXml> deviceStateTags = new ArrayList<>();
        GetDeviceStateAnswerXml devState = null;
        List<Call> callList = new ArrayList<>();
        Call call = new Call();
        List<Flag> flagsList = new ArrayList<>();
        Flag flag = new Flag();
        // Set when DevState closes, so anything after the first complete answer is never read.
        boolean done = false;

        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            // Find the type of event (start and end of a tag)
            int event = parser.getEventType();
            // Each pass handles the current event and then advances with next() at the bottom of
            // the loop.
            while(event != XmlPullParser.END_DOCUMENT && !done){
                switch (event){
                    case XmlPullParser.START_TAG:
                        // get tag
                        String startTagName = parser.getName();

                        // A DevState start tag begins a fresh answer; child tags are only handled
                        // once this object exists, so tags before DevState are ignored.
                        if(startTagName.equalsIgnoreCase(DevState)){
                            // New Device State answer
                            Log.i("new GetDeStateAnswer", "Create new GetDeviceStateAnswer XML");
                            devState = new GetDeviceStateAnswerXml();

                        }else if(devState != null){

                            //Create the callList here
                            if(startTagName.equalsIgnoreCase(CallList)){
                                Log.i("CallList", "CallList Found");
                                // A new list replaces the current one, so calls gathered before a
                                // second CallList are not attached to the answer.
                                callList = new ArrayList<>();

                                // Create the call to add to the CallList
                            }else if (startTagName.equalsIgnoreCase(Call)){
                                Log.i("Call", "Call Found");
                                // A fresh Call per start tag keeps the fields of the previous call
                                // from carrying over, since each finished call stays referenced
                                // from callList.
                                call = new Call();

                                //Create the flagList here
                            }else if (startTagName.equalsIgnoreCase(Flags)){
                                Log.i("Flags", "Flags Found");
                                flagsList = new ArrayList<>();

                            }else if(startTagName.equalsIgnoreCase(Called)){
                                Log.i("Called", "setCalled");
                                // nextText returns the element's text and leaves the parser on
                                // that element's end tag, so the next() at the loop bottom moves
                                // past it; e.g. "<Called> 12 </Called>" stores "12".
                                call.setCalled(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(Calling)){
                                // The name attribute has to be read while the parser is still on
                                // the start tag; after nextText it sits on the end tag, where
                                // attributes are not available.
                                String name = parser.getAttributeValue(null, "name");
                                call.setCallingName(name);
                                Log.i("Called", "setCalling");
                                call.setCalling(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(AnsDev)){
                                Log.i("AnsDev", "setAnsDev");
                                call.setAnsDev(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(AlertingDev)){
                                Log.i("AlertingDev", "setAlertingDev");
                                call.setAlertingDev(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(CallIDRef)){
                                Log.i("CallIDRef", "setCallIDRef: ");
                                call.setCallIDRef(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(CallIDDev)){
                                Log.i("CallIDDev", "setCallIDDev");
                                call.setCallIDDev(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(CallIDGid)){
                                Log.i("CallIDGid", "setCallIDGid");
                                call.setCallIDGid(parser.nextText().trim());

                            }else if(startTagName.equals(State)){
                                Log.i("State", "setState");
                                call.setState(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(Ops)){
                                Log.i("Ops", "setOps");
                                call.setOps(parser.nextText().trim());

                            }else if(startTagName.equalsIgnoreCase(SingleFlag)){
                                // A new Flag per F element keeps the earlier entries in flagsList
                                // distinct objects.
                                flag = new Flag();
                                Log.i("F", "setF");
                                flag.setF(parser.nextText().trim());
                                Log.i("Added to flags List", flag.getF());
                                flagsList.add(flag);

                            }
                        }
                     break;

                    case XmlPullParser.END_TAG:
                        String endTagName = parser.getName();

                        // Attach finished objects to their parents
                        if(endTagName.equalsIgnoreCase(DevState) && devState != null && callList != null){
                            devState.setCalls(callList);
                            Log.i("Added", devState.toString());
                            deviceStateTags.add(devState);
                            done = true;

                        }else if(endTagName.equalsIgnoreCase(SingleFlag)){
                            Log.i("Added flag to list: ", flag.toString());
                        }else if(endTagName.equalsIgnoreCase(Flags)){
                            Log.i("Added flags to call: ", flagsList.toString());
                            // Flags are attached to whichever call is current when the Flags
                            // element closes.
                            call.setFlags(flagsList);
                        }else if(endTagName.equalsIgnoreCase(Call)) {
                            Log.i("Added call to list: ", call.toString());
                            // The call enters the list only at its end tag, after all its child
                            // fields and flags have been set.
                            callList.add(call);
                        }
                     break;

                    default:
                     break;
                }

                // next() yields the event after the current one; after a nextText branch that is
                // the event following the consumed end tag.
                event = parser.next();
            }

        }catch (Exception e) {
             // Wraps any failure, including XML syntax errors and read errors, so callers see only
             // unchecked exceptions.
             throw new RuntimeException(e);
        }

        // Empty when the input has no DevState element or ends before one closes.
        return deviceStateTags;
    }
}
