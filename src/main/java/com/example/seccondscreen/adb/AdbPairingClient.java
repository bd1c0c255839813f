package com.example.seccondscreen.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * Android wireless-debugging pairing, client side: TLS 1.3 (BouncyCastle's TLS API, which
 * exports keying material), 64 bytes of exported keying material
 * appended to the six-digit code as the SPAKE2 password, one SPAKE2 message each way, then the
 * peer info (our adb public key) exchanged under AES-128-GCM keyed by HKDF of the SPAKE2 result.
 */
public class AdbPairingClient implements AutoCloseable {
    public static final byte VERSION = 1, TYPE_SPAKE2_MSG = 0, TYPE_PEER_INFO = 1;
    public static final int PEER_INFO_SIZE = 8192, MAX_PAYLOAD = 16384;
    public static final byte[] CLIENT_NAME = "adb pair client\u0000".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] SERVER_NAME = "adb pair server\u0000".getBytes(StandardCharsets.US_ASCII);
    public static final String EXPORT_LABEL = "adb-label\u0000";

    private final String host;
    private final int port;
    private final byte[] code;
    private final AdbKey key;
    private Socket socket;
    private TlsClientProtocol tls;

    public AdbPairingClient(String host, int port, String code, AdbKey key) {
        this.host = host; this.port = port; this.key = key;
        this.code = code.getBytes(StandardCharsets.UTF_8);
    }

    /** True when the peer accepted our key; false on a wrong code. */
    public boolean start() throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10_000);
        socket.setSoTimeout(15_000);
        tls = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
        byte[] ekm = handshake(tls, key);
        byte[] password = new byte[code.length + ekm.length];
        System.arraycopy(code, 0, password, 0, code.length);
        System.arraycopy(ekm, 0, password, code.length, ekm.length);

        Spake2 spake = new Spake2(true, CLIENT_NAME, SERVER_NAME);
        OutputStream out = tls.getOutputStream();
        InputStream in = tls.getInputStream();
        writePacket(out, TYPE_SPAKE2_MSG, spake.generateMessage(password));
        byte[] theirMsg = readPacket(in, TYPE_SPAKE2_MSG);
        byte[] aesKey = hkdf(spake.processMessage(theirMsg));

        byte[] info = new byte[PEER_INFO_SIZE];
        byte[] pub = key.getAdbPublicKey();
        info[0] = 0; // ADB_RSA_PUB_KEY
        System.arraycopy(pub, 0, info, 1, Math.min(pub.length, PEER_INFO_SIZE - 1));
        writePacket(out, TYPE_PEER_INFO, crypt(Cipher.ENCRYPT_MODE, aesKey, 0, info));
        try {
            byte[] peer = crypt(Cipher.DECRYPT_MODE, aesKey, 0, readPacket(in, TYPE_PEER_INFO));
            return peer.length == PEER_INFO_SIZE;
        } catch (AEADBadTagException | java.io.EOFException | java.net.SocketException e) {
            // A wrong code: the peer cannot read our info and hangs up, or we cannot read theirs.
            return false;
        }
    }

    public static JcaTlsCrypto crypto() {
        return new JcaTlsCryptoProvider().setProvider(new BouncyCastleProvider()).create(new SecureRandom());
    }

    /** Our certificate as TLS carries it (TLS 1.3 entries with the request's context). */
    public static Certificate chain(JcaTlsCrypto crypto, byte[] requestContext, X509Certificate cert) throws Exception {
        return new Certificate(requestContext, new CertificateEntry[]{
                new CertificateEntry(crypto.createCertificate(cert.getEncoded()), null)});
    }

    /**
     * TLS 1.3 client handshake with our key's certificate (peer's not checked); returns the 64
     * bytes of keying material exported under "adb-label\0", which exist only until the
     * handshake completes.
     */
    static byte[] handshake(TlsClientProtocol protocol, AdbKey key) throws Exception {
        JcaTlsCrypto crypto = crypto();
        byte[][] ekm = new byte[1][];
        protocol.connect(new DefaultTlsClient(crypto) {
            @Override protected ProtocolVersion[] getSupportedVersions() {
                return ProtocolVersion.TLSv13.only();
            }

            @Override public TlsAuthentication getAuthentication() {
                return new TlsAuthentication() {
                    @Override public void notifyServerCertificate(TlsServerCertificate c) { }

                    @Override public TlsCredentials getClientCredentials(CertificateRequest req) throws IOException {
                        try {
                            return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto,
                                    key.getPrivateKey(), chain(crypto, req.getCertificateRequestContext(), key.getCertificate()),
                                    SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
                        } catch (Exception e) {
                            throw new IOException(e);
                        }
                    }
                };
            }

            @Override public void notifyHandshakeComplete() throws IOException {
                super.notifyHandshakeComplete();
                ekm[0] = context.exportKeyingMaterial(EXPORT_LABEL, null, 64);
            }
        });
        return ekm[0];
    }

    /** HKDF-SHA256 with no salt, info "adb pairing_auth aes-128-gcm key", 16 bytes. */
    public static byte[] hkdf(byte[] ikm) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII));
        mac.update((byte) 1);
        byte[] okm = new byte[16];
        System.arraycopy(mac.doFinal(), 0, okm, 0, 16);
        return okm;
    }

    /** AES-128-GCM with the 64-bit little-endian message counter as the nonce. */
    public static byte[] crypt(int mode, byte[] key, long counter, byte[] data) throws Exception {
        byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return c.doFinal(data);
    }

    /** Header: version, type, payload size (32-bit big-endian), then the payload. */
    public static void writePacket(OutputStream out, byte type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(6).put(VERSION).put(type).putInt(payload.length).array());
        out.write(payload);
        out.flush();
    }

    public static byte[] readPacket(InputStream in, byte type) throws IOException {
        DataInputStream d = new DataInputStream(in);
        byte version = d.readByte(), t = d.readByte();
        int len = d.readInt();
        if (version != VERSION || t != type || len <= 0 || len > MAX_PAYLOAD) throw new IOException("bad pairing packet");
        byte[] b = new byte[len];
        d.readFully(b);
        return b;
    }

    @Override public void close() throws IOException {
        if (tls != null) tls.close();
        if (socket != null) socket.close();
    }
}
