package net.valtavo.nativeirc;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Владелец IRC-сокета (WebSocket через OkHttp или ircs:// через TLS-соединение).
 */
public final class IrcService extends Service {
    public static final String CONNECT = "net.valtavo.nativeirc.CONNECT";
    public static final String DISCONNECT = "net.valtavo.nativeirc.DISCONNECT";
    public static final String SEND = "net.valtavo.nativeirc.SEND";
    public static final String SEND_PROOF = "net.valtavo.nativeirc.SEND_PROOF";
    public static final String SEND_PROFILE_PROOF = "net.valtavo.nativeirc.SEND_PROFILE_PROOF";
    public static final String JOIN = "net.valtavo.nativeirc.JOIN";
    public static final String PART = "net.valtavo.nativeirc.PART";
    public static final String OPEN_PRIVATE = "net.valtavo.nativeirc.OPEN_PRIVATE";
    public static final String RESTORE_SAVED = "net.valtavo.nativeirc.RESTORE_SAVED";
    public static final String CHECK_FRIENDS = "net.valtavo.nativeirc.CHECK_FRIENDS";
    public static final String EVENT = "net.valtavo.nativeirc.EVENT";
    public static final String EXTRA_EVENT = "payload";
    public static final String SET_TOPIC = "net.valtavo.nativeirc.SET_TOPIC";
    public static final String MODERATE = "net.valtavo.nativeirc.MODERATE";
    public static final String LIST_CHANNELS = "net.valtavo.nativeirc.LIST_CHANNELS";
    public static final String CLOSE_PRIVATE = "net.valtavo.nativeirc.CLOSE_PRIVATE";
    public static final String LOAD_OLDER = "net.valtavo.nativeirc.LOAD_OLDER";
    public static final String READ_ROOM = "net.valtavo.nativeirc.READ_ROOM";
    public static final String SEND_AVATAR_PROOF = "net.valtavo.nativeirc.SEND_AVATAR_PROOF";

    static final SessionStore STORE = new SessionStore();
    static volatile boolean foregroundUi = false;
    static volatile String activeRoom = "#valtavo";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient.Builder()
        .pingInterval(45, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build();
    private SharedPreferences settings;
    private volatile WebSocket socket;
    private ChannelHistoryDb channelHistory;
    private volatile IrcTcpConnection tls;
    private PowerManager.WakeLock cpuLock;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean desired = false;
    private boolean registered = false;
    private boolean zncQuit = false;
    private String nick = "", nickServPassword = "", ircPassword = "";
    private String endpoint = "wss://irc.talkline.example:8000/";
    private int retryCount = 0;
    private int generation = 0;
    private final LinkedHashSet<String> preferredChannels = new LinkedHashSet<>();
    private long connectionStartedAt = 0;
    private boolean capabilityEndSent = false;
    private boolean chatHistoryAvailable = false;
    private int maxHistoryPage = 50;
    private final Set<String> historyBatches = new HashSet<>();
    private final Set<String> namesBatches = new HashSet<>();
    private final LinkedHashSet<String> capabilities = new LinkedHashSet<>();
    private final Runnable capTimeout = this::finishCapabilities;
    private final Runnable retry = this::open;

    @Override public void onCreate() {
        super.onCreate();
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        NotificationHelper.init(this);
        channelHistory = new ChannelHistoryDb(this);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivity != null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    main.post(() -> { if (desired && socket == null && tls == null) scheduleReconnect(1); });
                }
            };
            try { connectivity.registerDefaultNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "RESTART" : intent.getAction();
        if (DISCONNECT.equals(action)) { disconnect(true); return START_NOT_STICKY; }
        if (CONNECT.equals(action)) {
            String newNick = intent.getStringExtra("nick");
            String newEndpoint = intent.getStringExtra("url");
            if (!IrcLine.validNick(newNick) || newEndpoint == null || !validServer(newEndpoint)) {
                STORE.status("offline", "Некорректный ник или защищённый адрес сервера");
                publishState(); stopSelf(); return START_NOT_STICKY;
            }
            closeSocket(); main.removeCallbacks(retry);
            nick = newNick; endpoint = newEndpoint;
            nickServPassword = orEmpty(intent.getStringExtra("nickpass"));
            ircPassword = orEmpty(intent.getStringExtra("ircpass"));
            boolean remember = intent.getBooleanExtra("remember", false);
            zncQuit = intent.getBooleanExtra("zncquit", false);
            settings.edit().putString("nick", nick).putString("endpoint", endpoint)
                .putBoolean("remember", remember).putBoolean("active", true)
                .putBoolean("manual_logout", false)
                .putBoolean("znc_quit", zncQuit).apply();
            if (remember) { SecretStore.save(this, "nickpass", nickServPassword);
                SecretStore.save(this, "ircpass", ircPassword); }
            else SecretStore.clear(this);
            desired = true; registered = false; retryCount = 0;
            STORE.reset(nick); loadChannels(); restoreSavedChannels(); startAsForeground(); acquireCpu();
            publishState(); open(); return START_STICKY;
        }
        if (RESTORE_SAVED.equals(action)) {
            if (desired) { publishState(); return START_STICKY; }
            if (!settings.getBoolean("remember", false)
                || settings.getBoolean("manual_logout", false)) {
                return START_NOT_STICKY;
            }
            nick = settings.getString("nick", "");
            endpoint = settings.getString("endpoint", "");
            if (!IrcLine.validNick(nick) || !validServer(endpoint)) return START_NOT_STICKY;
            zncQuit = settings.getBoolean("znc_quit", false);
            nickServPassword = SecretStore.get(this, "nickpass");
            ircPassword = SecretStore.get(this, "ircpass");
            // The app explicitly requested this resume; keep it
            // active until the user presses logout.
            settings.edit().putBoolean("active", true).apply();
            desired = true; registered = false; retryCount = 0;
            STORE.reset(nick); loadChannels(); restoreSavedChannels(); startAsForeground(); acquireCpu();
            publishState(); open(); return START_STICKY;
        }
        if (!desired && (intent == null || action == null || "RESTART".equals(action))) {
            if (!settings.getBoolean("active", false)) { stopSelf(); return START_NOT_STICKY; }
            nick = settings.getString("nick", ""); endpoint = settings.getString("endpoint", "");
            if (!IrcLine.validNick(nick) || !validServer(endpoint)) { stopSelf(); return START_NOT_STICKY; }
            zncQuit = settings.getBoolean("znc_quit", false);
            if (settings.getBoolean("remember", false)) {
                nickServPassword = SecretStore.get(this, "nickpass");
                ircPassword = SecretStore.get(this, "ircpass");
            }
            desired = true; retryCount = 0; STORE.reset(nick); loadChannels(); restoreSavedChannels(); startAsForeground(); acquireCpu(); publishState(); open();
            return START_STICKY;
        }
        if (READ_ROOM.equals(action)) { String target = intent.getStringExtra("room"); if (target != null) { activeRoom = target.toLowerCase(Locale.ROOT); STORE.markRead(target); } return START_STICKY; }
        if (CHECK_FRIENDS.equals(action)) { checkFriends(intent.getStringExtra("nicks")); return START_STICKY; }
        if (LOAD_OLDER.equals(action)) {
            loadOlder(intent.getStringExtra("room"), intent.getLongExtra("before", 0));
            return START_STICKY;
        }
        if (LIST_CHANNELS.equals(action)) {
            requestChannelList();
            return START_STICKY;
        }
        if (MODERATE.equals(action)) {
            moderateMember(intent.getStringExtra("room"), intent.getStringExtra("nick"),
                    intent.getStringExtra("operation"));
            return START_STICKY;
        }
        if (SET_TOPIC.equals(action)) {
            setChannelTopic(intent.getStringExtra("room"), intent.getStringExtra("topic"));
            return START_STICKY;
        }
        if (JOIN.equals(action)) { joinRoom(intent.getStringExtra("room")); return START_STICKY; }
        if (PART.equals(action)) { partRoom(intent.getStringExtra("room")); return START_STICKY; }
        if (CLOSE_PRIVATE.equals(action)) { closePrivate(intent.getStringExtra("room")); return START_STICKY; }
        if (OPEN_PRIVATE.equals(action)) { openPrivate(intent.getStringExtra("room")); return START_STICKY; }
        if (SEND_PROOF.equals(action)) { sendProof(intent.getStringExtra("token")); return START_STICKY; }
        if (SEND_PROFILE_PROOF.equals(action)) {
            sendProfileProof(intent.getStringExtra("token"), intent.getStringExtra("verifier"));
            return START_STICKY;
        }
        if (SEND_AVATAR_PROOF.equals(action)) {
            sendAvatarProof(intent.getStringExtra("token"), intent.getStringExtra("verifier"));
            return START_STICKY;
        }
        if (SEND.equals(action)) { sendMessage(intent.getStringExtra("room"), intent.getStringExtra("text")); return START_STICKY; }
        return desired ? START_STICKY : START_NOT_STICKY;
    }

    private static String valueOr(Map<String, String> map, String key, String fallback) {
        String value = map.get(key);
        return value == null ? fallback : value;
    }

    private static boolean removeIgnoreCase(Set<String> values, String who) {
        boolean changed = false;
        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equalsIgnoreCase(who)) { iterator.remove(); changed = true; }
        }
        return changed;
    }

    private static String orEmpty(String value) { return value == null ? "" : value; }
    private static boolean validServer(String value) {
        try { URI u = new URI(value); return ("wss".equalsIgnoreCase(u.getScheme()) || "ircs".equalsIgnoreCase(u.getScheme())) && u.getHost()!=null
            && u.getRawUserInfo()==null && u.getRawFragment()==null && u.getHost().length()<255; }
        catch (Exception e) { return false; }
    }

    private void startAsForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(11,
                        NotificationHelper.persistent(this, "Подключение к IRC…"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(11,
                        NotificationHelper.persistent(this, "Подключение к IRC…"));
        } catch (RuntimeException e) {
            Log.e("ValtaVo", "Foreground service could not start", e);
            desired = false;
            settings.edit().putBoolean("active", false).apply();
            stopSelf();
        }
    }

    private void acquireCpu() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            releaseCpu();
            if (pm != null) {
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValtaVo:ircSocket");
                cpuLock.setReferenceCounted(false);
                cpuLock.acquire();
            }
        } catch (Exception error) { Log.w("ValtaVo", "CPU lock not available", error); }
    }
    private void releaseCpu() {
        try { if (cpuLock != null && cpuLock.isHeld()) cpuLock.release(); } catch (Exception ignored) {}
        cpuLock = null;
    }

    private void open() {
        if (!desired) return;
        main.removeCallbacks(retry); closeSocket(); registered = false;
        capabilityEndSent = false; chatHistoryAvailable = false; maxHistoryPage = 50;
        historyBatches.clear(); namesBatches.clear(); capabilities.clear();
        connectionStartedAt = System.currentTimeMillis();
        STORE.status("connecting", retryCount > 0 ? "Повторное подключение…" : "Подключение к IRC…");
        publishState();
        final int token = ++generation;
        if (endpoint.startsWith("ircs://")) {
            try {
                tls = new IrcTcpConnection(new URI(endpoint), new IrcTcpConnection.Listener() {
                    @Override public void onReady() { main.post(() -> { if (desired && token == generation) startRegistration(); }); }
                    @Override public void onLine(String raw) {
                        IrcLine parsed = IrcLine.parse(raw);
                        if (parsed != null && "PING".equals(parsed.command)) sendLine("PONG :" + parsed.at(0));
                        main.post(() -> { if (desired && token == generation && parsed != null) receive(parsed); });
                    }
                    @Override public void onLost(String reason) {
                        main.post(() -> {
                            if (desired && token == generation) {
                                tls = null; STORE.status("reconnecting", "TLS: " + reason);
                                publishState(); scheduleReconnect(0);
                            }
                        });
                    }
                });
                tls.start();
            } catch (Exception e) {
                tls = null; STORE.status("reconnecting",
                        "Ошибка TLS: " + e.getClass().getSimpleName());
                publishState(); scheduleReconnect(0);
            }
            return;
        }
        Request.Builder requestBuilder = new Request.Builder().url(endpoint)
            .header("User-Agent", "ValtaVoNative/1.0 Android IRC");
        if (endpoint.startsWith("wss://irc.talkline.example:") || endpoint.equals("wss://irc.talkline.example/"))
            requestBuilder.header("Origin", "https://web.talkline.example");
        try {
        socket = http.newWebSocket(requestBuilder.build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                main.post(() -> {
                    if (!desired || token != generation) { ws.close(1000, "obsolete"); return; }
                    startRegistration();
                });
            }
            @Override public void onMessage(WebSocket ws, String text) {
                for (String raw : text.split("\\r?\\n")) {
                    if (raw.isEmpty()) continue;
                    IrcLine parsed = IrcLine.parse(raw);
                    // PING отвечаем сразу из потока сокета, не дожидаясь главного Looper.
                    if (parsed != null && "PING".equals(parsed.command)) line(ws, "PONG :" + parsed.at(0));
                    main.post(() -> { if (desired && token == generation && parsed != null) receive(parsed); });
                }
            }
            @Override public void onMessage(WebSocket ws, ByteString bytes) { onMessage(ws, bytes.utf8()); }
            @Override public void onFailure(WebSocket ws, Throwable error, Response response) {
                main.post(() -> {
                    if (token != generation || !desired) return;
                    socket = null; STORE.status("reconnecting", "Соединение потеряно. Повторяем подключение…");
                    publishState(); scheduleReconnect(0);
                });
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                main.post(() -> {
                    if (token != generation || !desired) return;
                    socket = null; STORE.status("reconnecting", "Сервер закрыл подключение: " + code);
                    publishState(); scheduleReconnect(0);
                });
            }
        });
        } catch (Exception error) {
            socket = null;
            STORE.status("reconnecting", "Ошибка подключения: " + error.getClass().getSimpleName());
            publishState(); scheduleReconnect(0);
        }
    }

    private void startRegistration() {
        if (!ircPassword.isEmpty()) sendLine("PASS " + IrcLine.safeText(ircPassword));
        sendLine("CAP LS 302"); sendLine("NICK " + nick); sendLine("USER valtavo 0 * :ValtaVo Android");
        main.removeCallbacks(capTimeout); main.postDelayed(capTimeout, 4500);
    }
    private void finishCapabilities() {
        if (!capabilityEndSent) { capabilityEndSent = true; sendLine("CAP END"); }
        main.removeCallbacks(capTimeout);
    }
    private void handleCap(IrcLine m) {
        String sub = m.at(1);
        if ("LS".equalsIgnoreCase(sub)) {
            String list = m.at(m.params.size() - 1);
            for (String part : list.split(" ")) if (!part.isEmpty()) capabilities.add(part.split("=")[0]);
            if (m.params.size() > 2 && "*".equals(m.at(2))) return;
            ArrayList<String> requested = new ArrayList<>();
            for (String capability : new String[]{"server-time", "batch", "draft/chathistory"}) {
                if (capabilities.contains(capability)) requested.add(capability);
            }
            if (requested.isEmpty()) finishCapabilities();
            else sendLine("CAP REQ :" + joinValues(" ", requested));
        } else if ("ACK".equalsIgnoreCase(sub) || "NAK".equalsIgnoreCase(sub)) {
            if ("ACK".equalsIgnoreCase(sub)) {
                for (String accepted : m.at(m.params.size() - 1).split(" ")) {
                    if ("draft/chathistory".equals(accepted)) chatHistoryAvailable = true;
                }
            }
            finishCapabilities();
        }
    }
    private static String joinValues(String separator, List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) { if (result.length() > 0) result.append(separator); result.append(value); }
        return result.toString();
    }
    private void loadOlder(String room, long beforeTime) {
        if (!registered || !chatHistoryAvailable || !IrcLine.validChannel(room) || beforeTime <= 0) return;
        long bounded = Math.min(beforeTime, System.currentTimeMillis());
        String timestamp = ServerTimestamp.formatUtc(bounded);
        sendLine("CHATHISTORY BEFORE " + room + " timestamp=" + timestamp + " " + maxHistoryPage);
    }

    private void restoreSavedChannels() {
        if (channelHistory == null) return;
        for (String room : preferredChannels)
            STORE.restore(room, channelHistory.recent(nick, room));
    }

    private void recordChannel(JSONObject event) {
        if (event == null || channelHistory == null) return;
        try { channelHistory.save(nick, event); }
        catch (Exception error) { Log.w("ValtaVo", "Channel history could not be saved", error); }
    }

    private void scheduleReconnect(int minimumDelaySeconds) {
        if (!desired) return;
        main.removeCallbacks(retry);
        long delay = Math.max(minimumDelaySeconds, Math.min(120L, 5L * (1L << Math.min(retryCount, 5))));
        retryCount++; main.postDelayed(retry, delay * 1000L);
    }

    private void line(WebSocket target, String value) {
        if (target == null || value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0
            || value.indexOf('\u0000') >= 0) return;
        if (value.getBytes(StandardCharsets.UTF_8).length > 510) return;
        target.send(value);
    }

    private void sendLine(String value) {
        IrcTcpConnection connection = tls;
        if (connection != null) connection.send(value);
        else line(socket, value);
    }

    private void channelEvent(String room, String text) {
        if (IrcLine.validChannel(room) && STORE.hasJoinedChannel(room))
            emit(STORE.message(room, "*", text, "system", false));
    }

    private void activityInSharedChannels(String user, String text) {
        // QUIT/NICK arrive once; show them in every joined channel shared with the user.
        for (String room : STORE.channelsContaining(user)) channelEvent(room, text);
    }

    private void receive(IrcLine m) {
        // TAGMSG (typing/read markers) never becomes chat content.
        if ("TAGMSG".equals(m.command)) return;
        if ("CAP".equals(m.command)) { handleCap(m); return; }
        if ("BATCH".equals(m.command)) {
            String marker = m.at(0);
            if (marker.startsWith("+") && "chathistory".equalsIgnoreCase(m.at(1)))
                historyBatches.add(marker.substring(1));
            else if (marker.startsWith("-")) historyBatches.remove(marker.substring(1));
            return;
        }
        switch (m.command) {
            case "PING": break;
            case "001":
                emit(STORE.message("status", "server", "IRC: " + m.at(1), "system", false));
                registered = true; retryCount = 0; nick = m.at(0); STORE.nick(nick);
                STORE.status("online", "Подключено к IRC ValtaVo"); publishState();
                if (!nickServPassword.isEmpty())
                    sendLine("PRIVMSG NickServ :IDENTIFY " + IrcLine.safeText(nickServPassword));
                removeIgnoreCase(preferredChannels, "#ValtaVo");
                LinkedHashSet<String> ordered = new LinkedHashSet<>();
                ordered.add("#ValtaVo"); ordered.addAll(preferredChannels); preferredChannels.clear();
                preferredChannels.addAll(ordered); saveChannels();
                sendLine("JOIN #ValtaVo");
                for (String channel : preferredChannels)
                    if (!channel.equalsIgnoreCase("#ValtaVo")) sendLine("JOIN " + channel);
                showNotificationStatus();
                break;
            case "433": case "432":
                if (registered) { emit(STORE.message("status", "server", "Ник занят или некорректен: " + m.at(1), "system", false)); break; }
                STORE.status("error", "Ник занят или некорректен: " + nick); publishState();
                desired = false; settings.edit().putBoolean("active", false).apply();
                closeSocket(); releaseCpu(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); break;
            case "PRIVMSG": case "NOTICE": {
                String target = m.at(0), text = m.at(1), user = m.nick;
                if (user.isEmpty() || text.isEmpty()) break;
                IrcAction.Parsed action = IrcAction.parse(text); text = action.text;
                boolean direct = !target.startsWith("#") && !target.startsWith("&");
                boolean serviceNotice = "NOTICE".equals(m.command)
                        || user.equalsIgnoreCase("NickServ")
                        || user.equalsIgnoreCase("ChanServ")
                        || user.equalsIgnoreCase("MemoServ");
                String room = serviceNotice ? "status" : (direct ? user : target);
                String kind = serviceNotice ? "notice" : (action.action ? "action" : "message");
                if (settings.getStringSet("blocked", Collections.emptySet())
                        .contains(user.toLowerCase(Locale.ROOT))) break;
                long messageTime = m.serverTimeOr(System.currentTimeMillis());
                boolean replayed = historyBatches.contains(valueOr(m.tags, "batch", ""))
                    || messageTime < connectionStartedAt - 8000L;
                JSONObject messageEvent = STORE.messageAt(room, user, text, kind, false,
                    messageTime, valueOr(m.tags, "msgid", ""));
                if (messageEvent == null) break;
                recordChannel(messageEvent);
                boolean priorityInbound = !replayed && "PRIVMSG".equals(m.command) && !serviceNotice && !user.equalsIgnoreCase(nick);
                boolean mentioned = IrcLine.mentions(text, nick);
                if (priorityInbound) {
                    if (foregroundUi && activeRoom.equalsIgnoreCase(room)) STORE.markRead(room);
                    else if (UnreadPolicy.isPriority(direct, mentioned)) STORE.markUnread(room);
                    else if (UnreadPolicy.isChannelActivity(direct, mentioned)) STORE.markChannelActivity(room);
                    try { messageEvent.put("unread", STORE.unreadCount(room));
                        messageEvent.put("channelActivity", STORE.hasChannelActivity(room)); } catch (Exception ignored) {}
                    if (UnreadPolicy.isPriority(direct, mentioned) || settings.getBoolean("notify_all", false)) {
                        NotificationHelper.incomingOrPlay(this, room, user, text, direct);
                    }
                }
                emit(messageEvent); break;
            }
            case "JOIN":
                String channel = m.at(0); if (channel.startsWith(":")) channel = channel.substring(1);
                if (!IrcLine.validChannel(channel)) break;
                STORE.join(channel, m.nick);
                if (m.nick.equalsIgnoreCase(nick)) {
                    preferredChannels.add(channel); saveChannels();
                    if (chatHistoryAvailable) sendLine("CHATHISTORY LATEST " + channel + " * " + maxHistoryPage);
                    sendLine("WHO " + channel);
                }
                channelEvent(channel, m.nick.equalsIgnoreCase(nick) ? "Вы вошли на канал"
                        : m.nick + " вошёл(ла) на канал"); emit(STORE.snapshot()); break;
            case "PART":
                String leaving = m.at(0); STORE.leave(leaving, m.nick);
                if (m.nick.equalsIgnoreCase(nick)) {
                    preferredChannels.remove(leaving); saveChannels(); STORE.removeRoom(leaving);
                    emit(STORE.message("status", "*", "Ты вышел из " + leaving, "system", false));
                } else channelEvent(leaving, m.nick + " покинул(а) канал" +
                        (m.at(1).isEmpty() ? "" : ": " + m.at(1)));
                emit(STORE.snapshot()); break;
            case "QUIT":
                activityInSharedChannels(m.nick, m.nick + " вышел(ла) из сети" +
                        (m.at(0).isEmpty() ? "" : ": " + m.at(0)));
                STORE.quit(m.nick); emit(STORE.snapshot()); break;
            case "KICK":
                STORE.leave(m.at(0), m.at(1));
                if (m.at(1).equalsIgnoreCase(nick)) {
                    preferredChannels.remove(m.at(0)); saveChannels(); STORE.removeRoom(m.at(0));
                    emit(STORE.message("status", "*", "Ты исключён из " + m.at(0) + ": " + m.at(2),
                            "system", false));
                } else channelEvent(m.at(0), m.at(1) + " исключён(а) пользователем " + m.nick +
                        (m.at(2).isEmpty() ? "" : ": " + m.at(2)));
                emit(STORE.snapshot()); break;
            case "MODE":
                if (IrcLine.validChannel(m.at(0))) {
                    if (m.params.size() > 1)
                        STORE.updateChannelModes(m.at(0), m.at(1), m.params.subList(Math.min(2, m.params.size()), m.params.size()));
                    channelEvent(m.at(0), m.nick + " изменил(а) режим канала: " +
                        joinValues(" ", m.params.subList(Math.min(1, m.params.size()), m.params.size())));
                    emit(STORE.snapshot());
                } else emit(STORE.message("status", "*", m.nick + " изменил(а) режим: " +
                        joinValues(" ", m.params), "system", false));
                break;
            case "NICK": activityInSharedChannels(m.nick, m.nick + " теперь известен(на) как " + m.at(0));
                STORE.rename(m.nick, m.at(0));
                if (m.nick.equalsIgnoreCase(nick)) { nick = m.at(0); settings.edit().putString("nick", nick).apply(); }
                emit(STORE.snapshot()); break;
            case "AWAY": break;
            case "303":
                try {
                    JSONObject presence = new JSONObject().put("type", "friendsPresence");
                    JSONArray online = new JSONArray();
                    for (String candidate : m.at(m.params.size() - 1).trim().split("\\s+")) {
                        if (IrcLine.validNick(candidate)) online.put(candidate);
                    }
                    emit(presence.put("nicks", online));
                } catch (Exception ignored) {}
                break;
            case "005":
                for (String token : m.params) {
                    if (token.startsWith("CHATHISTORY=")) {
                        try { maxHistoryPage = Math.max(1, Math.min(50, Integer.parseInt(token.substring(12)))); }
                        catch (Exception ignored) {}
                    }
                }
                break;
            case "352": // WHO: ответ не обрабатывается
                break;
            case "353":
                // Список очищается один раз на блок 353…366, чтобы несколько
                // RPL_NAMREPLY подряд собирались полностью.
                if (namesBatches.add(m.at(2).toLowerCase(Locale.ROOT)))
                    STORE.clearNames(m.at(2));
                STORE.addNames(m.at(2), m.at(3)); break;
            case "366":
                namesBatches.remove(m.at(1).toLowerCase(Locale.ROOT));
                emit(STORE.snapshot());
                break;
            case "332": STORE.updateTopic(m.at(1), m.at(2)); emit(STORE.snapshot()); break;
            case "301": case "311": case "312": case "313": case "317":
            case "319": case "330": case "318":
                emit(STORE.message("status", "WHOIS", joinValues(" · ", m.params), "notice", false)); break;
            case "321": emitChannelList("loading", null, 0); break;
            case "322":
                try {
                    String room = m.at(1);
                    int count = Integer.parseInt(m.at(2));
                    if (IrcLine.validChannel(room) && count >= 0)
                        emitChannelList("entry", room, count);
                } catch (NumberFormatException ignored) {}
                break;
            case "323": emitChannelList("done", null, 0); break;
            case "TOPIC":
                STORE.updateTopic(m.at(0), m.at(1));
                channelEvent(m.at(0), m.nick + " изменил(а) топик: " + m.at(1));
                emit(STORE.snapshot()); break;
            case "ERROR": STORE.status("reconnecting", m.at(0));
                emit(STORE.message("status", "server", m.at(0), "error", false)); publishState(); break;
            default:
                if (m.command.matches("[0-9]{3}"))
                    emit(STORE.message("status", "server", m.params.isEmpty()?m.command:m.at(m.params.size()-1),
                        m.command.startsWith("4") || m.command.startsWith("5") ? "error" : "system", false));
        }
    }

    private void sendMessage(String room, String rawText) {
        if (!registered || rawText == null) return;
        String text = rawText.trim(); if (text.isEmpty()) return;
        String target = room == null ? "#ValtaVo" : room.trim();
        if (text.startsWith("/")) {
            String[] parts = text.substring(1).split("\\s+", 3);
            String command = parts[0].toLowerCase(Locale.ROOT);
            switch (command) {
                case "join": if (parts.length > 1) joinRoom(parts[1]); break;
                case "part": partRoom(parts.length > 1 ? parts[1] : target); break;
                case "nick": if (parts.length > 1 && IrcLine.validNick(parts[1])) sendLine("NICK " + parts[1]); break;
                case "msg": if (parts.length >= 3 && validTarget(parts[1])) privateMessage(parts[1], parts[2], false); break;
                case "me": if (parts.length > 1) privateMessage(target, text.substring(4), true); break;
                case "whois": if (parts.length > 1 && IrcLine.validNick(parts[1])) sendLine("WHOIS " + parts[1]); break;
                case "away": sendLine("AWAY :" + IrcLine.safeText(text.length() > 6 ? text.substring(6) : "")); break;
                case "topic": if (IrcLine.validChannel(target)) setChannelTopic(target, text.length() > 7 ? text.substring(7) : ""); break;
                case "list": requestChannelList(); break;
                case "query": if (parts.length > 1 && IrcLine.validNick(parts[1])) {
                        emit(STORE.message(parts[1], "*", "Приват открыт", "system", false)); } break;
                case "notice": if (parts.length >= 3 && validTarget(parts[1])) sendLine("NOTICE " + parts[1] + " :" + IrcLine.safeText(parts[2])); break;
                case "raw": if (text.length() > 5) {
                        String raw = text.substring(5);
                        if (raw.matches("(?i)^(MODE|WHO|WHOIS|INVITE|KICK|KNOCK|TOPIC|LIST|NAMES|AWAY|PING|PRIVMSG|NOTICE|CHATHISTORY)\\s+.*"))
                            sendLine(IrcLine.safeText(raw));
                        else emit(STORE.message("status", "*", "Эта RAW-команда недоступна", "error", false));
                    } break;
                case "quit": disconnect(true); break;
                default: emit(STORE.message("status", "*", "Команда не поддерживается: /" + command, "error", false));
            }
        } else if ("status".equalsIgnoreCase(target)) {
            emit(STORE.message("status", "*", "Статус — служебная вкладка. Здесь доступны IRC-команды.", "system", false));
        } else if (validTarget(target)) privateMessage(target, text, false);
    }

    private boolean validTarget(String target) { return IrcLine.validChannel(target) || IrcLine.validNick(target); }

    private void moderationError(String text) {
        emit(STORE.message("status", "*", text, "error", false));
    }

    private void setChannelTopic(String room, String body) {
        // Rights are rechecked here against the channel state, whatever the UI allowed.
        if (!registered || !IrcLine.validChannel(room) || !STORE.mayEditTopic(room)) {
            moderationError("Недостаточно прав, чтобы изменить топик канала.");
            return;
        }
        String topic = IrcLine.safeText(body == null ? "" : body).trim();
        if (topic.getBytes(StandardCharsets.UTF_8).length > 390) {
            moderationError("Топик слишком длинный для IRC-команды.");
            return;
        }
        sendLine("TOPIC " + room + " :" + topic);
    }

    private void moderateMember(String room, String target, String operation) {
        if (!registered || !IrcLine.validChannel(room)
                || !IrcLine.validNick(target) || operation == null
                || !STORE.mayModerate(room, target)) {
            moderationError("Недостаточно прав для управления участником.");
            return;
        }
        int actorRank = STORE.rank(room, nick);
        String mask = target + "!*@*";
        switch (operation) {
            case "+v": case "-v":
                if (actorRank < 2) break;
                sendLine("MODE " + room + " " + operation + " " + target); break;
            case "+h": case "-h": case "+o": case "-o":
                if (actorRank < 3) { moderationError("Нужны права оператора."); break; }
                sendLine("MODE " + room + " " + operation + " " + target); break;
            case "+a": case "-a": case "+q": case "-q":
                if (actorRank < 5) { moderationError("Нужны права владельца."); break; }
                sendLine("MODE " + room + " " + operation + " " + target); break;
            case "kick":
                sendLine("KICK " + room + " " + target + " :Решение модератора ValtaVo"); break;
            case "ban":
                sendLine("MODE " + room + " +b " + mask); break;
            case "kickban":
                sendLine("MODE " + room + " +b " + mask);
                sendLine("KICK " + room + " " + target + " :Решение модератора ValtaVo");
                break;
            case "unban":
                sendLine("MODE " + room + " -b " + mask); break;
            default: moderationError("Неизвестное действие управления.");
        }
    }

    private void privateMessage(String target, String text, boolean action) {
        String safe = IrcLine.safeText(text).trim();
        if (safe.isEmpty() || safe.getBytes(StandardCharsets.UTF_8).length > 390) {
            emit(STORE.message("status", "*", "Сообщение слишком длинное (максимум 390 байт UTF-8)", "error", false)); return;
        }
        String payload = action ? "\u0001ACTION " + safe + "\u0001" : safe;
        sendLine("PRIVMSG " + target + " :" + payload);
        JSONObject sentEvent = STORE.message(target, nick, safe, action ? "action" : "message", true);
        recordChannel(sentEvent);
        if (sentEvent != null) emit(sentEvent);
    }

    private void checkFriends(String rawNicks) {
        if (!registered || rawNicks == null) return;
        StringBuilder command = new StringBuilder("ISON");
        int count = 0;
        for (String item : rawNicks.split(",")) {
            String candidate = item.trim();
            if (!IrcLine.validNick(candidate) || ++count > 50) break;
            if (command.length() + candidate.length() + 2 > 480) break;
            command.append(' ').append(candidate);
        }
        if (count > 0) sendLine(command.toString());
    }

    private void openPrivate(String room) {
        if (!IrcLine.validNick(room) || room.equalsIgnoreCase(nick)) return;
        STORE.openRoom(room); emit(STORE.snapshot());
    }

    private void closePrivate(String room) {
        if (!IrcLine.validNick(room) || room.equalsIgnoreCase(nick)) return;
        STORE.removeRoom(room); emit(STORE.snapshot());
    }

    private void sendProof(String code) {
        if (registered && code != null && code.matches("[a-f0-9]{48}"))
            sendLine("PRIVMSG ValtaVoBot :" + code);
    }
    private void sendAvatarProof(String code, String botName) {
        if (registered && code != null && code.matches("[a-f0-9]{48}")
            && botName != null && botName.matches("RCav_[a-f0-9]{12}"))
            sendLine("PRIVMSG " + botName + " :" + code);
    }
    private void sendProfileProof(String code, String botName) {
        if (registered && code != null && code.matches("[a-f0-9]{48}")
            && botName != null && botName.matches("RCpr_[a-f0-9]{12}"))
            sendLine("PRIVMSG " + botName + " :" + code);
    }

    private void emitChannelList(String state, String name, int users) {
        try {
            JSONObject event = new JSONObject().put("type", "channelList").put("state", state);
            if (name != null) event.put("name", name).put("count", users);
            emit(event);
        } catch (Exception ignored) {}
    }

    private void requestChannelList() {
        if (!registered) {
            emitChannelList("error", null, 0);
            return;
        }
        emitChannelList("loading", null, 0);
        sendLine("LIST");
    }

    private void joinRoom(String room) {
        if (!IrcLine.validChannel(room)) return;
        preferredChannels.add(room); saveChannels(); STORE.restore(room, channelHistory.recent(nick, room));
        if (registered) sendLine("JOIN " + room);
        emit(STORE.snapshot());
    }
    private void partRoom(String room) {
        if (!IrcLine.validChannel(room)) return;
        if (room.equalsIgnoreCase("#ValtaVo")) {
            emit(STORE.message("status", "*", "#ValtaVo — основной канал, его нельзя закрыть.", "system", false));
            return;
        }
        preferredChannels.remove(room); saveChannels();
        if (registered) sendLine("PART " + room); STORE.removeRoom(room); emit(STORE.snapshot());
    }

    private void loadChannels() {
        preferredChannels.clear(); preferredChannels.add("#ValtaVo");
        try {
            JSONArray array = new JSONArray(settings.getString("channels", "[\"#RusChat\"]"));
            for (int i = 0; i < array.length(); i++) {
                String room = array.optString(i);
                if (IrcLine.validChannel(room) && !room.equalsIgnoreCase("#ValtaVo")) preferredChannels.add(room);
            }
        } catch (Exception ignored) {}
    }
    private void saveChannels() {
        JSONArray array = new JSONArray();
        for (String room : preferredChannels) array.put(room);
        settings.edit().putString("channels", array.toString()).apply();
    }

    private void publishState() { emit(STORE.snapshot()); showNotificationStatus(); }
    private void emit(JSONObject payload) {
        Intent intent = new Intent(EVENT).setPackage(getPackageName());
        intent.putExtra(EXTRA_EVENT, payload.toString()); sendBroadcast(intent);
    }
    private void showNotificationStatus() {
        if (desired) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                11,
                NotificationHelper.persistent(this,
                    registered ? "В сети как " + nick : "Переподключение…"));
        }
    }
    private void closeSocket() {
        main.removeCallbacks(capTimeout); generation++;
        WebSocket old = socket; socket = null; IrcTcpConnection oldTls = tls; tls = null;
        if (oldTls != null) oldTls.close();
        if (old != null) old.close(1000, "ValtaVo reconnect");
    }
    private void disconnect(boolean manual) {
        if (manual) settings.edit().putBoolean("manual_logout", true).apply();
        if (registered && zncQuit) sendLine("PRIVMSG *status :Disconnect");
        desired = false; registered = false;
        settings.edit().putBoolean("active", false).apply();
        main.removeCallbacks(retry); sendLine("QUIT :Выход из ValtaVo Android IRC-клиента"); closeSocket();
        STORE.status("offline", "Отключено по вашему запросу"); emit(STORE.snapshot());
        releaseCpu(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recents ends the IRC session.
        disconnect(false);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        desired = false; main.removeCallbacks(retry); closeSocket(); releaseCpu();
        if (connectivity != null && networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
        }
        if (channelHistory != null) channelHistory.close();
        http.dispatcher().executorService().shutdown(); http.connectionPool().evictAll();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
