// Replacement for the channel reader's result (the reader is not served here): the channel name and the
// other values that the packaging step wrote into the APK.
package q5;

import java.util.Map;

public final class b_2 {
    private final String channel;
    private final Map<String, String> values;

    b_2(String channel, Map<String, String> values) {
        this.channel = channel;
        this.values = values;
    }

    /** The channel name. */
    public String a() {
        return channel;
    }

    /** The other values, such as channelValue. */
    public Map<String, String> b() {
        return values;
    }
}
