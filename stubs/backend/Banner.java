// Stand-in for the app's backend server: the plain placeholder image it serves for the ad banner, and the share cards.
package backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/** One solid-colour PNG, encoded by hand; a share card drawn with java.awt. */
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

    /** A share card on the banner's colour: the question, then the start of the answer wrapped to the width. */
    static byte[] card(String question, String answer) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(RGB[0], RGB[1], RGB[2]));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(question, 16, 32);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        int y = 64;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < answer.length() && y < image.getHeight() - 8; i++) {
            line.append(answer.charAt(i));
            if (g.getFontMetrics().stringWidth(line.toString()) > WIDTH - 32 || i == answer.length() - 1) {
                g.drawString(line.toString(), 16, y);
                line.setLength(0);
                y += 20;
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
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
