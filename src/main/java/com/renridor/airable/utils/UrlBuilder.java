/*
 * Builds the request pieces for talking to the service: the authentication URL that fetches an
 * access token, and the Basic Authorization header sent with later calls. All state lives in
 * static fields, so init must run first to set the base URL and the shared secret. Both the URL
 * and the header are signed with an MD5 hex digest that includes that secret. Once a token is
 * fetched, setAccessToken or refreshAccessToken stores it, and getAuthHeaderMap turns it into the
 * header map.
 */
package com.renridor.airable.utils;

import android.util.Base64;

import com.renridor.airable.entity.AccessTokenEntry;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class UrlBuilder {

    public static final String TIDAL_DEEZER_PASSWORD = "&password=";

    public static final String TIDAL_DEEZER_USERNAME = "?username=";

    private static final String IPADDR = "&ip=";

    private static final String VERSION = "&version=1.0";

    private static final String DEVICE = "?device=";

    private static final String NAME = "&name=";

    private static final String LOCALE = "&locale=";

    private static final String SALT = "&salt=";

    private static final String SIGNATURE_PREFIX = "&signature=";

    /**
     * AUTH appends "authentication" to this value directly, so any path separator must already be
     * at its end.
     */
    public static String BASE;

    public static String AUTH;

    private static String SECRET;

    public static String AUTH_DEVICE;

    public static String AUTH_LOCALE;

    public static String AUTH_NAME;

    /**
     * Holds the signature from the most recent getTokenRetrieveUrl call.
     */
    public static String SIGNATURE;
    private static final String TAG = "UrlBuilder";

    public static AccessTokenEntry TOKEN_ENTRY;

    /**
     * This short form fixes the locale to the US locale string and leaves device and name as they
     * were. Both init forms drop any stored token.
     */
    public static void init(String base, String secret) {
        BASE = base;
        SECRET = secret;
        AUTH = BASE + "authentication";
        AUTH_LOCALE = Locale.US.toString();
        TOKEN_ENTRY = null;
    }

    public static void init(String base, String secret, String device, String name, String locale) {
        BASE = base;
        SECRET = secret;
        AUTH = BASE + "authentication";
        AUTH_DEVICE = device;
        AUTH_NAME = name;
        AUTH_LOCALE = locale;
        TOKEN_ENTRY = null;
    }


    public static String getTokenRetrieveUrl() {
        return getTokenRetrieveUrl(AUTH_DEVICE, AUTH_NAME, AUTH_LOCALE);
    }

    /**
     * The result has the form AUTH?device=D&name=N&version=1.0&locale=L&salt=S&signature=G, with
     * the arguments appended as given. A fresh salt is drawn on every call, so two calls give
     * different URLs.
     */
    public static String getTokenRetrieveUrl(String device, String name, String locale) {

        StringBuilder url = new StringBuilder(AUTH);
        String salt = getRandomString(10);
        // The signature covers device, locale, salt and secret in that order; name and version are
        // not part of it.
        SIGNATURE = getMD5(device + locale + salt + SECRET);
        url
                .append(DEVICE).append(device)
                .append(NAME).append(name)
                .append(VERSION)
                .append(LOCALE).append(locale)
                .append(SALT).append(salt)
                .append(SIGNATURE_PREFIX).append(SIGNATURE);

        return url.toString();
    }

    /**
     * Each character is drawn uniformly by SecureRandom from 62 letters and digits, so a length of
     * 10 gives one of 62^10 possible strings.
     */
    private static String getRandomString(int length) {
        String base = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        int range = base.length();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(range);
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Builds "Basic " followed by the Base64 of "user:digest", where the digest is the MD5 of
     * user, secret and time stamp joined. NO_WRAP keeps line breaks out of the encoded value, so
     * it stays a single header line.
     */
    public static String getAuthHeader(String userName, String timeStamp) {
        String header = userName + ":" + getMD5(userName + SECRET + timeStamp);
        header = Base64.encodeToString(header.getBytes(), Base64.NO_WRAP);
        header = "Basic " + header;
        return header;
    }

    public static void setAccessToken(AccessTokenEntry tokenEntry) {
        UrlBuilder.TOKEN_ENTRY = tokenEntry;
    }

    public static Map<String, String> getAuthHeaderMap() {
        // Without a stored token an empty map is returned, so requests go out with no
        // Authorization header.
        if (UrlBuilder.TOKEN_ENTRY == null) {
             return new HashMap<>();
        } else {
            return getAuthHeaderMap(UrlBuilder.TOKEN_ENTRY);
        }
    }

    public static Map<String, String> getAuthHeaderMap(AccessTokenEntry token) {
        // The token string is passed in as the user name.
        return getAuthHeaderMap(token.getToken(), token.getTimeStamp());
    }

    public static Map<String, String> getAuthHeaderMap(String userName, String timeStamp) {
        String auth = getAuthHeader(userName, timeStamp);
        // A one-entry map built as an anonymous HashMap subclass; auth must be effectively final
        // to be used in its initializer.
        return new HashMap<String, String>() {
            {
                put("Authorization", auth);
            }
        };

    }

    public static String getAuthHeader(String userName, String signature, String timeStamp) {
        return getAuthHeader(userName, timeStamp);
    }
    
    /**
     * The first token is stored as it is. Later ones are handed to the stored entry's
     * refreshToken, so that stored object stays the one in use.
     */
    public static void refreshAccessToken(AccessTokenEntry token) {
        if (UrlBuilder.TOKEN_ENTRY == null) {
            UrlBuilder.TOKEN_ENTRY = token;
        } else {
            UrlBuilder.TOKEN_ENTRY.refreshToken(token);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns 32 lowercase hex digits. If MD5 or UTF-8 is
     * unavailable, the stack trace is printed and an empty string is returned.
     */
    private static String getMD5(String str) {
        String md5 = "";
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            byte[] defaultBytes = str.getBytes("UTF8");
            algorithm.update(defaultBytes);
            byte messageDigest[] = algorithm.digest();
            md5 = getString(messageDigest);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return md5;
    }

    private static String getString(byte[] array) {
        StringBuilder md5 = new StringBuilder();

        for (int i = 0, length = array.length; i < length; i++) {
            int byteValue = array[i];
            // Java bytes are signed, so -1 becomes 255 and gives "ff". Values below 16 get a
            // leading zero, so 10 gives "0a", which keeps two digits per byte.
            if (byteValue < 0)
                byteValue += 256;
            if (byteValue < 16)
                md5.append("0");
            md5.append(Integer.toHexString(byteValue));

        }

        return md5.toString();
    }


}
