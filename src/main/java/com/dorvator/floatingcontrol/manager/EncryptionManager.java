/*
 * Converts text to and from AES ciphertext for stored files, and offers a separate Base64-only
 * pair of string helpers. Every cipher method builds its key through deriveKey from the static
 * encryptionKey. initialize loads that key from a string resource and must run first; otherwise
 * deriveKey throws on the null password and the caller returns null. Files are written as raw
 * cipher bytes. readDecryptedContentFromFile accepts either that layout or the base-36 text form
 * made by getEncodedString. Cipher failures are logged and reported as null or false rather than
 * thrown.
 */
package com.dorvator.floatingcontrol.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.utils.KeyDeriver;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionManager {
    private static EncryptionManager _instance;

    /**
     * Password text for deriveKey. It stays null until initialize runs, and initialize never
     * replaces a value once one is set.
     */
    private static String encryptionKey;

    public static EncryptionManager getInstance() {
        if(_instance == null) {
            _instance = new EncryptionManager();
        }
        return _instance;
    }

    public static void initialize(Context context) {
        if (encryptionKey == null) {
            encryptionKey = context.getString(R.string.encrypt_key);
        }
    }

    /**
     * Despite the name, this only Base64-encodes the UTF-8 bytes and uses no cipher.
     * Base64.DEFAULT also inserts line breaks into long output. decryptString is its inverse.
     */
    public final String encryptString(String value) {
        try {
            byte[] bytes = value.getBytes("UTF-8");
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return null;
    }

    /**
     * Malformed Base64 makes decode throw IllegalArgumentException, which is logged and yields
     * null.
     */
    public final String decryptString(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return null;
    }

    public final String readDecryptedContentFromFile(String filePath)
    {
        // Read
        byte[] contentBytes;
        // First attempt: read the whole file as raw cipher bytes, the layout
        // writeEncryptedContentToFile produces. A decryption failure makes getDecodedBytes return
        // null instead of throwing, which also leads to the fallback below.
        try {
            RandomAccessFile raf = new RandomAccessFile(filePath, "r");
            byte[] rawBytes = new byte[(int) raf.length()];
            raf.read(rawBytes);
            raf.close();
            contentBytes = getDecodedBytes(rawBytes);
        } catch (Exception e) {
            LogUtils.error(e);
            contentBytes = null;
        }

        // Reached when reading failed or the bytes did not decrypt. The file is then read as text
        // and passed to getDecodedString, and its base-36 parse errors are caught here.
        if (contentBytes == null) {
            // Fall back to the base-36 text format
            try {
                File file = new File(filePath);
                InputStream inputStream = new FileInputStream(file);
                String json = readStream(inputStream);
                inputStream.close();
                return getDecodedString(json);
            } catch (Exception e) {
                LogUtils.error(e);
                return null;
            }
        }
        // Uses the platform default charset, the same one getEncodedBytes encodes with.
        return new String(contentBytes);
    }

    private static String readStream(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Joins lines with a newline and drops the final line terminator. Because the check
            // looks at the builder, leading empty lines add nothing: the lines "", "", "abc" give
            // "abc".
            if(!TextUtils.isEmpty(builder.toString())) {
                builder.append("\n");
            }
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    public final byte[] getDecodedBytes(byte[] encoded)
    {
        try
        {
            SecretKeySpec skeySpec = deriveKey(encryptionKey);
            // Key and transformation must match getEncodedBytes. With the bare "AES" name the
            // provider chooses its default mode and padding, and no IV is passed. A wrong key or
            // corrupt input fails in doFinal and yields null.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            return cipher.doFinal(encoded);
        }
        catch (Exception e)
        {
            LogUtils.error(e);
            return null;
        }
    }

    public final byte[] getEncodedBytes(String text)
    {
        try
        {
            SecretKeySpec skeySpec = deriveKey(encryptionKey);

            // The plain text is turned into bytes with the platform default charset; readers
            // decode with the same default.
            byte[] clear = text.getBytes();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(clear);
            return encrypted;
        }
        catch (Exception e)
        {
            LogUtils.error(e);
            return null;
        }
    }

    public final String getEncodedString(String text)
    {
        byte[] encoded = getEncodedBytes(text);
        String ret = null;
        if (encoded != null) {
            // A leading byte of 1 keeps the BigInteger positive and stops leading zero cipher
            // bytes from being lost. Example: cipher bytes 00 FF become 01 00 FF, which is the
            // value 65791, written in base 36 as "1erj".
            byte[] addVersionBytes = new byte[encoded.length + 1];
            addVersionBytes[0] = 1;
            System.arraycopy(encoded, 0, addVersionBytes, 1, encoded.length);
            ret = new BigInteger(addVersionBytes).toString(36);
        }
        return ret;
    }

    public final String getDecodedString(String encoded)
    {
        String value = null;
        // toByteArray returns exactly the prefixed array because its first byte, 1, is positive
        // and nonzero, so dropping that byte restores the cipher bytes. A string that is not valid
        // base 36 throws NumberFormatException, and this method does not catch it.
        byte[] addVersionBytes = new BigInteger(encoded, 36).toByteArray();
        byte[] decoded = getDecodedBytes(Arrays.copyOfRange(addVersionBytes, 1, addVersionBytes.length));
        if (decoded != null) {
            value = new String(decoded);
        }
        return value;
    }

    public final boolean writeEncryptedContentToFile(final String path, final String content)
    {
        File file = new File(path);
        BufferedOutputStream os = null;

        try
        {
            // Opening the stream truncates any existing file before encryption runs. If
            // getEncodedBytes returns null, the write throws and the method returns false with the
            // file already emptied.
            os = new BufferedOutputStream(new FileOutputStream(new File(file.getAbsolutePath())));
            byte[] encryptBytes = getEncodedBytes(content);

            os.write(encryptBytes);
            os.flush();
        }
        catch (Exception e)
        {
            LogUtils.error(e);
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ee) {
                    LogUtils.error(ee);
                }
            }
            return false;
        }
        try {
            os.close();
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return true;
    }

    private static SecretKeySpec deriveKey(final String password)
            throws Exception {
        // Asks KeyDeriver for 16 bytes from the UTF-8 password bytes, and SecretKeySpec uses them
        // as an AES-128 key. A null password throws here.
        byte[] keyMaterial = KeyDeriver.deriveInsecureKey(password.getBytes("UTF-8"), 16);
        SecretKeySpec skeySpec = new SecretKeySpec(keyMaterial, "AES");
        return skeySpec;
    }
}
