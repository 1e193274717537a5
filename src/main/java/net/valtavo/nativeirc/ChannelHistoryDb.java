/*
 * Keeps a local SQLite cache of channel chat messages per account and room, and reads back the
 * newest of them in time order. save filters and lowercases its input, inserts rows while ignoring
 * duplicate ids, and counts inserts per account/room in memory so older rows are pruned every 32
 * inserts. recent lowercases its arguments the same way, so lookups match what save wrote, and
 * returns JSON objects built from the stored columns.
 */
package net.valtavo.nativeirc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class ChannelHistoryDb extends SQLiteOpenHelper {
    /**
     * Keyed by "account/room" after lowercasing and held only in memory, so counts start again
     * from zero for each new instance. It is only touched inside the synchronized save.
     */
    private final Map<String,Integer> writesSinceTrim = new HashMap<>();

    ChannelHistoryDb(Context context) { super(context,"valtavo-channel-cache.db",null,1); }
    @Override public void onCreate(SQLiteDatabase db) {
        // The primary key (account, room, id) is what lets CONFLICT_IGNORE in save drop a second
        // copy of the same message. The index below serves the time_ms ordering used by trimming
        // and by recent.
        db.execSQL("CREATE TABLE channel_history (account TEXT NOT NULL, room TEXT NOT NULL, id TEXT NOT NULL, time_ms INTEGER NOT NULL, nick TEXT NOT NULL, body TEXT NOT NULL, kind TEXT NOT NULL, outgoing INTEGER NOT NULL, PRIMARY KEY(account,room,id))");
        db.execSQL("CREATE INDEX idx_history_room ON channel_history(account,room,time_ms)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    /**
     * Null becomes an empty string. Locale.ROOT lowercasing makes "#Chan" and "#chan" share rows
     * on every device locale.
     */
    private static String norm(String value) { return (value==null?"":value).toLowerCase(Locale.ROOT); }

    synchronized void save(String account, JSONObject message) {
        if (message==null) return;
        String room = message.optString("room");
        if (!IrcLine.validChannel(room)) return;
        String acct = norm(account), roomKey = norm(room), id = message.optString("id"), kind = message.optString("kind");
        // The account is checked after lowercasing. An empty id is refused because it is part of
        // the key. Only "message" and "action" kinds are cached.
        if (!IrcLine.validNick(acct) || id.isEmpty() || (!kind.equals("message")&&!kind.equals("action"))) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("account",acct); values.put("room",roomKey); values.put("id",id); values.put("time_ms",message.optLong("time"));
        values.put("nick",message.optString("nick")); values.put("body",message.optString("text")); values.put("kind",kind); values.put("outgoing",message.optBoolean("outgoing")?1:0);
        // When the id already exists, the first stored row is kept. The trim counter below still
        // advances.
        db.insertWithOnConflict("channel_history",null,values,SQLiteDatabase.CONFLICT_IGNORE);
        // every 32 writes per room, keep only the newest 350 rows
        String key = acct+"/"+roomKey;
        // Example: after 31 earlier writes, this write makes 32, runs the delete and stores 0.
        // Between trims a room can therefore hold up to 350 + 31 rows.
        int writes = writesSinceTrim.containsKey(key)?writesSinceTrim.get(key):0; writes++;
        if (writes>=32) {
            db.execSQL("DELETE FROM channel_history WHERE account=? AND room=? AND id NOT IN (SELECT id FROM channel_history WHERE account=? AND room=? ORDER BY time_ms DESC LIMIT 350)",new Object[]{acct,roomKey,acct,roomKey});
            writes=0;
        }
        writesSinceTrim.put(key,writes);
    }

    List<JSONObject> recent(String account, String channel) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        if (!IrcLine.validNick(account) || !IrcLine.validChannel(channel)) return rows;
        // The inner query takes the newest 350 rows by time_ms, and the outer query re-sorts them
        // oldest first.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,time_ms,nick,body,kind,outgoing FROM (SELECT * FROM channel_history WHERE account=? AND room=? ORDER BY time_ms DESC LIMIT 350) ORDER BY time_ms ASC",new String[]{norm(account),norm(channel)})) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(); item.put("type","message"); item.put("room",channel);
                item.put("id",cursor.getString(0)); item.put("time",cursor.getLong(1)); item.put("nick",cursor.getString(2)); item.put("text",cursor.getString(3)); item.put("kind",cursor.getString(4)); item.put("outgoing",cursor.getInt(5)!=0); rows.add(item);
            }
        } catch(Exception ignored){}
        // Returns an empty list for an invalid account or channel. After a read or JSON error it
        // returns the rows built before the failure. "room" carries the channel exactly as passed,
        // not lowercased.
        return rows;
    }
}
