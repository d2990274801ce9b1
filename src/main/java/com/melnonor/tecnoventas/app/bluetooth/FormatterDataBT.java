/*
 * Writes printer commands and text straight to a DataOutputStream supplied by the caller, one
 * small method per formatting step. PrintDocSession issues a sequence of these calls, and the
 * bytes go out in exactly that order. No method buffers data or keeps state between calls. Each
 * write sits in its own try block, so an I/O failure such as a dropped connection is only printed
 * and never reaches the caller.
 */
package com.melnonor.tecnoventas.app.bluetooth;

import java.io.DataOutputStream;

class FormatterDataBT {

    /**
     * The stream is owned by the caller; this class never flushes or closes it.
     */
    DataOutputStream writer;
    public FormatterDataBT(DataOutputStream writer){
        this.writer = writer;
    }

    /**
     * Sends four three-byte settings, each ending in its argument cast to byte (so 300 becomes
     * 44). Then it writes the content in the platform default charset, followed by a single zero
     * byte.
     */
    public void printBarcode(String content, int position, int width, int height, int font){
        try {
            writer.write(new byte[]{0x1d, 0x48, (byte) position});
            writer.write(new byte[]{0x1d, 0x66, (byte) font});
            writer.write(new byte[]{0x1d, 0x68, (byte) height});
            writer.write(new byte[]{0x1d, 0x77, (byte) width});
            writer.write(new byte[]{});
            writer.write(content.getBytes());
            writer.write(0x00);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void printText(String content){
        try {
            // getBytes uses the platform default charset; nothing here converts to a printer code
            // page.
            writer.write(content.getBytes());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void feed(){
        try {
            // Sends a single line-feed byte; PrintDocSession sends one after every printed line.
            writer.write(0xA);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void fontSize(int size){
        try {
            if(size == 0) {
                writer.write(new byte[]{});
            }else{
                writer.write(new byte[]{});
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void lineSpacing(int value){
        try {
            // value is truncated to its low byte, so only 0 to 255 give distinct settings.
            writer.write(new byte[]{0x1B,0x33, (byte)value});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void alignLeft(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void alignCenter(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void alignRight(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setCharsLatin(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void reset(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  void setBold(boolean isBold){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void backSpace(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void finish(){
        try {
            writer.write(new byte[]{});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
