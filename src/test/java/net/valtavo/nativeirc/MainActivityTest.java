/*
 * Robolectric tests for MainActivity that fill in its views, click them, and check the service
 * intents it starts, the settings it saves and the text it shows after broadcast events. Each test
 * starts from setUp, which resets the shared IrcService.STORE and reads the two intents the
 * activity starts at launch. The helpers then read started services as a queue, oldest first, so
 * each test's checks follow the order of its clicks.
 */
package net.valtavo.nativeirc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private ShadowApplication app;

    @Before public void setUp() {
        // The store is static and outlives each test, so it is reset to offline before the
        // activity reads it.
        IrcService.STORE.status("offline", "");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        app = shadowOf(a.getApplication());
        // Launch queues RESTORE_SAVED and then READ_ROOM for #ValtaVo; reading both here leaves
        // the queue holding only intents from the test's own clicks.
        assertEquals(IrcService.RESTORE_SAVED, app.getNextStartedService().getAction());
        assertRoom(IrcService.READ_ROOM, "#ValtaVo");
    }

    private void set(int id, String text) { ((TextView) a.findViewById(id)).setText(text); }
    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    /**
     * Returns the oldest unread started intent, which belongs to this click only if every earlier
     * intent has been read.
     */
    private Intent click(int id) { a.findViewById(id).performClick(); return app.getNextStartedService(); }
    /**
     * Pops the next intent, checks its action and "room" extra, and returns it so the caller can
     * check more extras.
     */
    private Intent assertRoom(String action, String room) {
        Intent i = app.getNextStartedService();
        assertEquals(action, i.getAction());
        assertEquals(room, i.getStringExtra("room"));
        return i;
    }
    private void event(String json) {
        // The broadcast is limited to the app's package, and idling the main looper runs the
        // receiver and its screen update before the test asserts.
        a.sendBroadcast(new Intent(IrcService.EVENT).setPackage(a.getPackageName()).putExtra(IrcService.EXTRA_EVENT, json));
        shadowOf(getMainLooper()).idle();
    }
    private String info(String part) throws Exception {
        // The reply arrives off the main thread, so this polls up to 200 times at 50 ms, about 10
        // s. If the part never shows, it still returns the current text, and the caller's
        // assertTrue fails.
        for (int i = 0; i < 200 && !text(R.id.info).contains(part); i++) { Thread.sleep(50); shadowOf(getMainLooper()).idle(); }
        return text(R.id.info);
    }

    @Test public void lifecycleMarksForeground() {
        // After setup the activity is resumed, so the static flag is set; pause clears it.
        assertTrue(IrcService.foregroundUi);
        controller.pause();
        assertFalse(IrcService.foregroundUi);
    }

    @Test public void loginAndLogout() {
        assertEquals("wss://irc.talkline.example:8000/", text(R.id.url));
        set(R.id.nick, "alice"); set(R.id.nickpass, "np"); set(R.id.ircpass, "ip");
        a.findViewById(R.id.remember).performClick();
        Intent i = click(R.id.connect);
        assertEquals(IrcService.CONNECT, i.getAction());
        assertEquals("alice", i.getStringExtra("nick"));
        assertEquals("wss://irc.talkline.example:8000/", i.getStringExtra("url"));
        assertEquals("np", i.getStringExtra("nickpass"));
        assertEquals("ip", i.getStringExtra("ircpass"));
        assertTrue(i.getBooleanExtra("remember", false));
        // The fallbacks are the opposite of the expected values, so each assertion also fails when
        // the extra is missing.
        assertFalse(i.getBooleanExtra("zncquit", true));
        assertEquals(IrcService.DISCONNECT, click(R.id.logout).getAction());
    }

    @Test public void roomIntents() {
        set(R.id.room, "#test"); set(R.id.text, "hello");
        // Send queues two intents: READ_ROOM for the room in the field, then SEND with the text,
        // after which the field is cleared.
        a.findViewById(R.id.send).performClick();
        assertRoom(IrcService.READ_ROOM, "#test");
        assertEquals("hello", assertRoom(IrcService.SEND, "#test").getStringExtra("text"));
        assertEquals("", text(R.id.text));
        // The four clicks queue four intents, which are read back in the same order.
        for (int id : new int[]{R.id.join, R.id.part, R.id.open_private, R.id.close_private}) a.findViewById(id).performClick();
        assertRoom(IrcService.JOIN, "#test"); assertRoom(IrcService.PART, "#test");
        assertRoom(IrcService.OPEN_PRIVATE, "#test"); assertRoom(IrcService.CLOSE_PRIVATE, "#test");
        assertEquals(IrcService.LIST_CHANNELS, click(R.id.list).getAction());
        set(R.id.text, "bob, carol");
        // The raw field text, comma and space included, goes into the extra as one string.
        assertEquals("bob, carol", click(R.id.friends).getStringExtra("nicks"));
        assertEquals("bob, carol", click(R.id.proof).getStringExtra("token"));
        a.findViewById(R.id.topic).performClick();
        assertEquals("bob, carol", assertRoom(IrcService.SET_TOPIC, "#test").getStringExtra("topic"));
        set(R.id.text, "bob");
        ((Spinner) a.findViewById(R.id.operation)).setSelection(12);
        a.findViewById(R.id.moderate).performClick();
        Intent i = assertRoom(IrcService.MODERATE, "#test");
        assertEquals("bob", i.getStringExtra("nick"));
        assertEquals("kickban", i.getStringExtra("operation"));
    }

    @Test public void settings() {
        SharedPreferences prefs = a.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        set(R.id.text, "Bob");
        a.findViewById(R.id.block).performClick();
        set(R.id.text, "eve");
        a.findViewById(R.id.block).performClick();
        // "Bob" is stored lower-cased as "bob"; the size of 2 shows both nicks were kept.
        assertEquals(2, prefs.getStringSet("blocked", null).size());
        assertTrue(prefs.getStringSet("blocked", null).contains("bob"));
        a.findViewById(R.id.notify_all).performClick();
        assertTrue(prefs.getBoolean("notify_all", false));
    }

    @Test public void community() throws Exception {
        set(R.id.text, "bob");
        a.findViewById(R.id.profile).performClick();
        assertTrue(info("(profile, bob)").contains("(profile, bob)"));
        set(R.id.text, "{}");
        a.findViewById(R.id.save_profile).performClick();
        // Offline, saving the profile reports an error line instead of a result.
        assertTrue(info("profileSaved").contains("Сначала подключись к IRC"));
        a.findViewById(R.id.avatar).performClick();
        // The avatar button starts a content picker for images; the test then returns a content
        // URI as the picked file.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/a.png")));
        assertTrue(info("avatarUploaded").contains("(avatarUploaded, ): Сначала подключись к IRC"));
    }

    @Test public void eventsReachScreen() {
        String m1 = "{\"type\":\"message\",\"room\":\"#ValtaVo\",\"id\":\"1\",\"time\":1000,\"nick\":\"alice\",\"text\":\"привет\"}";
        // The state snapshot names two rooms; #ValtaVo, with 2 unread and activity set, is listed
        // as "(2)*".
        event("{\"type\":\"state\",\"state\":\"online\",\"status\":\"Подключено\",\"nick\":\"me\",\"rooms\":["
            + "{\"name\":\"status\",\"unread\":0,\"activity\":false,\"messages\":[]},"
            + "{\"name\":\"#ValtaVo\",\"unread\":2,\"activity\":true,\"messages\":[" + m1 + "]}]}");
        event(m1.replace("1000", "5000").replace("alice", "bob"));
        // This message is for #other, so it stays off the messages view of the open room #ValtaVo.
        event(m1.replace("#ValtaVo", "#other").replace("alice", "carol"));
        event("{\"type\":\"friendsPresence\",\"nicks\":[\"bob\"]}");
        assertEquals("Статус: online — Подключено, ник: me", text(R.id.status));
        assertEquals("Комнаты: status (0) #ValtaVo (2)*", text(R.id.rooms));
        assertEquals("alice: привет\nbob: привет\n", text(R.id.messages));
        assertEquals("В сети: bob\n", text(R.id.info));
        // Older history is requested before the earliest shown time, m1's 1000, not the later
        // 5000.
        assertEquals(1000, click(R.id.older).getLongExtra("before", 0));
    }
}
