/*
 * Builds HMAC-SHA1 signed "MAC id=…,ts=…,nonce=…,mac=…" token strings for REST calls and lowercase
 * hex MD5 digests. createToken draws a 9-character nonce from random(), signs a newline-joined
 * string of seconds, nonce, method, uri, domain and port with the secret, and returns the token.
 * md5 hands its digest to encodeHex. The one shared state is a SecureRandom used for nonces.
 */
package com.xd.sdk.common.net.rest;

import android.text.TextUtils;
import android.util.Base64;

import com.xd.sdk.common.utils.XDLogger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignHelper {

    /**
     * Lowercase hex digits, indexed by nibble value 0–15 in encodeHex.
     */
    private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * A single SecureRandom that every createToken call uses to draw its nonce.
     */
    private static final Random random = new SecureRandom();

    /**
     * Returns null if anything inside the try throws, so callers must handle null. timestamp is in
     * milliseconds: 5000 gives ts 5. The same ts and nonce appear both in the signed text and in
     * the returned token.
     */
    public static String createToken(String method, String uri, String domain, int port, String id, String secret, long timestamp) {
        final long ts = timestamp / 1000L;
        final String nonce = random(9, 0, 0, true, true, null, random);
        // Every field, the last included, ends in \n, so ts 5, nonce n, GET /a, host h and port
        // 443 sign "5\nn\nGET\n/a\nh\n443\n". Locale.ENGLISH keeps %d in ASCII digits, and
        // changing the order or the separators changes every MAC.
        final String str = String.format(Locale.ENGLISH, "%d\n%s\n%s\n%s\n%s\n%d\n",
                ts, nonce, method, uri, domain, port);
        try {
            // The key bytes use the platform default charset, while the signed text uses UTF-8.
            final SecretKeySpec skey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(skey);
            byte[] bytes = mac.doFinal(str.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 MAC on one line inside the quoted mac field.
            final String encodeString = new String(Base64.encode(bytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
            return "MAC id=\"" + id + "\",ts=\"" + ts + "\",nonce=\"" + nonce + "\",mac=\"" + encodeString + "\"";
        } catch (Exception e) {
            XDLogger.e("sign create error: " + e);
            return null;
        }
    }

    /**
     * Returns count chars drawn from [start, end), or from chars[start..end) when chars is given.
     * When the letters and/or numbers flags are set, only letters and/or digits are kept; with
     * both flags false, any char passes. nextInt(gap) throws if end <= start.
     */
    public static String random(int count, int start, int end, boolean letters, boolean numbers, char[] chars, Random random) {
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
        } else {
            // With start and end both 0, the range defaults to 32..122 when letters or digits are
            // wanted, so the createToken nonce is ASCII letters and digits. Otherwise it is the
            // full int range, which the cast truncates to a char.
            if (start == 0 && end == 0) {
                if (letters || numbers) {
                    end = 123;
                    start = 32;
                } else {
                    end = Integer.MAX_VALUE;
                    start = 0;
                }
            }

            final char[] buffer = new char[count];
            final int gap = end - start;

            // buffer is filled from the end towards the start
            while (count > 0) {
                char ch;
                if (chars == null) {
                    ch = (char) (random.nextInt(gap) + start);
                } else {
                    ch = chars[random.nextInt(gap) + start];
                }

                // A rejected char does not use up a slot; the loop simply draws again.
                if (!(letters && Character.isLetter(ch) || numbers && Character.isDigit(ch) || !letters && !numbers)) {
                    continue;
                }
                // Surrogates are written as valid pairs, high before low. A drawn low surrogate
                // goes to slot count-1, and a random high surrogate from D800–D87F goes to
                // count-2, using two slots.
                if (ch >= '\udc00' && ch <= '\udfff') {
                    // low surrogate, insert high surrogate after putting it in
                    if (count == 1) {
                        // With one slot left there is no room for a pair, so another char is
                        // drawn.
                        continue;
                    }
                    buffer[count - 1] = ch;
                    count -= 2;
                    buffer[count] = (char) (random.nextInt(128) + '\ud800');
                } else if (ch >= '\ud800' && ch <= '\udb7f') {
                    // high surrogate, insert low surrogate before putting it in
                    if (count == 1) {
                        continue;
                    }
                    // A drawn high surrogate gets a random low surrogate from DC00–DC7F placed
                    // after it.
                    buffer[count - 1] = (char) (random.nextInt(128) + '\udc00');
                    count -= 2;
                    buffer[count] = ch;
                } else if (ch >= '\udb80' && ch <= '\udbff') {
                    // private high surrogate, pick again
                    continue;
                } else {
                    // An ordinary char fills a single slot.
                    --count;
                    buffer[count] = ch;
                }
            }
            return new String(buffer);
        }
    }

    public static String md5(String text) {
        // Both null and empty text give "" rather than the digest of empty input.
        if (TextUtils.isEmpty(text)) return "";

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            // The result is 32 lowercase hex chars.
            return new String(encodeHex(bytes));
        } catch (NoSuchAlgorithmException e) {
            XDLogger.e("sign md5 error: " + e);
            return "";
        }
    }

    /**
     * Always writes 32 chars, which matches the 16 bytes of an MD5 digest. For byte 0xA7, (0xF0 &
     * 0xA7)>>>4 = 10 gives 'a' and 0x0F & 0xA7 = 7 gives '7', so the output is "a7". Masking
     * before the shift keeps sign-extended negative bytes in the range 0–15.
     */
    private static char[] encodeHex(byte[] byteData) {
        char[] out = new char[32];
        for (int i = 0, j = 0; i < out.length; i++) {
            // i advances here and again in the for header, while j advances once, so each byte
            // yields two chars.
            out[i++] = HEX_CHARS[(0xF0 & byteData[j]) >>> 4];
            out[i] = HEX_CHARS[0x0F & byteData[j++]];
        }
        return out;
    }
}
