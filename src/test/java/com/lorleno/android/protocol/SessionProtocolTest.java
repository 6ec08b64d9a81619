/*
 * Robolectric JUnit tests that feed the Android client's protocol helpers hand-built bytes, sizes,
 * JSON messages and clock values, then check what comes back. The helpers covered are AnnexB
 * stream splitting, resolution presets, SessionConfig's JSON round trip, AppActions' subscription
 * and approval flow with bubble placement, and FocusedTextSession's read, replace and send
 * exchange. Outgoing messages are collected in lists, time is a mutable array, and timers are
 * stored rather than run, so each test controls when answers and timeouts happen.
 */
package com.lorleno.android.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionProtocolTest {
    /**
     * Each int is narrowed to a byte, so octets above 127 such as 0xAA wrap to negative bytes and
     * tests can still write them as hex literals.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test public void anAccessUnitSplitsIntoItsUnitsWithoutStartCodes() {
        // A host's key frame: SPS and PPS with 4-byte start codes, an IDR with a 3-byte one, and
        // trailing zeros; the 00 00 03 emulation-prevention bytes stay.
        List<byte[]> units = AnnexB.split(bytes(9, 0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1,
                0x65, 0, 0, 3, 1, 0, 0));
        // The leading 9 comes before any start code and is in no unit, so the three start codes
        // give exactly three units.
        assertEquals(3, units.size());
        assertArrayEquals(bytes(0x67, 0xAA), units.get(0));
        assertArrayEquals(bytes(0x68, 0xBB), units.get(1));
        // The two zeros after the IDR's last byte are dropped, while the 00 00 03 inside it is
        // kept unchanged.
        assertArrayEquals(bytes(0x65, 0, 0, 3, 1), units.get(2));
        // prefixed puts the 4-byte start code 00 00 00 01 in front of a unit.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65), AnnexB.prefixed(bytes(0x65)));
        // No start code, or only empty units: nothing to decode, and nothing thrown.
        assertTrue(AnnexB.split(bytes(1, 2, 3)).isEmpty());
        // A 3-byte start code followed at once by a 4-byte one leaves an empty unit between them,
        // and the empty unit is dropped.
        assertTrue(AnnexB.split(bytes(0, 0, 1, 0, 0, 0, 1)).isEmpty());
    }

    @Test public void thePickersPresetsFollowTheScreenAndAreValidSizes() {
        ResolutionPresets.Size screen = new ResolutionPresets.Size(1080, 2400);
        List<ResolutionPresets.Preset> portrait = ResolutionPresets.mobile(ResolutionPresets.DeviceType.PHONE, screen, false);
        // A separately built but equal Size gives an equal list, so Preset and Size compare by
        // value.
        assertEquals(portrait, ResolutionPresets.mobile(ResolutionPresets.DeviceType.PHONE, new ResolutionPresets.Size(1080, 2400), false));
        // On a 1080x2400 screen the first portrait preset is 720x1600: both sides scaled by 2/3,
        // keeping the 9:20 shape.
        assertEquals(new ResolutionPresets.Size(720, 1600), portrait.get(0).size());
        List<ResolutionPresets.Preset> landscape = ResolutionPresets.mobile(ResolutionPresets.DeviceType.PHONE, screen, true);
        // Landscape swaps the sides of the same preset to 1600x720.
        assertEquals(new ResolutionPresets.Size(1600, 720), landscape.get(0).size());
        // A smallest width of 600 counts as a tablet and 411 as a phone, so the threshold lies
        // above 411 and at most 600.
        assertEquals(ResolutionPresets.DeviceType.TABLET, ResolutionPresets.DeviceType.forSmallestWidth(600));
        assertEquals(ResolutionPresets.DeviceType.PHONE, ResolutionPresets.DeviceType.forSmallestWidth(411));
        // Each device type is tried with no screen, the test screen and a very tall 480x4000 one;
        // each preset's label serves as the failure message.
        for (ResolutionPresets.DeviceType type : ResolutionPresets.DeviceType.values())
            for (ResolutionPresets.Size size : new ResolutionPresets.Size[]{null, screen, new ResolutionPresets.Size(480, 4000)})
                for (ResolutionPresets.Preset preset : ResolutionPresets.mobile(type, size, false))
                    assertTrue(preset.label(), SessionConfig.validSize(preset.size().width(), preset.size().height()));
    }

    @Test public void aConfigurationWithANullDisplayKeepsNoDisplay() throws Exception {
        // The host's echo of a desktop session may carry JSON null for the display and window.
        SessionConfig config = SessionConfig.fromJson(new JSONObject().put("selection", "desktop")
                .put("size", new JSONObject().put("width", 800).put("height", 640))
                .put("windowID", JSONObject.NULL).put("displayID", JSONObject.NULL));
        assertNull(config.displayID);
        // JSON null reads as Java null, and json() then omits the key instead of writing null.
        assertFalse(config.json().has("displayID"));
    }

    @Test public void anApprovalArrivesIsAnsweredOnceAndClears() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        List<List<AppActions.Action>> notified = new ArrayList<>();
        long[] now = {0};
        // Sent messages collect in a list, the second callback does nothing, and the clock reads
        // now[0], so the test can move time itself.
        AppActions actions = new AppActions(sent::add, () -> {}, () -> now[0]);
        actions.onSnapshot = notified::add;
        actions.start();
        // start sends the subscribe message before any snapshot arrives.
        assertEquals("subscribe", sent.get(0).getJSONObject("appActions").getString("op"));
        actions.receive(new JSONObject().put("op", "snapshot").put("actions", new JSONArray()
                .put(new JSONObject().put("id", "d").put("operation", "startDictation").put("title", "Dictate"))
                .put(new JSONObject().put("id", "a").put("operation", "allowConversation").put("title", "Allow")
                        .put("label", "Allow for this chat").put("approval", true))));
        // The snapshot has two actions but the callback gets one, the approval action, while
        // actions() still lists dictation first.
        assertEquals(1, notified.get(0).size());
        AppActions.Action allow = notified.get(0).get(0);
        assertEquals("Allow for this chat", allow.approvalLabel());
        assertTrue(actions.actions().get(0).requiresMicrophone());
        actions.invoke(allow);
        actions.invoke(allow);
        JSONObject invoke = sent.get(sent.size() - 1).getJSONObject("appActions");
        // Two invokes give one send (the subscribe plus a single invoke), because the second comes
        // while the first is pending.
        assertEquals(2, sent.size());
        assertEquals("a", invoke.getString("id"));
        assertTrue(actions.pending());
        // A result carrying the invoked id clears pending.
        actions.receive(new JSONObject().put("op", "result").put("id", "a").put("status", "ok"));
        assertFalse(actions.pending());
        // A pending invocation with no answer stops blocking after a while.
        actions.invoke(allow);
        // With no answer, 11,000 ms later refresh clears pending, so the timeout is at most that
        // long.
        now[0] = 11_000;
        actions.refresh();
        assertFalse(actions.pending());
        boolean[] stopped = {false};
        actions.onStop = () -> stopped[0] = true;
        // reset both fires onStop and empties the action list.
        actions.reset();
        assertTrue(stopped[0]);
        assertTrue(actions.actions().isEmpty());
    }

    @Test public void bubblesStayInsideTheScreen() {
        // Near the top (y 20 of a 900 height) two bubbles stack downward at 60 and 120, one step
        // of 60 each.
        float[][] down = AppActions.offsets(100, 20, 10, 10, 500, 900, 2, 60);
        assertEquals(2, down.length);
        assertEquals(60, down[0][1], 0);
        assertEquals(120, down[1][1], 0);
        float[][] up = AppActions.offsets(100, 880, 10, 10, 500, 900, 1, 60);
        // Near the bottom (y 880) the single bubble goes up by 60 instead, staying on screen; a
        // count of zero gives no offsets.
        assertEquals(-60, up[0][1], 0);
        assertEquals(0, AppActions.offsets(100, 880, 10, 10, 500, 900, 0, 60).length);
    }

    @Test public void focusedTextIsReadReplacedAndSent() throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        List<Runnable> timers = new ArrayList<>();
        // Scheduled tasks are only stored, so the test decides when a timeout fires.
        FocusedTextSession session = new FocusedTextSession((task, delay) -> timers.add(task));
        session.begin(true, sent::add);
        assertTrue(session.busy());
        // The id in the begin message is the one that later snapshot and result messages must
        // echo.
        JSONObject begin = sent.get(0).getJSONObject("focusedText");
        session.receive(new JSONObject().put("op", "snapshot").put("id", begin.getString("id")).put("text", "Hello").put("canReplace", true));
        assertEquals("Hello", session.snapshot);
        assertTrue(session.canReplace());
        assertTrue(session.send("Hello again"));
        JSONObject replace = sent.get(1).getJSONObject("focusedText");
        assertEquals("send", replace.getString("op"));
        assertTrue(replace.getBoolean("replace"));
        assertEquals(FocusedTextSession.State.SENDING, session.state);
        // A result for a different id is ignored and the state stays SENDING.
        session.receive(new JSONObject().put("op", "result").put("id", "another").put("status", "ok"));
        assertEquals(FocusedTextSession.State.SENDING, session.state);
        session.receive(new JSONObject().put("op", "result").put("id", begin.getString("id")).put("status", "ok"));
        assertEquals(FocusedTextSession.State.SENT, session.state);

        // A host that never answers the snapshot still lets the user type at the cursor.
        session.begin(true, sent::add);
        // Running the last stored task stands in for the snapshot timeout: sending is allowed, but
        // replacing is not, since no text was read.
        timers.get(timers.size() - 1).run();
        assertTrue(session.canSend());
        assertFalse(session.canReplace());
        session.disconnected();
        // After disconnected, send refuses and returns false.
        assertFalse(session.send("late"));
    }
}
