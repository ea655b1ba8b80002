/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

/**
 * The servers' side of the app's ACTION_INFO ciphering, mirrored from the app's
 * common/utils/SafeUtil (not calling it): 3DES, DESede/ECB/PKCS5Padding, the same fixed 24-byte
 * ASCII key, UTF-8 plain text, standard Base64 cipher text without line breaks. Used for the
 * app server, MPI and the payment server (AppConfig.ENCR, the always-encrypted ops) and the cert
 * server (AppConfig.CERT_ENCR): SafeUtil has one key for all.
 */
public final class Cipher {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    /** Same key as SafeUtil.DATA_KEY. */
    private static final String DATA_KEY = "QdPluginJlsbRequestKey24";

    private Cipher() {
    }

    /** Plain text → Base64 cipher text (what SafeUtil.encodeDataToCipherText gives). */
    public static String encode(String text) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key());
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Base64 cipher text → plain text (what SafeUtil.DecodeDataToText reads back). Unlike the
     * app, which gives "" for undecipherable text, this throws.
     */
    public static String decode(String cipherText) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key());
        // The MIME decoder skips line breaks, as android.util.Base64.DEFAULT does.
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText.trim()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Whether an ACTION_INFO string is plain JSON text (starting with "{" or "[") rather than
     * cipher text.
     */
    public static boolean isPlainJson(String text) {
        String trimmed = text.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    private static SecretKeySpec key() {
        return new SecretKeySpec(DATA_KEY.getBytes(StandardCharsets.US_ASCII), ALGORITHM);
    }
}
