package com.example.seccondscreen.adb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

/**
 * Client of adbd's connection protocol: CNXN, then either the STLS upgrade (wireless debugging)
 * or AUTH with the key, then services such as "shell:" over OPEN/WRTE/OKAY/CLSE.
 */
public class AdbClient implements AutoCloseable {
    public static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f,
            A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257, A_STLS = 0x534c5453;
    public static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_DATA = 1024 * 1024;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;

    /** One adb packet. */
    public static final class Message {
        public final int command, arg0, arg1;
        public final byte[] data;

        public Message(int command, int arg0, int arg1, byte[] data) {
            this.command = command; this.arg0 = arg0; this.arg1 = arg1;
            this.data = data == null ? new byte[0] : data;
        }

        public void write(OutputStream out) throws IOException {
            int sum = 0;
            for (byte b : data) sum += b & 0xff;
            ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
            out.write(h.array());
            out.write(data);
            out.flush();
        }

        public static Message read(InputStream in) throws IOException {
            DataInputStream d = new DataInputStream(in);
            byte[] hb = new byte[24];
            d.readFully(hb);
            ByteBuffer h = ByteBuffer.wrap(hb).order(ByteOrder.LITTLE_ENDIAN);
            int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
            h.getInt();
            if (h.getInt() != ~cmd || len < 0 || len > MAX_DATA) throw new IOException("bad adb packet");
            byte[] data = new byte[len];
            d.readFully(data);
            return new Message(cmd, a0, a1, data);
        }
    }

    private final String host;
    private final int port;
    private final AdbKey key;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int nextLocalId = 1;

    public AdbClient(String host, int port, AdbKey key) {
        this.host = host; this.port = port; this.key = key;
    }

    public void connect() throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        socket.setSoTimeout(15_000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        new Message(A_CNXN, VERSION, MAX_DATA, "host::\u0000".getBytes(StandardCharsets.UTF_8)).write(out);
        boolean sentKey = false;
        while (true) {
            Message m = Message.read(in);
            if (m.command == A_CNXN) return;
            if (m.command == A_STLS) {
                new Message(A_STLS, STLS_VERSION, 0, null).write(out);
                SSLSocket tls = (SSLSocket) key.sslContext().getSocketFactory().createSocket(socket, host, port, true);
                tls.setUseClientMode(true);
                tls.startHandshake();
                socket = tls;
                in = tls.getInputStream();
                out = tls.getOutputStream();
            } else if (m.command == A_AUTH && m.arg0 == AUTH_TOKEN) {
                if (!sentKey) {
                    new Message(A_AUTH, AUTH_SIGNATURE, 0, key.sign(m.data)).write(out);
                    sentKey = true;
                } else {
                    new Message(A_AUTH, AUTH_RSAPUBLICKEY, 0, key.getAdbPublicKey()).write(out);
                }
            } else {
                throw new AdbException("unexpected packet 0x" + Integer.toHexString(m.command));
            }
        }
    }

    public void shellCommand(String cmd, Consumer<byte[]> output) throws Exception {
        shellCommand(cmd, output, 30_000);
    }

    /** Runs cmd through the "shell:" service and hands its output over as it comes, until the stream closes. */
    public void shellCommand(String cmd, Consumer<byte[]> output, long timeoutMs) throws Exception {
        int local = nextLocalId++;
        long deadline = System.currentTimeMillis() + timeoutMs;
        new Message(A_OPEN, local, 0, ("shell:" + cmd + "\u0000").getBytes(StandardCharsets.UTF_8)).write(out);
        int remote = 0;
        while (true) {
            int left = (int) (deadline - System.currentTimeMillis());
            if (left <= 0) throw new SocketTimeoutException("shell timed out");
            socket.setSoTimeout(left);
            Message m = Message.read(in);
            if (m.arg1 != local) continue;
            if (m.command == A_OKAY) {
                remote = m.arg0;
            } else if (m.command == A_WRTE) {
                remote = m.arg0;
                output.accept(m.data);
                new Message(A_OKAY, local, remote, null).write(out);
            } else if (m.command == A_CLSE) {
                if (remote != 0) new Message(A_CLSE, local, remote, null).write(out);
                return;
            }
        }
    }

    @Override public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
