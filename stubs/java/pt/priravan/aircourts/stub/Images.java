/* Stands in for the AirCourts backend: the pictures it serves, drawn on request (placeholders of one coloured disc, the user's QR code). */
package pt.priravan.aircourts.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Images {

    /** Colours of the placeholders' discs, far enough apart to tell neighbouring pictures apart */
    private static final int[] COLOURS = {0x00AFD2, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x3949AB, 0x6D4C41, 0xD81B60};

    /** A placeholder PNG: one disc on a light grey ground, its colour picked by the picture's key */
    static byte[] placeholder(int w, int h, String key) throws IOException {
        int colour = COLOURS[Math.floorMod(key.hashCode(), COLOURS.length)], r = Math.min(w, h) * 3 / 8;
        return png(w, h, (x, y) -> (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) <= r * r ? colour : 0xDDDDDD);
    }

    /** A QR code PNG of a text. */
    static byte[] qr(String text) throws IOException, WriterException {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        return png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0 : 0xFFFFFF);
    }

    /** An 8-bit RGB PNG, each pixel's colour (0xRRGGBB) given by the function. */
    private static byte[] png(int w, int h, IntBinaryOperator rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int c = rgb.applyAsInt(x, y);
                    z.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(head);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", head.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
