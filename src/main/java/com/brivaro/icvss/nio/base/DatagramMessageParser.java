/*
 * Frames and parses UDP datagrams that carry a one-byte type, a three-byte big-endian body length
 * and then the body. onReadable receives one datagram from the key's channel and checks that the
 * declared length matches the bytes that arrived. It then passes a text body, with the sender's
 * address, to the listener, and an IOException goes to listener.onError. sendMessage and
 * sendBinary go through sendPacket, which writes the same header over the channel of the key given
 * to setKey, so setKey must be called before any send.
 */
package com.brivaro.icvss.nio.base;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

/**
 * 实现了一种简单的写法，可用于UDP通信。 该解析器把数据分为3部分：消息类型，消息主体长度和消息主体。目前支持两种类型的消息：文本和二进制。
 *
 */
public class DatagramMessageParser implements DatagramKeyHandler {

    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_BINARY = 2;
    public static final int MSG_TYPE_8 = 8;
    public static final int MSG_TYPE_9 = 9;
    public static final int MSG_TYPE_10 = 10;
    // Room for the largest UDP payload, so no datagram that sendPacket writes is cut short.
    private int bufferSize = 65507;
    DatagramMessageListener listener;
    private static final String TAG = "SimpleUDPParser";

    public DatagramMessageParser(DatagramMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onKeyEvent(SelectionKey key, boolean result) {
        throw new UnsupportedOperationException("Not supported yet.");

    }

    protected SelectionKey key;

    public void setKey(SelectionKey key) {
        this.key = key;
    }


	@Override
	public void onReadable(SelectionKey key) {
		DatagramChannel chan =  (DatagramChannel) key.channel();
        try {
            ByteBuffer headBuffer = ByteBuffer.allocate(bufferSize);
            // In non-blocking mode receive returns null when no datagram is waiting and leaves the
            // position at 0, so the size check below rejects that case.
            SocketAddress addr = chan.receive(headBuffer);
            byte[] buf = headBuffer.array();
            int cnt =  headBuffer.position();
            if(cnt < 4) {
                ELog.e(TAG,"error: invalid packet: too small");
                headBuffer.clear();
                return ;
            }
            byte type = buf[0];
            // 3-byte big-endian body length follows the type byte
            int messageSize = ((buf[1]<<16)&0xff0000 | (buf[2]<<8)&0x00ff00 |buf[3]&0x0000ff);
            // The datagram must hold exactly the header plus the declared body. For example, a
            // 10-byte datagram must declare a body of 6.
            if(messageSize+4 != headBuffer.position()) {
                headBuffer.clear();
                ELog.e(TAG,"error: invalid packet: messageSize: " + messageSize + ", buf size: " + buf.length);
                return ;
            }
            switch (type) {
            case MSG_TYPE_TEXT:
                ELog.i(TAG,"onMessage");
                // Decodes only the declared body bytes, starting after the 4-byte header.
                String content = new String(buf,4,messageSize,"utf-8");
                listener.onMessage(content,addr);
                break;
            case MSG_TYPE_BINARY:
                ELog.d(TAG,"binary");
                break;
            default:
                ELog.w(TAG,"unkonwn type");
                break;
            }
            headBuffer.clear();
        } catch (IOException ex) {
            ex.printStackTrace();
            listener.onError(ex);
        }
	}

    /**
     * Puts the header and body into one buffer of exactly 4 + length bytes, and flip limits the
     * send to those bytes. Example: a 300-byte body gives the length bytes 0x00 0x01 0x2C after
     * the type byte.
     */
    private void sendPacket(int packetType, byte[] data,SocketAddress addr) throws IOException {
        DatagramChannel chan =  (DatagramChannel) key.channel();
        int datalen = data.length;
        ByteBuffer buffer = ByteBuffer.allocate(4 + datalen);
        buffer.put((byte) packetType);
        buffer.put((byte) (datalen >> 16));
        buffer.put((byte) (datalen >> 8));
        buffer.put((byte) datalen);
        buffer.put(data);
        buffer.flip();

        chan.send(buffer,addr);
    }



    /**
     * Sends a text message to the given address.
     * @param message
     * @throws IOException 
     */
    public final void sendMessage(String message,SocketAddress addr) throws IOException {
        sendPacket(MSG_TYPE_TEXT, message.getBytes(),addr);
    }

    /**
     * Sends a binary message to the given address.
     * @param data
     * @throws IOException 
     */
    public final void sendBinary(byte[] data,SocketAddress addr) throws IOException {
        sendPacket(MSG_TYPE_BINARY, data,addr);
    }

}
