/*
 * Draws text and converts small bitmaps with ICTextTool under Robolectric, using native graphics
 * so that pixels are really drawn and read back. A 10 by 2 pattern is turned into one-bit rows,
 * each padded to whole bytes. These rows are checked as raw bytes, inside a bitmap font, and in
 * the log lines the tool writes.
 */
package cn.galvilio.icdevicemanager.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ICTextToolTest {

    /** 10 x 2 pixels: row 0 lit at 0 and 9, row 1 at 1. */
    private static Bitmap pattern() {
        Bitmap bitmap = ICTextTool.createImageWithColor(Color.BLACK, 10, 2);
        bitmap.setPixel(0, 0, Color.WHITE);
        bitmap.setPixel(9, 0, Color.WHITE);
        bitmap.setPixel(1, 1, Color.WHITE);
        return bitmap;
    }

    /**
     * Returns the message of the newest entry under the tag, after checking that it was logged at
     * error level.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void drawsTextWhiteOnBlackAtTheConfiguredSize() {
        Bitmap image = ICTextTool.text2Image("Hi");

        assertEquals(ICConfigManager.shared().textImageHeight, image.getHeight());
        assertTrue(image.getWidth() > 0);
        // A corner pixel is background, so it must be black.
        assertEquals(Color.BLACK, image.getPixel(0, 0));
        int brightest = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                brightest = Math.max(brightest, Color.red(image.getPixel(x, y)));
            }
        }
        // A red channel of 255 somewhere shows the text was drawn in full white.
        assertEquals(255, brightest);
    }

    @Test
    public void bitmapFontHasItsHeaderAndOneBitRows() {
        byte[] font = ICTextTool.image2BitmapFont(pattern());

        // After the header come the rows. Row 0 has pixels 0 and 9 lit and is padded to 16 bits,
        // giving 1000000001000000, that is 0x80 0x40; row 1 has pixel 1 lit, giving 0x40 0x00.
        byte[] expected = {0x41, 0, 0x41, 0, 0, 0, 0, 1, 0, 0, 0, 12, 16, 16, 2, 0, 0, 0,
                (byte) 0x80, 0x40, 0x40, 0x00};
        assertArrayEquals(expected, font);
        // A bitmap in RGB_565 config gives null.
        assertNull(ICTextTool.image2BitmapFont(Bitmap.createBitmap(10, 2, Bitmap.Config.RGB_565)));
    }

    @Test
    public void bitmapRowsArePrintedAndLogged() {
        byte[] rows = ICTextTool.image2Bitmap(pattern());

        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0x40, 0x00}, rows);
        assertEquals("1000000001\n0100000000\n", lastLog("TTTTT"));
        ICTextTool.printBitmap(2, 2, rows);
        // With these arguments the log shows each row with all 16 bits, padding included, between
        // blank lines.
        assertEquals("\n1000000001000000\n0100000000000000\n\n", lastLog("TTTTTTT"));
    }
}
