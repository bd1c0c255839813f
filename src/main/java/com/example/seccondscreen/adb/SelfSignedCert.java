/*
 * Builds a self-signed X.509 v3 certificate by assembling DER bytes by hand, signing them with the
 * given private key, and parsing the result through the platform CertificateFactory. generate
 * calls tbs, which nests the version, serial, algorithm, name, validity, the key's own encoding
 * and one extension. Every helper returns a complete tag-length-value array built on der, so
 * helpers can be nested freely. The algorithm identifier appears both inside the signed block and
 * after it, and both copies must match the Signature algorithm.
 */
package com.example.seccondscreen.adb;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * 用给定的 RSA 密钥对生成一张自签 X.509 证书。
 * 证书的 DER 结构手工拼装。算法：RSA + SHA256withRSA。
 */
public final class SelfSignedCert {
    private SelfSignedCert() {}

    /**
     * priv must belong to pub, because the certificate embeds pub but is signed with priv; a
     * malformed assembly makes generateCertificate throw.
     */
    public static X509Certificate generate(RSAPublicKey pub, PrivateKey priv) throws Exception {
        byte[] tbs = tbs(pub);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(priv);
        sig.update(tbs);
        byte[] signatureValue = sig.sign();

        // sha256WithRSAEncryption OID = 1.2.840.113549.1.1.11
        byte[] sigAlgId = seq(oid("1.2.840.113549.1.1.11"), nul());
        // The outer Certificate is a SEQUENCE of the signed block, the algorithm identifier and
        // the signature bits, in that order.
        byte[] der = seq(tbs, sigAlgId, bitString(signatureValue));

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] tbs(RSAPublicKey pub) throws Exception {
        // X.509 counts versions from zero, so INTEGER 2 means v3, which extensions require.
        byte[] version = der(0xa0, integer(BigInteger.valueOf(2)));   // [0] EXPLICIT, v3
        byte[] serial = integer(BigInteger.ONE);
        byte[] sigAlg = seq(oid("1.2.840.113549.1.1.11"), nul());
        // The same name serves as both issuer and subject below, which makes the certificate
        // self-signed.
        byte[] name = name("00");                                     // CN=00
        // UTCTime years below 50 map to 20YY and the others to 19YY, so this range runs from 1970
        // to the end of 2049.
        byte[] validity = seq(utcTime("700101000000Z"), utcTime("491231235959Z"));
        byte[] spki = pub.getEncoded();                               // X.509 SubjectPublicKeyInfo DER

        // basicConstraints: CA:TRUE
        byte[] bcExt = seq(oid("2.5.29.19"),
                octet(seq(der(0x01, new byte[]{(byte) 0xff}))));
        // The extension is a SEQUENCE of the OID and an OCTET STRING wrapping a SEQUENCE with
        // BOOLEAN true; the critical flag is omitted, so it defaults to false.
        byte[] exts = der(0xa3, seq(bcExt));                          // [3] EXPLICIT, extensions

        // The order follows the TBSCertificate layout: version, serial, signature, issuer,
        // validity, subject, key, extensions.
        return seq(version, serial, sigAlg, name, validity, name, spki, exts);
    }

    // ---------- ASN.1 DER 编码原语 ----------

    private static byte[] der(int tag, byte[] contents) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(tag);
        int len = contents.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // n is the minimal number of length bytes; for example, 300 needs 9 bits, so n =
            // (9+7)/8 = 2, and the output is 0x82 0x01 0x2C.
            int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write((len >> (8 * i)) & 0xff);
        }
        out.write(contents, 0, contents.length);
        return out.toByteArray();
    }

    /**
     * The items must already be encoded; they are concatenated and then wrapped under tag 0x30.
     */
    private static byte[] seq(byte[]... items) {
        int total = 0;
        for (byte[] x : items) total += x.length;
        byte[] body = new byte[total];
        int p = 0;
        for (byte[] x : items) { System.arraycopy(x, 0, body, p, x.length); p += x.length; }
        return der(0x30, body);
    }

    /**
     * toByteArray gives minimal two's complement and adds a leading zero when the high bit is set,
     * so positive values stay positive.
     */
    private static byte[] integer(BigInteger v) { return der(0x02, v.toByteArray()); }

    private static byte[] nul() { return new byte[]{0x05, 0x00}; }

    private static byte[] octet(byte[] value) { return der(0x04, value); }

    private static byte[] bitString(byte[] value) {
        byte[] content = new byte[value.length + 1];
        content[0] = 0;  // 无未使用位
        System.arraycopy(value, 0, content, 1, value.length);
        return der(0x03, content);
    }

    private static byte[] set(byte[] contents) { return der(0x31, contents); }

    /**
     * The inputs here are ASCII digits and Z only.
     */
    private static byte[] utcTime(String s) { return der(0x17, s.getBytes()); }

    private static byte[] utf8(String s) { return der(0x0c, s.getBytes()); }

    private static byte[] name(String cn) {
        // RDN: SET { SEQ { OID 2.5.4.3 (commonName), UTF8String cn } }
        byte[] rdn = set(seq(oid("2.5.4.3"), utf8(cn)));
        return seq(rdn);
    }

    private static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The first two arcs share one byte: 1.2 gives 42 (0x2A).
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            long v = Long.parseLong(parts[i]);
            byte[] tmp = new byte[10];
            int idx = 0;
            // Each later arc is split into 7-bit groups, least significant first, and the high bit
            // is set on every group but the last. The loop below reverses them; for example,
            // 113549 is written as 0x86 0xF7 0x0D.
            tmp[idx++] = (byte) (v & 0x7f);
            v >>>= 7;
            while (v != 0) {
                tmp[idx++] = (byte) (0x80 | (v & 0x7f));
                v >>>= 7;
            }
            for (int j = idx - 1; j >= 0; j--) out.write(tmp[j]);
        }
        return der(0x06, out.toByteArray());
    }
}
