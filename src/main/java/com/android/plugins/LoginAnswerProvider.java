/*
 * Turns a login answer XML into a LoginAnswerXml by matching leaf tags inside LOGIN to setters.
 * Most leaf values are also appended, in document order, to one running list that is stored on the
 * answer when the SERVERPARAM element closes. Wrapper tags such as SERVERPARAM or OFFICE_HOURS
 * read nothing themselves, so the loop walks into their children and the children's branches fill
 * the fields. Parsing stops when the first LOGIN closes, and any parser error is rethrown
 * unchecked.
 */
package com.android.plugins;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no state of its own: the answer, the parameter list and the done flag are locals of parse,
 * so separate calls share nothing.
 */
public class LoginAnswerProvider {

    // Tag Names
    static final String LOGIN = "LOGIN";
    /**
     * Each constant is compared with equalsIgnoreCase against the parser's tag name, so "login" or
     * "Login" match LOGIN just as "LOGIN" does.
     */
    static final String ID = "ID";
    static final String CNT = "CNT";
    static final String ERROR = "ERROR";
    /**
     * SERVERPARAM, MEETME, CONFERENCE and OFFICE_HOURS name wrapper elements: their start tags
     * read no text, so the following events step into their children.
     */
    static final String SYSNUM = "SYSNUM";
    static final String SERVERPARAM = "SERVERPARAM";
    static final String DIRECTORIES = "DIRECTORIES";
    static final String NATIONAL = "NATIONAL";
    static final String INTERNATIONAL = "INTERNATIONAL";
    static final String AREA = "AREA";
    static final String ROOMS = "ROOMS";
    static final String SITE = "SITE";
    static final String VOICEMAIL = "VOICEMAIL";
    /**
     * WebColMode is stored on the answer but, unlike the other leaf values under LOGIN, is never
     * added to the server parameter list.
     */
    static final String WebColMode = "WebColMode";
    static final String MEETME = "MEETME";
    static final String INTERNAL = "INTERNAL";
    static final String EXTERNAL = "EXTERNAL";
    static final String CONFERENCE = "CONFERENCE";
    static final String VMM = "VMM";
    static final String OFFICE_HOURS = "OFFICE_HOURS";
    static final String BEGIN = "BEGIN";
    static final String END = "END";
    static final String DISA = "DISA";
    static final String TIMEZONEOFFSET = "TIMEZONEOFFSET";
    static final String GDIRLIMIT = "GDIRLIMIT";
    static final String PDIRLIMIT = "PDIRLIMIT";
    static final String SYSTEMTIME = "SYSTEMTIME";
    static final String SICK_STATUS_AVAILABLE = "SICK_STATUS_AVAILABLE";
    static final String PWPOLICY = "PWPOLICY";
    static final String COUNTRY = "COUNTRY";
    static final String DIALOUT = "DIALOUT";
    static final String VERSION = "VERSION";
    /**
     * Tag used for the Log calls in this class.
     */
    private static final String TAG = "[LoginProvider]";

