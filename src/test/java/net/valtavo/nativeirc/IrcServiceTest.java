package net.valtavo.nativeirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;

/** The service driven by its own intents against a WSS peer that reads its lines and answers. */
@RunWith(RobolectricTestRunner.class)
public class IrcServiceTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private volatile WebSocket peer;
    private volatile Socket ircs;
    private IrcService service;
    private int seen;

    @Before public void setUp() throws Exception {
        IrcService.foregroundUi = false; IrcService.activeRoom = "#valtavo";
        server.useHttps(TestTls.SERVER.sslSocketFactory(), false);
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) { peer = ws; }
            @Override public void onMessage(WebSocket ws, String text) { sent.add(text); }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
        }));
        service = Robolectric.setupService(IrcService.class);
    }
    @After public void tearDown() throws Exception { service.onDestroy(); server.shutdown(); }

    private Intent intent(String action, String... extras) {
        Intent intent = new Intent(app, IrcService.class).setAction(action);
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }
    private Intent connect(String... extras) {
        return intent(IrcService.CONNECT, extras).putExtra("nick", "tester").putExtra("url", "wss://localhost:" + server.getPort() + "/");
    }
    private void start(Intent intent) { service.onStartCommand(intent, 0, 1); }
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** The next line the client sent that starts with the given text. */
    private String expect(String start) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            String line = sent.poll(10, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(start)) return line;
        }
        throw new AssertionError("not sent: " + start);
    }
    private void say(String... lines) throws IOException {
        for (String line : lines) if (ircs != null) ircs.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.UTF_8)); else peer.send(line);
    }
    /** The next broadcast event of the type whose JSON holds the text. */
    private JSONObject event(String type, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            List<Intent> all = shadowOf(app).getBroadcastIntents();
            while (seen < all.size()) {
                String payload = all.get(seen++).getStringExtra(IrcService.EXTRA_EVENT);
                JSONObject json = new JSONObject(payload);
                if (json.getString("type").equals(type) && payload.contains(text)) return json;
            }
        }
        throw new AssertionError("no " + type + " event with " + text);
    }
    private void online(Intent connect) throws Exception {
        start(connect); expect("NICK"); say(":irc.test 001 tester :Welcome"); expect("JOIN #ValtaVo");
    }
    private static JSONObject room(String name) throws Exception {
        JSONArray rooms = IrcService.STORE.snapshot().getJSONArray("rooms");
        for (int i = 0; i < rooms.length(); i++) if (rooms.getJSONObject(i).getString("name").equalsIgnoreCase(name)) return rooms.getJSONObject(i);
        return null;
    }

    @Test public void connectRegistersGoesOnlineAndJoins() throws Exception {
        start(connect("ircpass", "serverpass", "nickpass", "secret"));
        assertEquals("PASS serverpass", expect("PASS"));
        expect("CAP LS 302"); assertEquals("NICK tester", expect("NICK")); expect("USER valtavo 0 * :");
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        say(":irc.test 001 tester :Welcome");
        event("state", "\"state\":\"online\"");
        assertEquals("PRIVMSG NickServ :IDENTIFY secret", expect("PRIVMSG NickServ"));
        expect("JOIN #ValtaVo"); expect("JOIN #RusChat");
        say(":tester!u@h JOIN #ValtaVo", ":bob!u@h PRIVMSG #ValtaVo :привет");
        JSONObject message = event("message", "привет");
        assertEquals("bob", message.getString("nick"));
        assertEquals(1, room("#ValtaVo").getJSONArray("messages").length() - 1);
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        start(connect()); assertFalse(held.isHeld()); assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void badNickEndsOffline() throws Exception {
        start(intent(IrcService.CONNECT, "nick", "1bad", "url", "wss://localhost/"));
        event("state", "Некорректный ник");
        assertEquals("offline", IrcService.STORE.state);
    }

    @Test public void ircsAnswersPingReconnectsRestartsAndStopsOnNickInUse() throws Exception {
        SSLServerSocket listener = (SSLServerSocket) TestTls.SERVER.sslContext().getServerSocketFactory().createServerSocket(0);
        new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket socket = listener.accept()) {
                    ircs = socket;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) sent.add(line);
                } catch (IOException ignored) {}
            }
        }).start();
        start(intent(IrcService.CONNECT, "nick", "tester", "url", "ircs://localhost:" + listener.getLocalPort()));
        expect("CAP LS 302"); expect("NICK tester"); expect("USER valtavo");
        say(":irc.test 001 tester :Welcome"); event("state", "\"state\":\"online\""); expect("JOIN #ValtaVo");
        say("PING :abc"); assertEquals("PONG :abc", expect("PONG"));
        ircs.close(); event("state", "\"state\":\"reconnecting\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        expect("NICK tester");
        service.onDestroy(); service = Robolectric.setupService(IrcService.class);
        start(null); expect("NICK tester");
        say(":irc.test 433 * tester :Nickname is already in use");
        event("state", "\"state\":\"error\"");
        listener.close();
    }

    @Test public void restoresRememberedLoginUnlessLoggedOut() throws Exception {
        online(connect("nickpass", "secret").putExtra("remember", true).putExtra("zncquit", true));
        service.onDestroy(); service = Robolectric.setupService(IrcService.class);
        start(intent(IrcService.RESTORE_SAVED)); expect("NICK tester");
        say(":irc.test 001 tester :Welcome");
        assertEquals("PRIVMSG NickServ :IDENTIFY secret", expect("PRIVMSG NickServ"));
        start(intent(IrcService.DISCONNECT));
        expect("PRIVMSG *status :Disconnect"); expect("QUIT :");
        event("state", "Отключено по вашему запросу");
        start(intent(IrcService.RESTORE_SAVED));
        assertEquals("offline", IrcService.STORE.state);
    }

    private static String texts(String name) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray messages = room(name).getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) out.append(messages.getJSONObject(i).getString("text")).append('\n');
        return out.toString();
    }
    private void send(String room, String text) { start(intent(IrcService.SEND, "room", room, "text", text)); }

    @Test public void sendsTextActionsCommandsAndErrors() throws Exception {
        online(connect());
        send("#ValtaVo", "привет"); expect("PRIVMSG #ValtaVo :привет");
        assertTrue(event("message", "привет").getBoolean("outgoing"));
        String[][] cases = {{"/me машет", "PRIVMSG #ValtaVo :\u0001ACTION машет\u0001"}, {"/join #new", "JOIN #new"},
            {"/part #new", "PART #new"}, {"/nick other", "NICK other"}, {"/msg bob hi there", "PRIVMSG bob :hi there"},
            {"/whois bob", "WHOIS bob"}, {"/away brb", "AWAY :brb"}, {"/list", "LIST"}, {"/notice bob hi", "NOTICE bob :hi"},
            {"/raw MODE #ValtaVo +i", "MODE #ValtaVo +i"}};
        for (String[] sent : cases) { send("#ValtaVo", sent[0]); expect(sent[1]); }
        say(":irc.test 433 tester other :Nickname is already in use");
        event("message", "Ник занят"); assertEquals("online", IrcService.STORE.state);
        send("#ValtaVo", "/query bob"); event("message", "Приват открыт");
        send("#ValtaVo", "/foo"); event("message", "Команда не поддерживается");
        send("#ValtaVo", "/raw KILL bob"); event("message", "RAW-команда недоступна");
        send("status", "текст"); event("message", "служебная вкладка");
        send("#ValtaVo", "а".repeat(200)); event("message", "Сообщение слишком длинное");
        send("#ValtaVo", "/quit"); expect("QUIT :"); event("state", "Отключено");
    }

    @Test public void routesIncomingMessagesAndDropsDuplicatesAndBlocked() throws Exception {
        online(connect());
        app.getSharedPreferences("settings", 0).edit().putStringSet("blocked", java.util.Collections.singleton("eve")).apply();
        say(":tester!u@h JOIN #ValtaVo", "@time=2024-05-01T12:00:00.000Z;msgid=m1 :bob!u@h PRIVMSG #ValtaVo :раз");
        assertEquals(1714564800000L, event("message", "раз").getLong("time"));
        say("@msgid=m1 :bob!u@h PRIVMSG #ValtaVo :раз", ":Eve!u@h PRIVMSG #ValtaVo :спам",
            ":bob!u@h PRIVMSG tester :\u0001ACTION машет\u0001", ":NickServ!s@h NOTICE tester :identified");
        JSONObject action = event("message", "машет");
        assertEquals("bob", action.getString("room")); assertEquals("action", action.getString("kind"));
        assertEquals("status", event("message", "identified").getString("room"));
        assertEquals("раз\nВы вошли на канал\n", texts("#ValtaVo"));
    }

    @Test public void countsUnreadNotifiesAndMarksTheOpenRoomRead() throws Exception {
        online(connect());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        say(":tester!u@h JOIN #ValtaVo", ":bob!u@h PRIVMSG #ValtaVo :просто так");
        assertTrue(event("message", "просто так").getBoolean("channelActivity"));
        assertEquals("В сети как tester", shadowOf(notifications).getNotification(11).extras.getString(Notification.EXTRA_TEXT));
        say(":bob!u@h PRIVMSG #ValtaVo :tester, привет");
        assertEquals(1, event("message", "tester, привет").getInt("unread"));
        assertEquals(2, shadowOf(notifications).size());
        IrcService.foregroundUi = true; start(intent(IrcService.READ_ROOM, "room", "bob"));
        say(":bob!u@h PRIVMSG tester :лично");
        assertEquals(0, event("message", "лично").getInt("unread"));
        assertEquals(2, shadowOf(notifications).size());
        say(":irc.test BATCH +b1 chathistory #ValtaVo", "@batch=b1;msgid=h1 :bob!u@h PRIVMSG #ValtaVo :tester старое", ":irc.test BATCH -b1");
        assertFalse(event("message", "старое").has("unread"));
    }

    @Test public void tracksRoomState() throws Exception {
        online(connect());
        say(":tester!u@h JOIN #ValtaVo", ":irc.test 353 tester = #ValtaVo :@tester +bob carol", ":irc.test 366 tester #ValtaVo :End",
            ":irc.test 332 tester #ValtaVo :Добро пожаловать", ":dave!u@h JOIN #ValtaVo", ":tester!u@h MODE #ValtaVo +o bob",
            ":bob!u@h NICK robert");
        event("message", "bob теперь известен(на) как robert");
        assertEquals("[\"carol\",\"dave\",\"@+robert\",\"@tester\"]", room("#ValtaVo").getJSONArray("members").toString());
        assertEquals("Добро пожаловать", room("#ValtaVo").getString("topic"));
        say(":carol!u@h PART #ValtaVo :пока", ":tester!u@h KICK #ValtaVo dave :флуд", ":robert!u@h QUIT :сон", ":robert!u@h TOPIC #ValtaVo :Новая");
        event("message", "изменил(а) топик");
        assertEquals("[\"@tester\"]", room("#ValtaVo").getJSONArray("members").toString());
        assertEquals("Новая", room("#ValtaVo").getString("topic"));
        assertTrue(texts("#ValtaVo").contains("dave вошёл(ла) на канал\ntester изменил(а) режим канала: +o bob\nbob теперь известен(на) как robert\n"
            + "carol покинул(а) канал: пока\ndave исключён(а) пользователем tester: флуд\nrobert вышел(ла) из сети: сон"));
    }

    @Test public void joinsPartsOpensAndClosesRooms() throws Exception {
        online(connect());
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        start(intent(IrcService.JOIN, "room", "#new")); expect("JOIN #new");
        assertEquals("[\"#ValtaVo\",\"#RusChat\",\"#new\"]", settings.getString("channels", ""));
        start(intent(IrcService.PART, "room", "#ValtaVo")); event("message", "основной канал");
        start(intent(IrcService.PART, "room", "#new")); expect("PART #new");
        assertNull(room("#new")); assertFalse(settings.getString("channels", "").contains("#new"));
        start(intent(IrcService.OPEN_PRIVATE, "room", "bob")); say(":bob!u@h PRIVMSG tester :эй");
        assertEquals(1, event("message", "эй").getInt("unread"));
        start(intent(IrcService.READ_ROOM, "room", "bob")); assertEquals(0, room("bob").getInt("unread"));
        start(intent(IrcService.CLOSE_PRIVATE, "room", "bob")); assertNull(room("bob"));
    }

    @Test public void listsChannels() throws Exception {
        start(intent(IrcService.LIST_CHANNELS)); event("channelList", "error");
        online(connect());
        start(intent(IrcService.LIST_CHANNELS)); expect("LIST");
        say(":irc.test 321 tester Channel :Users Name", ":irc.test 322 tester #chat 5 :беседа", ":irc.test 323 tester :End");
        JSONObject entry = event("channelList", "entry");
        assertEquals("#chat", entry.getString("name")); assertEquals(5, entry.getInt("count"));
        event("channelList", "done");
    }

    @Test public void setsTopicAndModeratesWithinTheKnownRights() throws Exception {
        online(connect());
        say(":tester!u@h JOIN #ValtaVo", ":irc.test 353 tester = #ValtaVo :tester bob", ":irc.test 366 tester #ValtaVo :End");
        event("state", "\"bob\"");
        send("#ValtaVo", "/topic Новая тема"); expect("TOPIC #ValtaVo :Новая тема");
        say(":irc.test MODE #ValtaVo +t"); event("message", "режим канала: +t");
        start(intent(IrcService.SET_TOPIC, "room", "#ValtaVo", "topic", "Ещё")); event("message", "Недостаточно прав, чтобы изменить топик");
        Intent voice = intent(IrcService.MODERATE, "room", "#ValtaVo", "nick", "bob", "operation", "+v");
        start(voice); event("message", "Недостаточно прав для управления");
        say(":irc.test MODE #ValtaVo +o tester"); event("message", "режим канала: +o tester");
        start(voice); expect("MODE #ValtaVo +v bob");
        start(intent(IrcService.MODERATE, "room", "#ValtaVo", "nick", "bob", "operation", "kickban"));
        expect("MODE #ValtaVo +b bob!*@*"); expect("KICK #ValtaVo bob :");
        start(intent(IrcService.MODERATE, "room", "#ValtaVo", "nick", "bob", "operation", "+q")); event("message", "Нужны права владельца");
        start(intent(IrcService.SET_TOPIC, "room", "#ValtaVo", "topic", "Ещё")); expect("TOPIC #ValtaVo :Ещё");
    }

    @Test public void checksFriendsAndShowsWhoisAndNumerics() throws Exception {
        online(connect());
        start(intent(IrcService.CHECK_FRIENDS, "nicks", "alice, bob,1bad,carol")); assertEquals("ISON alice bob", expect("ISON"));
        say(":irc.test 303 tester :alice");
        assertEquals("[\"alice\"]", event("friendsPresence", "alice").getJSONArray("nicks").toString());
        say(":irc.test 311 tester bob u h * :Bob", ":irc.test 401 tester zed :No such nick");
        assertEquals("WHOIS", event("message", "tester · bob · u · h").getString("nick"));
        assertEquals("error", event("message", "No such nick").getString("kind"));
    }

    @Test public void loadsHistoryWhereTheServerGrantsIt() throws Exception {
        start(connect()); expect("CAP LS 302");
        say(":irc.test CAP * LS :server-time batch draft/chathistory"); expect("CAP REQ :server-time batch draft/chathistory");
        say(":irc.test CAP * ACK :server-time batch draft/chathistory"); expect("CAP END");
        say(":irc.test 001 tester :Welcome", ":irc.test 005 tester CHATHISTORY=20 :are supported", ":tester!u@h JOIN #ValtaVo");
        expect("CHATHISTORY LATEST #ValtaVo * 20");
        start(intent(IrcService.LOAD_OLDER, "room", "#ValtaVo").putExtra("before", 1714564800000L));
        expect("CHATHISTORY BEFORE #ValtaVo timestamp=2024-05-01T12:00:00.000Z 20");
    }

    @Test public void restoresCachedChannelMessagesOnConnect() throws Exception {
        online(connect());
        say(":tester!u@h JOIN #ValtaVo", "@msgid=k1 :bob!u@h PRIVMSG #ValtaVo :сохранено"); event("message", "сохранено");
        service.onDestroy(); service = Robolectric.setupService(IrcService.class);
        start(connect());
        assertTrue(texts("#ValtaVo").contains("сохранено"));
    }

    @Test public void sendsProofsToTheBots() throws Exception {
        online(connect());
        start(intent(IrcService.SEND_PROOF, "token", TOKEN)); expect("PRIVMSG ValtaVoBot :" + TOKEN);
        start(intent(IrcService.SEND_PROFILE_PROOF, "token", TOKEN, "verifier", "RCpr_0123456789ab")); expect("PRIVMSG RCpr_0123456789ab :" + TOKEN);
        start(intent(IrcService.SEND_AVATAR_PROOF, "token", TOKEN, "verifier", "RCav_0123456789ab")); expect("PRIVMSG RCav_0123456789ab :" + TOKEN);
    }

    /** The community site at chat.community.example:443, which the hosts file maps to this machine. */
    private MockWebServer site(String... answers) throws IOException {
        MockWebServer site = new MockWebServer();
        site.useHttps(TestTls.SERVER.sslSocketFactory(), false);
        for (String answer : answers) site.enqueue(new MockResponse().setBody(answer));
        site.start(java.net.InetAddress.getByName("127.0.0.1"), 443);
        return site;
    }
    /** The proof CommunityApi asks the service for, handed to the service as the system would. */
    private void deliverProof(String expected) throws Exception {
        Intent proof = null;
        for (long end = System.currentTimeMillis() + 3000; proof == null && System.currentTimeMillis() < end; Thread.sleep(20))
            proof = shadowOf(app).getNextStartedService();
        start(proof); expect(expected);
    }
    private static JSONObject next(BlockingQueue<String> events) throws Exception { return new JSONObject(events.poll(10, TimeUnit.SECONDS)); }
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test public void communityFetchesAndSavesTheProfileWithItsProof() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CommunityApi api = new CommunityApi(app, events::add);
        MockWebServer site = site("{\"nick\":\"bob\",\"bio\":\"привет\"}",
            "{\"token\":\"" + TOKEN + "\",\"verifier\":\"RCpr_0123456789ab\"}", "{\"nick\":\"tester\",\"profile\":{\"bio\":\"да\"}}");
        try {
            api.fetch("profile", "bob");
            assertEquals("привет", next(events).getJSONObject("data").getString("bio"));
            assertEquals("/profile.php?nick=bob", site.takeRequest().getPath());
            api.saveProfile("{\"bio\":\"да\"}");
            assertEquals("Сначала подключись к IRC", next(events).getString("error"));
            online(connect());
            api.saveProfile("{bad");
            assertTrue(next(events).has("error"));
            api.saveProfile("{\"bio\":\"да\"}");
            JSONObject saved = next(events);
            assertEquals("profileSaved", saved.getString("kind")); assertEquals("tester", saved.getJSONObject("data").getString("nick"));
            assertEquals("action=prepare&nick=tester", site.takeRequest().getBody().readUtf8());
            assertTrue(site.takeRequest().getBody().readUtf8().startsWith("action=save&token=" + TOKEN + "&profile="));
            deliverProof("PRIVMSG RCpr_0123456789ab :" + TOKEN);
        } finally { site.shutdown(); }
    }

    @Test public void communityUploadsAnImageAvatarWithItsProof() throws Exception {
        ContentProvider pictures = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        };
        ShadowContentResolver.registerProviderInternal("pictures", pictures);
        Uri text = Uri.parse("content://pictures/a.txt"), image = Uri.parse("content://pictures/a.png");
        shadowOf(app.getContentResolver()).registerInputStream(text, new java.io.ByteArrayInputStream(new byte[]{1}));
        shadowOf(app.getContentResolver()).registerInputStream(image, new java.io.ByteArrayInputStream(new byte[]{7, 8, 9}));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CommunityApi api = new CommunityApi(app, events::add);
        MockWebServer site = site("{\"token\":\"" + TOKEN + "\",\"verifier\":\"RCav_0123456789ab\"}", "{\"nick\":\"tester\",\"size\":3}");
        try {
            online(connect());
            api.uploadAvatar(text);
            assertEquals("Выбери JPG, PNG или WebP", next(events).getString("error"));
            api.uploadAvatar(image);
            JSONObject uploaded = next(events);
            assertEquals("avatarUploaded", uploaded.getString("kind")); assertEquals(3, uploaded.getJSONObject("data").getInt("size"));
            assertEquals("action=prepare&nick=tester", site.takeRequest().getBody().readUtf8());
            String upload = site.takeRequest().getBody().readString(StandardCharsets.ISO_8859_1);
            assertTrue(upload.contains("name=\"avatar\"; filename=\"avatar.png\"\r\nContent-Type: image/png\r\nContent-Length: 3\r\n\r\n\u0007\b\t"));
            deliverProof("PRIVMSG RCav_0123456789ab :" + TOKEN);
        } finally { site.shutdown(); }
    }
}
