/*
 * Tests the XML answer parsers and the JSON-to-map converter under Robolectric. Each parser test
 * parses a literal XML string, then parses it again with every newline removed and expects the
 * same result. This shows that whitespace text nodes between elements never change what comes
 * back. The remaining cases check the failure paths: a wrong root element gives an empty list, and
 * an element where text is expected throws.
 */
package com.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void loginAnswerCollectsTheServerParametersOfTheFirstLoginOnly() {
        // The ID outside any LOGIN must not show up. The second LOGIN block must not add a second
        // answer.
        String xml = "<ANSWER>\n<ID>ignored</ID>\n<LOGIN>\n<ID>4f2a</ID>\n<CNT>3</CNT>\n<SERVERPARAM>\n<SYSNUM> 4989 </SYSNUM>\n"
                + "<WebColMode>1</WebColMode>\n<MEETME>\n<INTERNAL>800</INTERNAL>\n<EXTERNAL>+4989800</EXTERNAL>\n</MEETME>\n"
                + "<OFFICE_HOURS>\n<BEGIN>08:00</BEGIN>\n<END>17:00</END>\n</OFFICE_HOURS>\n</SERVERPARAM>\n</LOGIN>\n"
                + "<LOGIN>\n<ID>second</ID>\n</LOGIN>\n</ANSWER>";

        List<LoginAnswerXml> answers = LoginAnswerProvider.parse(xml);

        // Two LOGIN elements still give a list of one answer.
        assertEquals(1, answers.size());
        assertEquals("4f2a", answers.get(0).getID());
        // The spaces around SYSNUM are trimmed to "4989". The nested MEETME and OFFICE_HOURS texts
        // are flattened into SERVERPARAMS in document order. WebColMode's value does not appear in
        // the list.
        assertEquals("LoginAnswerXml[ID= 4f2a, ERROR= null, SERVERPARAMS= [4989, 800, +4989800, 08:00, 17:00]]", answers.get(0).toString());
        // Removing the newlines must give the identical string, so the parser does not depend on
        // whitespace nodes.
        assertEquals(answers.toString(), LoginAnswerProvider.parse(xml.replace("\n", "")).toString());
    }

    @Test
    public void failedLoginKeepsIdAndErrorAndBrokenAnswersFail() {
        // A failed login keeps both ID and ERROR as their raw text, "0" and "1".
        LoginAnswerXml failed = LoginAnswerProvider.parse("<LOGIN>\n<ID>0</ID>\n<ERROR>1</ERROR>\n</LOGIN>").get(0);
        assertEquals("0", failed.getID());
        assertEquals("1", failed.getERROR());

        // A root other than LOGIN gives an empty list rather than an exception.
        assertTrue(LoginAnswerProvider.parse("<LOGOUT>\n<ID>1</ID>\n</LOGOUT>").isEmpty());
        // A child element inside ID, where text is expected, makes parse throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> LoginAnswerProvider.parse("<LOGIN>\n<ID><X/></ID>\n</LOGIN>"));
    }

    @Test
    public void deviceStateListsEachCallWithItsFlags() {
        String xml = "<GetDeviceState>\n<DevState>\n<CallList>\n"
                + "<Call>\n<CallID.ref>1a0</CallID.ref>\n<Calling name=\"Alice\">200</Calling>\n<State>Established</State>\n"
                + "<Flags>\n<F>Incoming</F>\n</Flags>\n</Call>\n"
                + "<Call>\n<CallID.ref>1a1</CallID.ref>\n<Calling>300</Calling>\n<State>Ringing</State>\n"
                + "<Flags>\n<F>Incoming</F>\n<F>Campon</F>\n<F>Queued</F>\n</Flags>\n</Call>\n"
                + "</CallList>\n</DevState>\n</GetDeviceState>";

        // The document has one GetDeviceState, so only the first answer's calls are read.
        List<Call> calls = GetDeviceStateAnswerProvider.parse(xml).get(0).getCalls();

        assertEquals(2, calls.size());
        assertEquals("1a0", calls.get(0).getCallIDRef());
        // The name attribute of Calling is read separately from its text content.
        assertEquals("Alice", calls.get(0).getCallingName());
        assertEquals("Established", calls.get(0).getState());
        assertEquals("[Flag[F= Incoming]]", calls.get(0).getFlags().toString());
        // The second call has no name attribute, so its name is null while its number "300" is
        // still read.
        assertNull(calls.get(1).getCallingName());
        assertEquals("300", calls.get(1).getCalling());
        // Every F element under Flags becomes one Flag, kept in document order.
        assertEquals("[Flag[F= Incoming], Flag[F= Campon], Flag[F= Queued]]", calls.get(1).getFlags().toString());
        assertEquals(calls.toString(), GetDeviceStateAnswerProvider.parse(xml.replace("\n", "")).get(0).getCalls().toString());
    }

    @Test
    public void deviceStateWithoutCallsOrDevStateIsEmpty() {
        // An empty CallList still gives one answer with no calls, while a document without
        // DevState gives no answer at all.
        assertTrue(GetDeviceStateAnswerProvider.parse("<DevState>\n<CallList>\n</CallList>\n</DevState>").get(0).getCalls().isEmpty());
        assertTrue(GetDeviceStateAnswerProvider.parse("<ERROR>NOT_LOGGED_IN</ERROR>").isEmpty());
    }

    @Test
    public void jsonToMapTurnsNestedObjectsIntoMapsArraysIntoListsAndNullIntoNull() throws Exception {
        Map<String, Object> map = JsonUtils.jsonToMap(new JSONObject(
                "{\"cnum\":\"100\",\"port\":8802,\"lansvr\":{\"active\":true,\"url\":null},\"codecs\":[\"PCMA\",{\"id\":8}]}"));

        assertEquals("100", map.get("cnum"));
        assertEquals(8802, map.get("port"));
        // A nested object must come back as a HashMap, or this cast fails.
        HashMap<?, ?> lansvr = (HashMap<?, ?>) map.get("lansvr");
        assertEquals(true, lansvr.get("active"));
        // A JSON null is kept as a key that maps to Java null.
        assertTrue(lansvr.containsKey("url"));
        assertNull(lansvr.get("url"));
        // Arrays become Lists, and object elements inside them are converted to maps as well; the
        // number stays an Integer, 8.
        assertEquals(Arrays.asList("PCMA", Map.of("id", 8)), map.get("codecs"));
    }
}