    /**
     * Returns a list with the answer from the first LOGIN that closes, or an empty list if none
     * closes; a null or malformed xml argument ends in a RuntimeException.
     */
    public static List<LoginAnswerXml> parse(String xml){
        // Short pause before parsing
        try {
            // Every call blocks the calling thread for 300 ms before parsing; an interrupt is
            // printed and parsing still goes ahead.
            Thread.sleep(300); //300ms
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<LoginAnswerXml> loginAnswerTags = new ArrayList<>();
        // Stays null until a LOGIN start tag is seen; the null check below means tags before LOGIN
        // are skipped.
        LoginAnswerXml loginAnswerXml = null;
        // Collects values in the order their tags appear, whatever wrapper they sit in; e.g.
        // DIALOUT "0" followed by AREA "30" gives the list ["0", "30"].
        List<String> serverParams = new ArrayList<>();
        // Set when LOGIN closes, so later content is never read.
        boolean done = false;

        try{
            // A new factory and parser are made per call, with namespace awareness off so tag
            // names are matched as plain strings.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            // Find the type of event (start and end of a tag)
            int event = parser.getEventType();
            // Each pass handles one event and then advances with next() at the bottom of the loop.
            while(event != XmlPullParser.END_DOCUMENT && !done){
                switch (event){
                    case XmlPullParser.START_TAG:
                        // get tag
                        String name = parser.getName();

                        // A LOGIN start tag begins a new answer; a second LOGIN start before the
                        // first closes would replace it.
                        if(name.equalsIgnoreCase(LOGIN)){
                            // New Login answer
                            Log.v(TAG, "Create new LoginAnswerXml");
                            loginAnswerXml = new LoginAnswerXml();

                        }else if(loginAnswerXml != null){
                            // ID and ERROR keep their surrounding whitespace because their text is
                            // not trimmed, unlike the other stored values.
                            if(name.equalsIgnoreCase(ID)){
                                //ID
                                loginAnswerXml.setID(parser.nextText());

                            }else if(name.equalsIgnoreCase(CNT)){
                                //CNT
                                loginAnswerXml.setCNT(parser.nextText().trim());

                            }else if(name.equalsIgnoreCase(ERROR)){
                                //ERROR
                                loginAnswerXml.setERROR(parser.nextText());

                            }else if(name.equalsIgnoreCase(SERVERPARAM)){
                                //SERVERPARAM

                            }else if(name.equalsIgnoreCase(DIALOUT)){
                                //DIALOUT
                                loginAnswerXml.setDIALOUT(parser.nextText().trim());
                                // nextText leaves the parser on the element's end tag, so the
                                // getter right after returns the trimmed text just stored and the
                                // list entry matches the field.
                                serverParams.add(loginAnswerXml.getDIALOUT());

                            }else if(name.equalsIgnoreCase(DIRECTORIES)){
                                //DIRECTORIES
                                loginAnswerXml.setDIRECTORIES(parser.nextText().trim());
                                // An empty element such as "<DIRECTORIES/>" stores and lists an
                                // empty string, so list positions are not skipped for empty tags.
                                serverParams.add(loginAnswerXml.getDIRECTORIES());

                            }else if(name.equalsIgnoreCase(INTERNATIONAL)){
                                //INTERNATIONAL
                                loginAnswerXml.setINTERNATIONAL(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getINTERNATIONAL());

                            }else if(name.equalsIgnoreCase(NATIONAL)){
                                //NATIONAL
                                loginAnswerXml.setNATIONAL(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getNATIONAL());

                            }else if(name.equalsIgnoreCase(AREA)){
                                //AREA
                                loginAnswerXml.setAREA(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getAREA());

                            }else if(name.equalsIgnoreCase(SYSNUM)){
                                //SYSNUM
                                loginAnswerXml.setSYSNUM(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getSYSNUM());

                            }else if(name.equalsIgnoreCase(ROOMS)){
                                //ROOMS
                                loginAnswerXml.setROOMS(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getROOMS());

                            }else if(name.equalsIgnoreCase(SITE)){
                                //SITE
                                loginAnswerXml.setSITE(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getSITE());

                            }else if(name.equalsIgnoreCase(VOICEMAIL)){
                                //VOICEMAIL
                                loginAnswerXml.setVOICEMAIL(parser.nextText().trim());
                                // The list keeps only values, not their tag names, so a consumer
                                // has to rely on the order of the tags in the document to tell the
                                // entries apart.
                                serverParams.add(loginAnswerXml.getVOICEMAIL());

                            }else if(name.equalsIgnoreCase(WebColMode)){
                                //WebColMode
                                loginAnswerXml.setWebColMode(parser.nextText().trim());

                            }else if(name.equalsIgnoreCase(MEETME)){
                                //MEETME

                            }else if(name.equalsIgnoreCase(INTERNAL)){
                                //INTERNAL
                                loginAnswerXml.setINTERNAL(parser.nextText().trim());
                                // Each branch is reached only by an exact case-insensitive name
                                // match, so INTERNAL and INTERNATIONAL cannot be confused even
                                // though one name starts the other.
                                serverParams.add(loginAnswerXml.getINTERNAL());

                            }else if(name.equalsIgnoreCase(EXTERNAL)){
                                //EXTERNAL
                                loginAnswerXml.setEXTERNAL(parser.nextText().trim());
                                // Writes the EXTERNAL value to the log at info level before adding
                                // it to the list.
                                Log.i(TAG ,loginAnswerXml.getEXTERNAL());
                                serverParams.add(loginAnswerXml.getEXTERNAL());

                            }else if(name.equalsIgnoreCase(CONFERENCE)){
                                //CONFERENCE

                            }else if(name.equalsIgnoreCase(VMM)){
                                //VMM
                                loginAnswerXml.setVMM(parser.nextText().trim());
                                // VMM is matched wherever it appears under LOGIN, since wrapper
                                // tags set no context for their children.
                                serverParams.add(loginAnswerXml.getVMM());

                            }else if(name.equalsIgnoreCase(OFFICE_HOURS)){
                                //OFFICE_HOURS

                            }else if(name.equalsIgnoreCase(BEGIN)) {
                                //BEGIN
                                loginAnswerXml.setBEGIN(parser.nextText().trim());
                                // BEGIN and END are matched anywhere under LOGIN, not only inside
                                // OFFICE_HOURS; if BEGIN appears twice the field keeps the later
                                // value while the list holds both.
                                serverParams.add(loginAnswerXml.getBEGIN());

                            }else if(name.equalsIgnoreCase(END)) {
                                //END
                                loginAnswerXml.setEND(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getEND());

                            }else if(name.equalsIgnoreCase(DISA)){
                                //DISA
                                loginAnswerXml.setDISA(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getDISA());

                            }else if(name.equalsIgnoreCase(TIMEZONEOFFSET)){
                                //TIMEZONEOFFSET
                                loginAnswerXml.setTIMEZONEOFFSET(parser.nextText().trim());
                                // Values stay as text: TIMEZONEOFFSET, the directory limits and
                                // SYSTEMTIME are not converted, so "-60" is stored as that string.
                                serverParams.add(loginAnswerXml.getTIMEZONEOFFSET());

                            }else if(name.equalsIgnoreCase(GDIRLIMIT)){
                                //GDIRLIMIT
                                loginAnswerXml.setGDIRLIMIT(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getGDIRLIMIT());

                            }else if(name.equalsIgnoreCase(PDIRLIMIT)){
                                //PDIRLIMIT
                                loginAnswerXml.setPDIRLIMIT(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getPDIRLIMIT());

                            }else if(name.equalsIgnoreCase(SYSTEMTIME)){
                                //SYSTEMTIME
                                loginAnswerXml.setSYSTEMTIME(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getSYSTEMTIME());

                            }else if(name.equalsIgnoreCase(SICK_STATUS_AVAILABLE)){
                                //SICK_STATUS_AVAILABLE
                                loginAnswerXml.setSICK_STATUS_AVAILABLE(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getSICK_STATUS_AVAILABLE());

                            }else if(name.equalsIgnoreCase(PWPOLICY)){
                                //PWPOLICY
                                loginAnswerXml.setPWPOLICY(parser.nextText().trim());
                                // PWPOLICY and the other values are stored exactly as read apart
                                // from trimming, with no checking of their content.
                                serverParams.add(loginAnswerXml.getPWPOLICY());

                            }else if(name.equalsIgnoreCase(COUNTRY)){
                                //COUNTRY
                                loginAnswerXml.setCOUNTRY(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getCOUNTRY());

                            }else if(name.equalsIgnoreCase(ROOMS)){
                                //ROOMS
                                loginAnswerXml.setROOMS(parser.nextText().trim());
                                serverParams.add(loginAnswerXml.getROOMS());
                            }
                        }
                     break;

                    case XmlPullParser.END_TAG:
                        // End tags are checked only for LOGIN and SERVERPARAM; leaf end tags are
                        // already consumed by nextText and so never reach this branch.
                        String endTagName = parser.getName();

                        //Add a new object to the list if tag is object
                        if(endTagName.equalsIgnoreCase(LOGIN) && loginAnswerXml != null){
                            // The answer is added only once its LOGIN element has closed, after
                            // all of its fields have been set.
                            loginAnswerTags.add(loginAnswerXml);
                            done = true; //parsing stops once LOGIN is closed

                        }else if (endTagName.equalsIgnoreCase(SERVERPARAM)){
                            // The collected values reach the answer only here, so an answer whose
                            // XML has no SERVERPARAM element never receives them.
                            loginAnswerXml.setSERVERPARAMS(serverParams);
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

        // Empty when the input has no LOGIN element or ends before one closes.
        return loginAnswerTags;
    }
}
