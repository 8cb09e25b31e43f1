/*
 * Turns text into a white-on-black bitmap and packs ARGB bitmaps into one-bit-per-pixel rows.
 * text2Image sizes a canvas from the measured text width and the configured height, then draws the
 * text vertically centred. image2BitmapFont and image2Bitmap threshold each pixel and pack eight
 * pixels per byte, most significant bit first, padding every row to a whole byte; the former puts
 * an 18-byte header in front. printBitmap turns packed rows back into 0/1 text in the log.
 */
package cn.galvilio.icdevicemanager.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

public class ICTextTool {


    public static Bitmap createImageWithColor(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawRect(rect, paint);
        return bitmap;
    }

   /**
    * Font size and image height are read from ICConfigManager on every call; the bitmap width is
    * the measured text width truncated to whole pixels.
    */
   public static Bitmap text2Image(String text){
       int textSize = ICConfigManager.shared().textFontSize;
       Paint paint = new Paint();
       paint.setColor(Color.WHITE);
       Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
       paint.setTypeface(typeface);
       paint.setTextAlign(Paint.Align.LEFT);
       paint.setTextSize(textSize);
       paint.setAntiAlias(true);
       int width = (int)paint.measureText(text);
       Bitmap textB = createImageWithColor(Color.BLACK, width,ICConfigManager.shared().textImageHeight);
       int bw = textB.getWidth();
       int bh = textB.getHeight();
       Canvas canvasText = new Canvas(textB);
       Paint.FontMetrics fontMetrics = paint.getFontMetrics();
       Rect rect = new Rect(0, 0, bw, bh);
       // Centres the text box vertically: height 32 with font top -20 and bottom 5 gives 16 + 12.5
       // - 5 = 23.5, truncated to baseline 23.
       int baseline = (int) ((rect.bottom - rect.top) / 2 + (fontMetrics.bottom - fontMetrics.top) / 2.0F
               - fontMetrics.bottom);
       float x = 0;
       canvasText.drawText(text,x, baseline, paint);

       return textB;
   }


    public static byte[] image2BitmapFont(Bitmap bm){
        int w = bm.getWidth();
        int h = bm.getHeight();
        bm.getRowBytes();
        // Only ARGB_8888 bitmaps are packed; any other config returns null.
        if(bm.getConfig() != Bitmap.Config.ARGB_8888)
            return null;

        int[] pix = new int[w * h];
        bm.getPixels(pix, 0, w, 0, 0, w, h);

        // Bytes per row, rounded up: 12 pixels give 2 bytes.
        int width = (w ) / 8;
        if(w % 8 !=0){
            width += 1;
        }
        // The header buffer is sized for the 18 bytes reserved at the front of data; pixel bytes
        // start right after whatever it holds.
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithSize(18);
        streamBuffer.SetLittleEndian(false);
        streamBuffer.WriteByte((byte) 0x41);
        streamBuffer.WriteByte((byte)0);

        streamBuffer.WriteByte((byte) 0x41);
        streamBuffer.WriteByte((byte)0);

        streamBuffer.WriteInt(1);
        streamBuffer.WriteInt(12);

        // Widths and height are stored in single bytes, so only their low 8 bits are kept; the
        // width fields hold the padded width, e.g. 16 for a 12-pixel-wide image.
        streamBuffer.WriteByte((byte)(width * 8));
        streamBuffer.WriteByte((byte)(width * 8));
        streamBuffer.WriteByte((byte)h);

        streamBuffer.WriteByte((byte)0);
        streamBuffer.WriteByte((byte)0);
        streamBuffer.WriteByte((byte)0);

        byte[] data = new byte[18+width * h];

        int pos1 = 0;
        System.arraycopy(streamBuffer.GetBuffer(), 0, data, pos1, streamBuffer.GetSize());
        pos1+=streamBuffer.GetSize();

        int pos = 7;
        int n =0;
        for(int i=0;i<h;i++){
            for (int k=0; k<w; k++) {

                // Compares the whole 24-bit RGB value rather than a grey level: 0xFFFFFF sets the
                // bit, 0x000080 does not, while 0x000100 does.
                int gary = pix[ i * w + k] & 0xFFFFFF;
                if (gary > 128){
                    n = n |(1 << pos);
                }
                pos--;
                if(pos < 0){
                    data[pos1] = (byte) (n & 0xff);
                    pos1++;
                    pos = 7;
                    n=0;
                }
            }
            // Flushes a partly filled byte at the row end with its low bits left zero; with 12
            // pixels the second byte holds 4 pixels and 4 zero bits.
            if (pos != 7) {
                data[pos1] = (byte)(n & 0xff);
                pos1++;
                pos = 7;
                n=0;
            }
        }

        return data;
    }


   /** 像素值（RGB）大于128记为1，否则为0；每行按8位补齐*/
   public static byte[] image2Bitmap(Bitmap bm){
       int w = bm.getWidth();
       int h = bm.getHeight();
       if(bm.getConfig() != Bitmap.Config.ARGB_8888)
           return null;
       int[] pix = new int[w * h];
       bm.getPixels(pix, 0, w, 0, 0, w, h);

       int width = (w ) / 8;
       if(w % 8 !=0){
           width += 1;
       }
       StringBuffer sb = new StringBuffer();
       byte[] data = new byte[width * h];
       int pos1 = 0;
       int pos = 7;
       int n =0;
       for(int i=0;i<h;i++){
           for (int k=0; k<w; k++) {

               int gary = pix[ i * w + k] & 0xFFFFFF;
               if (gary > 128){
                   n = n |(1 << pos);
                   sb.append("1");
               }else{
                   sb.append("0");
               }
               pos--;
               if(pos < 0){
                   data[pos1] = (byte) (n & 0xff);
                   pos1++;
                   pos = 7;
                   n=0;
               }
           }
           if (pos != 7) {
               data[pos1] = (byte)(n & 0xff);
               pos1++;
               pos = 7;
               n=0;
           }

           sb.append("\n");
       }
       // The 0/1 grid built alongside the packed data is printed to standard output and the
       // Android log on every call.
       System.out.println(sb.toString());
       Log.e("TTTTT", sb.toString());
       return data;
   }

   /**
    * realwidth is bytes per row, not pixels; sendBuffer must hold at least height*realwidth bytes.
    */
   public static void printBitmap(int height, int realwidth, byte[] sendBuffer){
       StringBuffer sb = new StringBuffer();
       sb.append("\n");
       int tag;
       for(int i =0;i < height;i ++)
       {
           for(int k =0;k < realwidth;k ++)
           {

               // The byte is sign-extended to int, but only bits 0 to 7 are tested, so negative
               // bytes print correctly.
               tag =sendBuffer[i* realwidth+ k];
               for(int n=0;n<8;n++){
                   int offset = 7-n;
                   if(((tag>>offset) & 1) > 0){
                       sb.append("1");
                   }else{
                       sb.append("0");
                   }
               }

           }
           sb.append("\n");
       }
       sb.append("\n");
       Log.e("TTTTTTT", sb.toString());
   }

}
