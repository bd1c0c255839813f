package com.example.seccondscreen.adb;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * The app's adb identity: an RSA-2048 key made once and kept in the store, its public key in
 * adb's format, AUTH signing, and the TLS context (self-signed certificate) for wireless debugging.
 */
public class AdbKey {
    /** DigestInfo prefix of SHA-1: adbd checks the AUTH signature as RSA PKCS#1 over a SHA-1 digest. */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private final PrivateKey privateKey;
    private final RSAPublicKey publicKey;
    private final String name;
    private X509Certificate cert;

    public AdbKey(PreferenceAdbKeyStore store, String name) throws Exception {
        this.name = name;
        byte[] saved = store.get();
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (saved == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048, new SecureRandom());
            saved = g.generateKeyPair().getPrivate().getEncoded();
            store.put(saved);
        }
        privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(saved));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        publicKey = (RSAPublicKey) kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * adb's public key line: Base64 of the RSAPublicKey struct (word count, n0inv, modulus, R²
     * mod n, exponent; little-endian 32-bit words) then a space and the name, NUL-terminated.
     */
    public byte[] getAdbPublicKey() {
        return (android.util.Base64.encodeToString(adbStruct(publicKey), android.util.Base64.NO_WRAP)
                + " " + name + "\u0000").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] adbStruct(RSAPublicKey key) {
        BigInteger n = key.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = n.mod(r32).modInverse(r32).negate().mod(r32);
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(n);
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + 256 + 256 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(64).putInt(n0inv.intValue());
        putWords(b, n);
        putWords(b, rr);
        b.putInt(key.getPublicExponent().intValue());
        return b.array();
    }

    private static void putWords(ByteBuffer b, BigInteger v) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < 64; i++) b.putInt(v.shiftRight(32 * i).and(mask).intValue());
    }

    /** Signs an AUTH token the way adbd verifies it: PKCS#1 v1.5 over the SHA-1 DigestInfo of the token bytes. */
    public byte[] sign(byte[] token) throws Exception {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(SHA1_PREFIX);
        m.write(token);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, privateKey);
        return c.doFinal(m.toByteArray());
    }

    public synchronized X509Certificate getCertificate() throws Exception {
        if (cert == null) cert = SelfSignedCert.generate(publicKey, privateKey);
        return cert;
    }

    /**
     * TLS 1.3 with this key's certificate for adbd's STLS upgrade; the peer's certificate is not
     * checked (adbd authenticates our key by its certificate).
     */
    public SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("adb", privateKey, new char[0], new java.security.cert.Certificate[]{getCertificate()});
        BouncyCastleJsseProvider jsse = new BouncyCastleJsseProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", jsse);
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLSv1.3", jsse);
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, new SecureRandom());
        return ctx;
    }
}
