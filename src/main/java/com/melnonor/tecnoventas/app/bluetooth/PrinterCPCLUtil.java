/*
 * Renders label elements described by JSON objects (wrapped text, QR codes, Code 128 barcodes and
 * base64 images) into Android bitmaps. Each bitmap is streamed to the printer as rows of
 * hex-encoded 1-bit pixels. On success, drawText and the three create methods pass their bitmap,
 * placed at the object's left and top, to CLPBitmap. CLPBitmap writes a header of byte width,
 * height and position, followed by the pixel data. Sizes come from the object's width or height
 * multiplied by scaleX or scaleY. The Paint, Canvas and Bitmap fields are replaced on every
 * drawText call, and getBitmap returns the last text bitmap.
 */
package com.melnonor.tecnoventas.app.bluetooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrinterCPCLUtil {
    /**
     * The stream is shared with the caller; CLPBitmap writes to it without flushing.
     */
    private DataOutputStream mBluetoothOutput;
    private Context c;
    private Paint mPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;

    public PrinterCPCLUtil(Context c, DataOutputStream o){
        this.c = c;
        this.mBluetoothOutput = o;
    }

    /**
     * Wraps the text into lines no wider than width*scaleX and draws them into a new white bitmap.
     * It uses a bold sans-serif face at fontSize*scaleX, with antialiasing off so glyph edges are
     * not grey.
     */
    public void drawText(JSONObject obj) throws JSONException {
        mPaint = new Paint();
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(
                convertPixels(obj.getInt("fontSize") * obj.getDouble("scaleX"))
        );
        mPaint.setAntiAlias(false);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // x is the anchor for the chosen alignment: 0 for left, half the box width for center, and
        // the full width for right. Paint's text align then places each line relative to that
        // point.
        int x = 0;
        int y = 0;
        if(obj.getString("textAlign").equals("center")) {
             x = convertPixels(obj.getInt("width") * obj.getDouble("scaleX") / 2);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }
        if(obj.getString("textAlign").equals("right")) {
              x = convertPixels(obj.getInt("width") * obj.getDouble("scaleX") );
            mPaint.setTextAlign(Paint.Align.RIGHT);
        }

        y = convertPixels(obj.getInt("height")  * obj.getDouble("scaleY"));
        int width = convertPixels(obj.getInt("width")  * obj.getDouble("scaleX"));

        String str = obj.getString("text");
        // Greedy word wrap: words are added one at a time and the line is measured after each.
        // When the line exceeds width and the new word is not the first, the line so far is kept
        // and the new word starts the next one. For example, with width 100, if "aa bb cc"
        // measures 120, the lines become "aa bb " and "cc ".
        String[] splitStr = str.split(" ");
        String strAux = "";
        Rect bounds = null;
        ArrayList<String> words = new ArrayList<>();
        for (int i = 0; i < splitStr.length; i++) {
            strAux += splitStr[i];
            Rect b = new Rect();
            mPaint.getTextBounds(strAux,0, strAux.length(), b);
            // The line height for every line is taken from the first word's bounds only.
            if(bounds == null)
                bounds = b;
            if (b.width() > width && i > 0) {
                words.add(strAux.substring(0, strAux.length() - splitStr[i].length()));
                // The bitmap height starts at height*scaleY and grows by 1.5 line heights per
                // line. That starting height therefore ends up as space below the text rather than
                // a limit.
                y += bounds.height() * 1.5;
                strAux = splitStr[i] + " ";
            } else {
                strAux += " ";
            }

            if(i == splitStr.length - 1 && strAux != " ") {
                y += bounds.height() * 1.5;
                words.add(strAux);
            }
        }

        if(y <= 0)
            y = convertPixels(obj.getInt("height") * obj.getDouble("scaleY"));

        if(width <= 0)
            width = convertPixels(obj.getInt("width") * obj.getDouble("scaleY"));

        // This width is the fallback when both computed widths are zero or negative, since
        // Bitmap.createBitmap rejects a non-positive size.
        if(width <= 0)
            width = 345;
        mBitmap = Bitmap.createBitmap(width, y, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
        // Drawing restarts from the top: each baseline sits 1.5 line heights below the previous
        // one, shifted by half of the bounds' exactCenterY.
        y = 0;
        for(String txt : words) {
            y += bounds.height() * 1.5;
            mCanvas.drawText(txt, x, y + bounds.exactCenterY() /2 , mPaint);
        }

        CLPBitmap(
                mBitmap,
                convertPixels(obj.getInt("left")),
                convertPixels(obj.getInt("top"))
        );
    }

    /**
     * The QR size is width*scaleX and height*scaleY enlarged by 20% and truncated, so 100 at scale
     * 1 gives 120 pixels. ZXing fits the code into that size; an encode failure is printed and
     * nothing is sent.
     */
    public void createQRImage(JSONObject obj) throws JSONException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        int width = (int)(obj.getInt("width") * obj.getDouble("scaleX") * 1.2);
        int height = (int)(obj.getInt("height") * obj.getDouble("scaleY") * 1.2);
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(obj.getString("text"), BarcodeFormat.QR_CODE, convertPixels(width), convertPixels(height));
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            CLPBitmap(bitmap, convertPixels(obj.getInt("left")), convertPixels(obj.getInt("top")));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same sizing and failure handling as createQRImage, but encodes the text as Code
     * 128.
     */
    public void createBarcodeImage(JSONObject obj) throws JSONException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        int width = (int)(obj.getInt("width") * obj.getDouble("scaleX") * 1.2);
        int height = (int)(obj.getInt("height") * obj.getDouble("scaleY") * 1.2);
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(obj.getString("text"), BarcodeFormat.CODE_128, convertPixels(width), convertPixels(height));
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            CLPBitmap(bitmap, convertPixels(obj.getInt("left")), convertPixels(obj.getInt("top")));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    public void createImageString(JSONObject obj)throws JSONException {
        String encodedImage = obj.getString("data");
        // Drops any data-URL prefix up to the first comma; with no comma, indexOf gives -1 and the
        // whole string is decoded. If BitmapFactory cannot decode the bytes it returns null.
        // CLPBitmap's first getWidth then throws inside its own try, so the error is printed and
        // nothing is written.
        String base64Only = encodedImage.substring(encodedImage.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(base64Only, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        CLPBitmap(decodedByte, convertPixels(obj.getInt("left")), convertPixels(obj.getInt("top")));
    }

    /**
     * Sends the bitmap as ASCII. The header is bytes per row, height, x and y, separated by
     * spaces. Each row follows as two uppercase hex digits per 8 pixels, most significant bit
     * first, and the data ends with a CRLF.
     */
    private void CLPBitmap(Bitmap bitmap, int x, int y) {

        try {
            // Row width is padded up to a whole number of bytes
            int width = 8 - (bitmap.getWidth() % 8);
            if (width == 8) {
                width = bitmap.getWidth();
            } else {
                width += bitmap.getWidth();
            }
            mBluetoothOutput.writeBytes("" + (width / 8) + " " + bitmap.getHeight() + " " + x + " " + y + " ");
            for (int h = 0; h < bitmap.getHeight(); h++) {
                int index = 128;
                int tmp = 0;
                for (int i = 0; i < width; i++) {
                    // Columns beyond the real width keep color 0 and print as blank bits.
                    int color = 0;
                    if (i < bitmap.getWidth()) {
                        int pixel = bitmap.getPixel(i, h);
                        int r = Color.red(pixel);
                        int g = Color.green(pixel);
                        int b = Color.blue(pixel);
                        // Alpha is ignored. A pixel becomes a set bit when its RGB average is 127
                        // or less; for example, (100,100,100) gives 155 after inversion.
                        int c = r + g + b;
                        c /= 3;
                        color = 255 - c;
                    }
                    if (color >= 128) {
                        tmp |= index;
                    }
                    index >>= 1;
                    // After 8 pixels the byte is emitted and the mask and accumulator restart.
                    // Because the padded width is a multiple of 8, no partial byte is left at the
                    // end of a row.
                    if (index == 0) {
                        String corr = LeftPad(Integer.toHexString(tmp));
                        mBluetoothOutput.writeBytes(corr.toUpperCase());
                        index = 128;
                        tmp = 0;
                    }
                }
            }
            mBluetoothOutput.writeBytes("\r\n");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pads a one-digit hex byte to two digits, so 10 becomes 0a before upper-casing.
     */
    private String LeftPad(String hex) {
        if(hex.length() == 1) {
            return "0" + hex;
        }
        return hex;
    }

    /**
     * Returns a truncated toward zero as an int, so 12.9 gives 12.
     */
    private int convertPixels(double a) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return (int)(a);

    }
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
