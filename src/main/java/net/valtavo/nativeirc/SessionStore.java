package net.valtavo.nativeirc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session a UI rebuilds itself from: connection state, own nick and the rooms (the status
 * tab, channels and private chats) with members, topics, unread counts and the newest messages.
 * The service writes it on its main thread; CommunityApi reads state and nick from its own.
 */
final class SessionStore {
    private static final int KEPT_MESSAGES = 200;
    /** Member prefixes from the highest rank (~ is 5) to the lowest (+ is 1). */
    private static final String PREFIXES = "~&@%+";
    private static final class Room {
        final String name;
        String topic = "";
        boolean joined, topicLocked, activity;
        int unread;
        final Map<String,String> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<JSONObject> messages = new ArrayList<>();
        Room(String name) { this.name = name; }
    }
    volatile String state = "offline", nick = "";
    private String status = "";
    private final Map<String,Room> rooms = new LinkedHashMap<>();

    SessionStore() { reset(""); }

    private Room room(String name) { return name == null ? null : rooms.get(name.toLowerCase(Locale.ROOT)); }
    private Room open(String name) {
        Room room = room(name);
        if (room == null) { room = new Room(name); rooms.put(name.toLowerCase(Locale.ROOT), room); }
        return room;
    }
    private static int rankOf(String prefixes) {
        int best = 0;
        if (prefixes != null) for (char c : prefixes.toCharArray()) best = Math.max(best, 5 - PREFIXES.indexOf(c));
        return best;
    }
    private static boolean holds(Room room, String id) {
        for (JSONObject message : room.messages) if (id.equals(message.optString("id"))) return true;
        return false;
    }
    /** Keeps the room's messages in time order and only the newest ones. */
    private static void insert(Room room, JSONObject message) {
        int at = room.messages.size();
        while (at > 0 && room.messages.get(at - 1).optLong("time") > message.optLong("time")) at--;
        room.messages.add(at, message);
        while (room.messages.size() > KEPT_MESSAGES) room.messages.remove(0);
    }

    synchronized void reset(String nick) { this.nick = nick; rooms.clear(); rooms.put("status", new Room("status")); }
    synchronized void nick(String nick) { this.nick = nick; }
    synchronized void status(String state, String text) { this.state = state; status = text; }
    synchronized void openRoom(String room) { open(room); }
    synchronized void removeRoom(String room) { if (!"status".equalsIgnoreCase(room)) rooms.remove(room.toLowerCase(Locale.ROOT)); }

    synchronized JSONObject message(String room, String from, String text, String kind, boolean outgoing) {
        return messageAt(room, from, text, kind, outgoing, System.currentTimeMillis(), "");
    }
    /** Opens the room and adds the message, or returns null when the room already holds its msgid. */
    synchronized JSONObject messageAt(String room, String from, String text, String kind, boolean outgoing, long time, String msgid) {
        Room target = open(room);
        String id = msgid == null || msgid.isEmpty() ? UUID.randomUUID().toString() : msgid;
        if (holds(target, id)) return null;
        JSONObject message = new JSONObject();
        try {
            message.put("type", "message").put("room", target.name).put("id", id).put("time", time).put("nick", from)
                .put("text", text).put("kind", kind).put("outgoing", outgoing);
        } catch (JSONException ignored) {}
        insert(target, message);
        return message;
    }
    /** Merges cached rows into the room by id. */
    synchronized void restore(String room, List<JSONObject> rows) {
        Room target = open(room);
        for (JSONObject row : rows) if (!holds(target, row.optString("id"))) insert(target, row);
    }

