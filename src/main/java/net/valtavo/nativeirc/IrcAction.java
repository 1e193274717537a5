package net.valtavo.nativeirc;

/** Recognises /me both as a CTCP ACTION and as plain "ACTION ..." text. */
public final class IrcAction {
    public static final class Parsed { public final boolean action; public final String text;
        private Parsed(boolean action, String text) { this.action=action; this.text=text; }
    }
    private IrcAction() {}
    public static Parsed parse(String text) {
        if (text==null) return new Parsed(false,"");
        // IrcLine's trim drops a closing 0x01 at the end of the line, so it is optional here.
        int end=text.endsWith("\u0001")?text.length()-1:text.length();
        boolean action=text.startsWith("\u0001ACTION ")&&end>8;
        if (action) text=text.substring(8,end);
        boolean legacy=text.matches("(?is)^ACTION\\s+[^\\s].*");
        if (legacy) text=text.replaceFirst("(?is)^ACTION\\s+","");
        return new Parsed(action||legacy,text);
    }
}
