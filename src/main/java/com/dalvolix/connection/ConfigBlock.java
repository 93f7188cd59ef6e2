/*
 * Parses and builds a fixed 0x1000-byte configuration block: a magic int, a version int and a
 * modified-UTF-8 text, zero-padded to full length. parse keeps the input bytes when the magic
 * matches. Otherwise, or on any read error, it replaces them with a freshly formatted empty block
 * of version 0. toBytes re-encodes the current fields rather than returning data.
 */
package com.dalvolix.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ConfigBlock {

    public int version = 0;
    public String text = "";
    public byte[] data;

    protected ConfigBlock() {}

    public static ConfigBlock parse(byte[] datachunk) throws IOException {

        // Any other length is rejected with an IOException instead of being formatted, e.g. a
        // 0x800-byte array.
        if (datachunk == null || datachunk.length != 0x1000) {
            throw new IOException();
        }

        ConfigBlock re = new ConfigBlock();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(datachunk));

        try {

            if (dis.readInt() == 0x29041938) {
                // read
                re.version = dis.readInt();
                re.text = readText(dis.readUTF());
                // The caller's array itself is stored, so data can differ from toBytes once text
                // or version are changed.
                re.data = datachunk;
            } else {
                re.text = "";
                re.version = 0;
                // format
                re.data = encode(re.text, re.version);
            }

        } catch (Exception ex) {
            // A truncated or corrupt UTF string lands here, so a bad block is reformatted instead
            // of failing the parse.
            re.text = "";
            re.version = 0;
            re.data = encode(re.text, re.version);
        }

        return re;
    }

    private static String readText(String text) {
        return text;
    }

    private static byte[] encode(String text, int version) throws IOException {
        String encodedText = writeText(text);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(0x1000);
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(0x29041938);
        dos.writeInt(version);
        dos.writeUTF(encodedText);
        dos.close();

        // the block is 0x1000 bytes, zero-padded
        return Arrays.copyOf(bos.toByteArray(), 0x1000);
    }

    private static String writeText(String text) {
        return text;
    }

    /**
     * Both formatting paths set text to "", so a freshly formatted block always reports empty.
     */
    public boolean isEmpty() {
        return text.equals("");
    }

    public byte[] toBytes() {
        byte[] re = null;
        try {
            // Any encoding failure yields null, e.g. writeUTF throws when the text encodes to more
            // than 65535 bytes.
            re = encode(text, version);
        } catch (Exception ex) {}
        return re;
    }

}
