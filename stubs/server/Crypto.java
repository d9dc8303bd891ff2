/*
 * Replacement for the Gaper app's REST and websocket server, written from the client's calls
 * (net/ApiService, websocket/WsManagerNew and the screens that use them), for tests and the demo
 * start. All state is held in memory.
 *
 * This file: the password schemes of the client, seen from the server side.
 * - MarketUtils.encrypt: AES/CBC/PKCS5Padding of the password with the key and IV strings this
 *   server hands out (v1/app/pwd_encode_info), as UTF-8 bytes, Base64 without line breaks.
 * - Login: pass = md5(md5(sha1(pw)) + nonce), all lowercase hex (utils/MD5).
 * The server keeps md5(sha1(pw)) per user, which is enough to check both forms.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Crypto() {
    }

    static String randomChars(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** A code of the given number of decimal digits (leading zeros allowed). */
    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    static String md5(String s) {
        return digest("MD5", s);
    }

    static String sha1(String s) {
        return digest("SHA-1", s);
    }

    /** What the server stores for a password: md5(sha1(pw)), lowercase hex. */
    static String storedHash(String plainPassword) {
        return md5(sha1(plainPassword));
    }

    /** The login proof the app sends: md5(md5(sha1(pw)) + nonce). */
    static String loginProof(String storedHash, String nonce) {
        return md5(storedHash + nonce);
    }

    /** Constant-time comparison of two strings, for password proofs and secrets. */
    static boolean same(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** The reverse of MarketUtils.encrypt; null when the text does not decrypt. */
    static String decrypt(String base64, String key, String iv) {
        byte[] data = decodeBase64(base64);
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes Base64 as the app sends it (Android Base64 NO_WRAP or DEFAULT). Tolerates line
     * breaks, a "data:...;base64," prefix, the URL-safe alphabet and '+' turned into ' ' by a
     * form decoder. Null when it is not Base64.
     */
    static byte[] decodeBase64(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        int comma = t.indexOf(',');
        if (t.startsWith("data:") && comma > 0) {
            t = t.substring(comma + 1);
        }
        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == ' ') {
                sb.append('+');
            } else if (c == '-') {
                sb.append('+');
            } else if (c == '_') {
                sb.append('/');
            } else if (c != '\n' && c != '\r' && c != '\t') {
                sb.append(c);
            }
        }
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        try {
            return Base64.getDecoder().decode(sb.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String digest(String algorithm, String s) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