    synchronized JSONObject snapshot() {
        JSONObject out = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (Room room : rooms.values()) {
                JSONArray members = new JSONArray();
                for (Map.Entry<String,String> member : room.members.entrySet()) members.put(member.getValue() + member.getKey());
                list.put(new JSONObject().put("name", room.name).put("joined", room.joined).put("topic", room.topic)
                    .put("topicLocked", room.topicLocked).put("members", members).put("unread", room.unread)
                    .put("activity", room.activity).put("messages", new JSONArray(room.messages)));
            }
            out.put("type", "state").put("state", state).put("status", status).put("nick", nick).put("rooms", list);
        } catch (JSONException ignored) {}
        return out;
    }

    synchronized void markRead(String room) { Room target = room(room); if (target != null) { target.unread = 0; target.activity = false; } }
    synchronized void markUnread(String room) { Room target = room(room); if (target != null) target.unread++; }
    synchronized void markChannelActivity(String room) { Room target = room(room); if (target != null) target.activity = true; }
    synchronized int unreadCount(String room) { Room target = room(room); return target == null ? 0 : target.unread; }
    synchronized boolean hasChannelActivity(String room) { Room target = room(room); return target != null && target.activity; }
    synchronized boolean hasJoinedChannel(String room) { Room target = room(room); return target != null && target.joined; }

    synchronized void join(String channel, String who) {
        Room target = open(channel);
        if (who.equalsIgnoreCase(nick)) target.joined = true;
        if (!target.members.containsKey(who)) target.members.put(who, "");
    }
    synchronized void leave(String channel, String who) {
        Room target = room(channel);
        if (target == null) return;
        target.members.remove(who);
        if (who.equalsIgnoreCase(nick)) target.joined = false;
    }
    synchronized void quit(String who) { for (Room room : rooms.values()) room.members.remove(who); }
    synchronized void rename(String from, String to) {
        for (Room room : rooms.values()) { String prefixes = room.members.remove(from); if (prefixes != null) room.members.put(to, prefixes); }
        if (from.equalsIgnoreCase(nick)) nick = to;
    }
    /** Joined channels that hold the user. */
    synchronized List<String> channelsContaining(String who) {
        List<String> out = new ArrayList<>();
        for (Room room : rooms.values()) if (room.joined && room.members.containsKey(who)) out.add(room.name);
        return out;
    }
    synchronized void clearNames(String channel) { Room target = room(channel); if (target != null) target.members.clear(); }
    /** A 353 list: "@alice +bob carol", each nick after its prefixes. */
    synchronized void addNames(String channel, String names) {
        Room target = room(channel);
        if (target == null) return;
        for (String entry : names.split(" ")) {
            int start = 0;
            while (start < entry.length() && PREFIXES.indexOf(entry.charAt(start)) >= 0) start++;
            if (start < entry.length()) target.members.put(entry.substring(start), entry.substring(0, start));
        }
    }
    synchronized void updateTopic(String channel, String topic) { Room target = room(channel); if (target != null) target.topic = topic; }
    /** Walks a mode string; q a o h v b e I k take an argument, and l when it is set. */
    synchronized void updateChannelModes(String channel, String modes, List<String> args) {
        Room target = room(channel);
        if (target == null) return;
        boolean adding = true; int next = 0;
        for (char c : modes.toCharArray()) {
            if (c == '+' || c == '-') { adding = c == '+'; continue; }
            int prefixMode = "qaohv".indexOf(c);
            boolean takesArgument = prefixMode >= 0 || "beIk".indexOf(c) >= 0 || (c == 'l' && adding);
            String argument = takesArgument && next < args.size() ? args.get(next++) : null;
            if (c == 't') target.topicLocked = adding;
            else if (argument != null && prefixMode >= 0 && target.members.containsKey(argument)) {
                char prefix = PREFIXES.charAt(prefixMode);
                String held = target.members.get(argument);
                StringBuilder updated = new StringBuilder();
                for (char p : PREFIXES.toCharArray()) if (p == prefix ? adding : held.indexOf(p) >= 0) updated.append(p);
                target.members.put(argument, updated.toString());
            }
        }
    }
    synchronized int rank(String room, String who) { Room target = room(room); return target == null ? 0 : rankOf(target.members.get(who)); }
    /** Own rank at least halfop and above the target's. */
    synchronized boolean mayModerate(String room, String target) { int own = rank(room, nick); return own >= 2 && own > rank(room, target); }
    /** Joined, and either no +t or own rank at least halfop. */
    synchronized boolean mayEditTopic(String room) {
        Room target = room(room);
        return target != null && target.joined && (!target.topicLocked || rank(room, nick) >= 2);
    }
}
