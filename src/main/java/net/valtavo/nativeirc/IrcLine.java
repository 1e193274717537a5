package net.valtavo.nativeirc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Parses a single IRC line into tags, prefix, command and params, rejecting malformed input. */
public final class IrcLine {
    public final String prefix, command;
    public final Map<String,String> tags;
    public final List<String> params;
    public final String nick;

    private IrcLine(String prefix, String command, List<String> params, Map<String,String> tags) {
        this.prefix = prefix;
        this.tags = Collections.unmodifiableMap(tags);
        this.command = command;
        this.params = Collections.unmodifiableList(params);
        int bang = prefix.indexOf('!');
        nick = bang < 0 ? prefix : prefix.substring(0, bang);
    }
    public String at(int index) { return index >= 0 && index < params.size() ? params.get(index) : ""; }

    public static IrcLine parse(String raw) {
        if (raw == null || raw.length() > 16_384) return null;
        String line = raw.replace("\r", "").replace("\n", "").trim();
        if (line.isEmpty()) return null;
        String prefix = "";
        Map<String,String> tags = new LinkedHashMap<>();
        if (line.charAt(0) == '@') {
            int space = line.indexOf(' ');
            if (space < 0) return null;
            String rawTags = line.substring(1, space);
            for (String tag : rawTags.split(";", -1)) {
                if (tag.isEmpty()) continue;
                int equals = tag.indexOf('=');
                String name = equals < 0 ? tag : tag.substring(0, equals);
                if (!name.matches("[A-Za-z0-9./+_-]{1,90}")) continue;
                String value = equals < 0 ? "" : tag.substring(equals + 1);
                tags.put(name, unescapeTag(value));
            }
            line = line.substring(space + 1).trim();
        }
        if (line.startsWith(":")) {
            int space = line.indexOf(' ');
            if (space < 0) return null;
            prefix = line.substring(1, space);
            line = line.substring(space + 1).trim();
        }
        if (line.isEmpty()) return null;
        int space = line.indexOf(' ');
        String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ROOT);
        if (!command.matches("[A-Z0-9]{2,20}|[A-Z]{1,20}")) return null;
        String rest = space < 0 ? "" : line.substring(space + 1);
        List<String> params = new ArrayList<>();
        while (!rest.isEmpty()) {
            rest = rest.trim();
            if (rest.isEmpty()) break;
            if (rest.charAt(0) == ':') { params.add(rest.substring(1)); break; }
            int next = rest.indexOf(' ');
            if (next < 0) { params.add(rest); break; }
            params.add(rest.substring(0, next));
            rest = rest.substring(next + 1);
            if (params.size() > 14) break; // anything after the 15th param is dropped
        }
        return new IrcLine(prefix, command, params, tags);
    }
    public long serverTimeOr(long fallback) { return ServerTimestamp.parseMillis(tags.get("time"), fallback); }
    private static String unescapeTag(String value) {
        StringBuilder result=new StringBuilder(); boolean escaped=false;
        for(int i=0;i<value.length();i++){ char c=value.charAt(i); if(escaped){ switch(c){case':':result.append(';');break;case's':result.append(' ');break;case'\\':result.append('\\');break;case'r':result.append('\r');break;case'n':result.append('\n');break;default:result.append(c);} escaped=false; } else if(c=='\\') escaped=true; else result.append(c); }
        return result.toString();
    }
    public static boolean validNick(String nick) { return nick != null && nick.matches("[A-Za-z_\\[\\]\\\\`^{}|][A-Za-z0-9_\\[\\]\\\\`^{}|\\-]{0,29}"); }
    public static boolean validChannel(String channel) { return channel != null && channel.length() > 1 && channel.length() <= 64 && channel.startsWith("#") && !channel.matches("(?s).*[\\s,:\\x00-\\x1F\\x7F].*"); }
    public static String safeText(String text) { return text == null ? "" : text.replaceAll("[\\r\\n\\u0000]", " "); }
    public static boolean mentions(String text, String nick) {
        if(text==null||nick==null||nick.isEmpty())return false;
        String body=text.toLowerCase(Locale.ROOT), needle=nick.toLowerCase(Locale.ROOT);
        for(int i=body.indexOf(needle);i>=0;i=body.indexOf(needle,i+1)){
            boolean before=i==0||!isNickChar(body.charAt(i-1));
            int end=i+needle.length();
            boolean after=end==body.length()||!isNickChar(body.charAt(end));
            if(before&&after)return true;
        }
        return false;
    }
    private static boolean isNickChar(char c){return Character.isLetterOrDigit(c)||"_-[]\\`^{}|".indexOf(c)>=0;}
}
