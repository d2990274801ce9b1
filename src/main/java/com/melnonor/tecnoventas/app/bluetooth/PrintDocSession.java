/*
 * Prints a JSON document line by line through FormatterDataBT on the stream given to the
 * constructor. doc is an array of lines, and each line is an array of segment objects. Each
 * segment's string has its %KEY% placeholders filled from data and may be padded to a fixed width.
 * The segments are joined into one line, which is sent followed by a line feed. A segment without
 * a length instead sends alignment and size commands before the line text is written.
 */
package com.melnonor.tecnoventas.app.bluetooth;

import android.content.ContentValues;

import java.io.DataOutputStream;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrintDocSession {

    private DataOutputStream mOut;
    private FormatterDataBT nBT;
    public PrintDocSession(DataOutputStream d){
        mOut = d;
        nBT = new FormatterDataBT(d);
    }

    public void  print(JSONArray doc, ContentValues data) throws Exception {
        for(int i = 0; i < doc.length(); i++){
            JSONArray l = doc.getJSONArray(i);
            String final_line = "";
            for(int p = 0; p < l.length(); p++){
                JSONObject  o = l.getJSONObject(p);
                String str_t = "";
                if(o.has("string"))
                    str_t = o.getString("string");
                for(String k : data.keySet()){
                    // Each key is matched upper-cased between percent signs, so key total fills
                    // %TOTAL%. quoteReplacement keeps any $ and backslash in the values literal.
                    str_t = str_t.replaceAll("%"+k.toUpperCase()+"%", Matcher.quoteReplacement(data.getAsString(k)));
                }
                // With a length, the segment is padded with spaces to that width. center puts the
                // odd space on the right ("ab" in 5 gives " ab  "), right pads on the left, and
                // anything else pads on the right. Text already longer than the width is left as
                // is.
                if(o.has("length")){
                    nBT.alignLeft();
                    if(o.has("align") && o.getString("align").equals("center")){
                        str_t = StringUtils.center(str_t, o.getInt("length"));
                    }
                    else if(o.has("align") && o.getString("align").equals("right")){
                        str_t = StringUtils.leftPad(str_t, o.getInt("length"));
                    }else{
                        str_t = StringUtils.rightPad(str_t, o.getInt("length"));
                    }
                }else{
                    if(o.has("align")){
                        if(o.getString("align").equals("center")) {
                            nBT.alignCenter();
                        }
                        if(o.getString("align").equals("left"))
                            nBT.alignLeft();
                        if(o.getString("align").equals("right"))
                            nBT.alignRight();
                    }
                    if(o.has("size"))
                        nBT.fontSize(o.getInt("size"));
                }
                final_line+=str_t;
            }
            // The whole line is written once, after all of its segment commands have been sent.
            nBT.printText(final_line);
            nBT.feed();
        }
    }

}
