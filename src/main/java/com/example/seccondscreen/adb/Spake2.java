/*
 * Computes one side's SPAKE2 message and shared key. generateMessage must run first, because it
 * sets the random scalar, the password hash and scalar, and the outgoing 32-byte point that
 * processMessage reuses. processMessage unmasks the peer's point, multiplies it by the random
 * scalar and hashes a length-prefixed transcript. Both sides get the same 64 bytes only when their
 * passwords are equal. add, mul, encode and decode work on affine (x, y) pairs mod P.
 */
package com.example.seccondscreen.adb;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * SPAKE2 over edwards25519 as BoringSSL's SPAKE2_* does it, which adb's pairing uses: the
 * message is 32 bytes (an encoded point), the result 64 bytes of key material. Plain affine
 * arithmetic on BigIntegers; a handful of scalar multiplications per pairing.
 */
public final class Spake2 {
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final BigInteger I = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    static final BigInteger[] B = decode(hex("5866666666666666666666666666666666666666666666666666666666666666"));
    /** Points found from SHA-256 of "edwards25519 point generation seed (M)" / "(N)", as BoringSSL fixes them. */
    static final BigInteger[] M = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"));
    static final BigInteger[] N = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"));

    private final boolean alice;
    private final byte[] myName, theirName;
    private BigInteger privateKey, passwordScalar;
    private byte[] passwordHash, myMsg;

    public Spake2(boolean alice, byte[] myName, byte[] theirName) {
        this.alice = alice; this.myName = myName; this.theirName = theirName;
    }

    public byte[] generateMessage(byte[] password) throws Exception {
        byte[] r = new byte[64];
        new SecureRandom().nextBytes(r);
        // A multiple of the cofactor, so the peer's small-order part drops out later.
        privateKey = le(r).mod(L).shiftLeft(3);
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
        BigInteger s = le(passwordHash).mod(L);
        // Add l, 2l, 4l as needed so the password scalar is a multiple of eight too.
        for (int bit = 0; bit < 3; bit++) if (s.testBit(bit)) s = s.add(L.shiftLeft(bit));
        // Because L is odd, L<<bit has its lowest set bit at position bit, so each addition clears
        // that bit, keeps the lower bits and leaves s unchanged mod L.
        passwordScalar = s;
        // Alice masks with M and Bob with N; processMessage unmasks the peer with the other point.
        BigInteger[] pStar = add(mul(B, privateKey), mul(alice ? M : N, passwordScalar));
        myMsg = encode(pStar);
        return myMsg.clone();
    }

    public byte[] processMessage(byte[] theirMsg) throws Exception {
        if (theirMsg.length != 32) throw new AdbException("bad SPAKE2 message");
        BigInteger[] qStar = decode(theirMsg);
        if (qStar == null) throw new AdbException("SPAKE2 point not on the curve");
        BigInteger[] mask = mul(alice ? N : M, passwordScalar);
        // Adding (−x, y), the negation of the mask, removes the peer's password term, which leaves
        // its random point when the passwords agree.
        BigInteger[] q = add(qStar, new BigInteger[]{P.subtract(mask[0]).mod(P), mask[1]});
        byte[] shared = encode(mul(q, privateKey));
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        byte[] aliceName = alice ? myName : theirName, bobName = alice ? theirName : myName;
        byte[] aliceMsg = alice ? myMsg : theirMsg, bobMsg = alice ? theirMsg : myMsg;
        // The parts go in a fixed order: Alice name, Bob name, Alice message, Bob message, shared
        // point, password hash. Each follows its length as 8 little-endian bytes, so both roles
        // hash the same input.
        for (byte[] part : new byte[][]{aliceName, bobName, aliceMsg, bobMsg, shared, passwordHash}) {
            sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.length).array());
            sha.update(part);
        }
        return sha.digest();
    }

    static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        // Edwards addition with a = −1: x = (x1y2 + y1x2)/(1 + t) and y = (y1y2 + x1x2)/(1 − t),
        // with t = d·x1x2y1y2; mul doubles with it too.
        BigInteger x1y2 = a[0].multiply(b[1]), y1x2 = a[1].multiply(b[0]);
        BigInteger y1y2 = a[1].multiply(b[1]), x1x2 = a[0].multiply(b[0]);
        BigInteger t = D.multiply(x1x2).multiply(y1y2).mod(P);
        BigInteger x = x1y2.add(y1x2).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P);
        BigInteger y = y1y2.add(x1x2).multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).mod(P);
        return new BigInteger[]{x, y};
    }

    static BigInteger[] mul(BigInteger[] pt, BigInteger k) {
        // Double-and-add from the top bit, starting at the identity (0, 1). For k = 5, binary 101,
        // it goes pt, 2pt, 4pt + pt, and k = 0 returns the identity.
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) r = add(r, pt);
        }
        return r;
    }

    static byte[] encode(BigInteger[] pt) {
        byte[] out = new byte[32];
        byte[] y = pt[1].toByteArray();
        // y goes out little-endian; a leading sign byte from toByteArray falls past the 32-byte
        // limit. For y = 1, out[0] = 1 and the rest stays zero.
        for (int i = 0; i < y.length && i < 32; i++) out[i] = y[y.length - 1 - i];
        if (pt[0].testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    /** The point with this encoding, or null when it is not on the curve. */
    static BigInteger[] decode(byte[] s) {
        byte[] c = s.clone();
        boolean sign = (c[31] & 0x80) != 0;
        c[31] &= 0x7f;
        BigInteger y = le(c);
        if (y.compareTo(P) >= 0) return null;
        BigInteger y2 = y.multiply(y).mod(P);
        // x² = (y² − 1)/(d·y² + 1). The candidate x2^((P+3)/8) is either a root or off by a factor
        // of I; when neither squares to x2, there is no point.
        BigInteger x2 = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P);
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO)) x = x.multiply(I).mod(P);
        if (!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO)) return null;
        if (x.testBit(0) != sign) x = P.subtract(x).mod(P);
        return new BigInteger[]{x, y};
    }

    static BigInteger le(byte[] b) {
        byte[] be = new byte[b.length + 1];
        // The bytes are reversed into big-endian behind a zero byte, so the value is never
        // negative: [0x01, 0x02] gives 0x0201 = 513.
        for (int i = 0; i < b.length; i++) be[b.length - i] = b[i];
        return new BigInteger(be);
    }

    private static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
