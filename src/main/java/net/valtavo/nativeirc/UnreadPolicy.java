package net.valtavo.nativeirc;

/** A private message or a mention is priority; any other channel message is channel activity. */
final class UnreadPolicy {
    private UnreadPolicy() {}
    static boolean isPriority(boolean direct, boolean mentioned) { return direct || mentioned; }
    static boolean isChannelActivity(boolean direct, boolean mentioned) { return !direct && !mentioned; }
}
