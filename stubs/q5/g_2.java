// Replacement for the channel reader (not served here): reads the channel info that the packaging step
// wrote into the installed APK's signing block, as the pair with ID 0x71777777 holding a JSON object.
package q5;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class g_2 {
    private static final int CHANNEL_ID = 0x71777777;
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final String MAGIC = "APK Sig Block 42";

    private g_2() {
    }

    /** The channel info of the installed APK, or null when it holds none or can't be read. */
    public static b_2 b(Context context) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            // The End of Central Directory record starts 22 bytes before the end, or up to 64 KiB earlier when a comment follows it.
            long end = apk.length() - 22;
            long first = Math.max(0, end - 0xffff);
            while (end >= first && read(apk, end, 4).getInt() != END_OF_CENTRAL_DIRECTORY) {
                end--;
            }
            if (end < first) {
                return null;
            }
            long centralDirectory = read(apk, end + 16, 4).getInt() & 0xffffffffL;
            // The signing block stands just before the central directory and ends with its size and the magic.
            ByteBuffer footer = read(apk, centralDirectory - 24, 24);
            if (!MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
                return null;
            }
            long size = footer.getLong();
            ByteBuffer pairs = read(apk, centralDirectory - size, (int) size - 24);
            while (pairs.remaining() >= 12) {
                int length = (int) pairs.getLong();
                int id = pairs.getInt();
                if (id == CHANNEL_ID) {
                    JSONObject json = new JSONObject(new String(pairs.array(), pairs.position(), length - 4, StandardCharsets.UTF_8));
                    Map<String, String> values = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("channel")) {
                            values.put(key, json.getString(key));
                        }
                    }
                    return new b_2(json.optString("channel", null), values);
                }
                pairs.position(pairs.position() + length - 4);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws java.io.IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
