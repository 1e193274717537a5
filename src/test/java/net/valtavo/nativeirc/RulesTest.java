package net.valtavo.nativeirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the service's jobs rest on: line parsing, actions, the session store and the cache. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void parsesLinesAndRejectsMalformedOnes() {
        IrcLine line = IrcLine.parse("@time=2024-05-01T12:00:00.000Z;msgid=a\\sb :bob!u@h privmsg #c :hello  there\r\n");
        assertEquals("bob", line.nick); assertEquals("PRIVMSG", line.command);
        assertEquals(Arrays.asList("#c", "hello  there"), line.params); assertEquals("", line.at(2));
        assertEquals("a b", line.tags.get("msgid")); assertEquals(1714564800000L, line.serverTimeOr(0));
        assertEquals(7, IrcLine.parse("@time=soon PING x").serverTimeOr(7));
        for (String bad : new String[]{"@tag-only", ":prefix-only", "PRIV-MSG x", " \r\n", null}) assertNull(IrcLine.parse(bad));
        assertEquals(15, IrcLine.parse("C 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16").params.size());
        assertTrue(IrcLine.validNick("a[b]-1")); assertFalse(IrcLine.validNick("1ab"));
        assertTrue(IrcLine.validChannel("#ok")); assertFalse(IrcLine.validChannel("#a,b"));
        assertTrue(IrcLine.mentions("hi Tester!", "tester")); assertFalse(IrcLine.mentions("testers", "tester"));
    }

    @Test public void recognisesActions() {
        IrcAction.Parsed ctcp = IrcAction.parse(IrcLine.parse(":bob PRIVMSG #c :\u0001ACTION waves\u0001").at(1));
        assertTrue(ctcp.action); assertEquals("waves", ctcp.text);
        assertEquals("waves", IrcAction.parse("ACTION waves").text);
        assertFalse(IrcAction.parse("\u0001ACTION \u0001").action); assertFalse(IrcAction.parse("ACTIONS are").action);
    }

    @Test public void storeRanksWalksModesAndChecksRights() {
        SessionStore store = new SessionStore(); store.reset("me");
        store.join("#c", "me"); store.addNames("#c", "%me +bob ~owner carol");
        assertEquals(2, store.rank("#c", "ME")); assertEquals(5, store.rank("#c", "owner"));
        assertTrue(store.mayModerate("#c", "bob")); assertFalse(store.mayModerate("#c", "owner"));
        store.updateChannelModes("#c", "+lkt-h+v", Arrays.asList("10", "key", "me", "carol"));
        assertEquals(0, store.rank("#c", "me")); assertEquals(1, store.rank("#c", "carol"));
        assertFalse(store.mayModerate("#c", "carol")); assertFalse(store.mayEditTopic("#c"));
        store.updateChannelModes("#c", "-l+ov", Arrays.asList("me", "me"));
        assertEquals(3, store.rank("#c", "me")); assertTrue(store.mayEditTopic("#c"));
        store.updateChannelModes("#c", "-o", Arrays.asList("me"));
        assertEquals(1, store.rank("#c", "me"));
        store.leave("#c", "me"); assertFalse(store.mayEditTopic("#c"));
    }

    @Test public void storeDropsDuplicatesMergesTheCacheAndRenames() throws Exception {
        SessionStore store = new SessionStore(); store.reset("me");
        assertNotNull(store.messageAt("#c", "bob", "hi", "message", false, 200, "m1"));
        assertNull(store.messageAt("#C", "bob", "hi", "message", false, 200, "m1"));
        store.restore("#c", Arrays.asList(new JSONObject("{\"id\":\"m1\",\"time\":200}"), new JSONObject("{\"id\":\"m0\",\"time\":100}")));
        JSONObject room = store.snapshot().getJSONArray("rooms").getJSONObject(1);
        assertEquals("#c", room.getString("name")); assertEquals(2, room.getJSONArray("messages").length());
        assertEquals("m0", room.getJSONArray("messages").getJSONObject(0).getString("id"));
        store.join("#c", "me"); store.join("#c", "bob"); store.rename("ME", "me2");
        assertEquals("me2", store.nick); assertEquals(List.of("#c"), store.channelsContaining("BOB"));
        store.quit("bob"); assertTrue(store.channelsContaining("bob").isEmpty());
        store.removeRoom("status"); assertEquals("status", store.snapshot().getJSONArray("rooms").getJSONObject(0).getString("name"));
    }

    @Test public void historyKeepsMessagesTrimsAndRestores() throws Exception {
        ChannelHistoryDb db = new ChannelHistoryDb(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 384; i++) db.save("Me", message("#Chat", "id" + i, i, "message"));
        db.save("me", message("#chat", "id383", 999, "action")); db.save("me", message("#chat", "s", 1, "system"));
        assertEquals(350, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "channel_history"));
        List<JSONObject> rows = db.recent("me", "#CHAT");
        assertEquals(350, rows.size()); assertEquals("id34", rows.get(0).getString("id"));
        assertEquals("#CHAT", rows.get(349).getString("room")); assertEquals(383, rows.get(349).getLong("time"));
    }
    private static JSONObject message(String room, String id, long time, String kind) throws Exception {
        return new JSONObject().put("room", room).put("id", id).put("time", time).put("nick", "bob").put("text", "x").put("kind", kind);
    }
}
