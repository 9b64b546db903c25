// Stand-in for the app's backend server: the plain placeholder image it serves for the ad banner and share cards.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** One solid-colour PNG, encoded by hand. */
final class Banner {

    private static final int WIDTH = 360;
    private static final int HEIGHT = 120;
    private static final int[] RGB = {0x3a, 0x6e, 0xd8};
    private static byte[] cached;

    private Banner() {
    }

    static synchronized byte[] png() {
        if (cached == null) {
            try {
                cached = encode();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return cached;
    }

    private static byte[] encode() throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + WIDTH * 3];
            for (int x = 0; x < WIDTH; x++) {
                row[1 + x * 3] = (byte) RGB[0];
                row[2 + x * 3] = (byte) RGB[1];
                row[3 + x * 3] = (byte) RGB[2];
            }
            for (int y = 0; y < HEIGHT; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(WIDTH);
        h.writeInt(HEIGHT);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
