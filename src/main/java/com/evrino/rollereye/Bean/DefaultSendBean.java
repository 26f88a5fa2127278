/*
 * Holds one line of text and, through parse, turns it into bytes ending in a newline.
 */
package com.evrino.rollereye.Bean;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Description: 向服务器发送的内容
 */

public class DefaultSendBean implements ISendable {
    protected String content = "";

    /**
     * Encodes content in the platform default charset and appends one newline byte, e.g. "ab"
     * gives 'a','b','\n'; empty content gives just '\n', and null content throws
     * NullPointerException. Because it is final, subclasses can change only content.
     */
    @Override
    public final byte[] parse() {
        byte[] body = content.getBytes(Charset.defaultCharset());
        ByteBuffer bb = ByteBuffer.allocate(body.length + 1);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(body);
        bb.put("\n".getBytes());
        return bb.array();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
