/*
 * Turns a password into a credential string: md5 hashes the password joined to a fixed salt into
 * lowercase hex, and generatePassword joins that digest to a shared key with a colon and
 * Base64-encodes the result.
 */
package com.pribezo.hazinasacco.authentication;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckEncryption {

    public static String generatePassword(String strPassword, String strSharedKey) {
        String strPdt = null;
        // The digest is 32 hex characters, so the encoded text is those 32 characters, a colon,
        // then the shared key.
        String password=CheckEncryption.md5(strPassword + ":" +
                "YOUR_PASSWORD_SALT");
        String str=password + ":" + strSharedKey;
        try {
            strPdt = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strPdt;
    }
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // Without a charset, getBytes uses the platform default, unlike the UTF-8 that
            // generatePassword uses before encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;

    }
}
