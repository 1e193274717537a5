package net.valtavo.nativeirc;

import android.content.Context;
import android.content.SharedPreferences;

/** The NickServ and server passwords of a remembered login, in private preferences of their own. */
final class SecretStore {
    private SecretStore() {}
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("secrets", Context.MODE_PRIVATE); }
    static void save(Context context, String key, String value) { prefs(context).edit().putString(key, value).apply(); }
    static String get(Context context, String key) { return prefs(context).getString(key, ""); }
    static void clear(Context context) { prefs(context).edit().clear().apply(); }
}
