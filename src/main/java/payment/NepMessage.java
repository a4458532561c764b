package payment;

/**
 * A NEP message: its fields held as text, one "KEY=value" line each ("\n" ends a line; a
 * backslash or line break inside a value is written "\\" or "\n"). A repeatable field is the
 * same key on several lines, read by its index.
 */
public final class NepMessage {
    public String fields = "";

    /** The first value of key, or null. */
    public String getField(final String key) {
        return getFieldAt(key, 0);
    }

    /** The value of the index-th line (from 0) with key, or null. */
    public String getFieldAt(final String key, final int index) {
        int found = 0;
        for (final String line : fields.split("\n")) {
            final int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).equals(key) && found++ == index) {
                return unescape(line.substring(eq + 1));
            }
        }
        return null;
    }

    /** Sets the first value of key, or adds the field; 1 if set, -1 for a key that cannot be held. */
    public int setField(final String key, final String value) {
        if (key == null || key.isEmpty() || key.indexOf('=') >= 0 || key.indexOf('\n') >= 0) {
            return -1;
        }
        final String line = key + "=" + escape(value == null ? "" : value);
        final StringBuilder out = new StringBuilder();
        boolean replaced = false;
        for (final String old : fields.isEmpty() ? new String[0] : fields.split("\n")) {
            if (!replaced && old.startsWith(key + "=")) {
                out.append(line).append('\n');
                replaced = true;
            } else {
                out.append(old).append('\n');
            }
        }
        if (!replaced) {
            out.append(line).append('\n');
        }
        fields = out.toString();
        return 1;
    }

    private static String escape(final String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n");
    }

    private static String unescape(final String value) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                out.append(value.charAt(++i) == 'n' ? '\n' : value.charAt(i));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
