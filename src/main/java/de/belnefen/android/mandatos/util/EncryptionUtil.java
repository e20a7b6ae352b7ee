package de.belnefen.android.mandatos.util;

import android.util.Base64;

import de.belnefen.android.mandatos.profile.ProfileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for crypting purpose.
 * <p/>
 */
public final class EncryptionUtil {
    
    /**
     * Names passed to MessageDigest, except DIGEST_PBKDF2, which getSaltedHash handles itself.
     */
    public static final String DIGEST_SHA1 = "SHA-1";
    public static final String DIGEST_MD5  = "MD5";
    public static final String DIGEST_PBKDF2 = "PBKDF2";
    
    /**
     * Neither iteration count is stored with its result. Changing one makes existing encrypted
     * keys or stored hashes unreadable or unverifiable.
     */
    private static final int ITERATION_FOR_PW_ENCRYPTION = 2048;
    private static final int ITERATION_FOR_PW_HASH       = 10000;
    private static final int DEFAULT_SALT_LENGTH         = 16;
    /**
     * Hashes are encoded without padding. hashPassword appends the padding again only for unsalted
     * SHA-1 and MD5.
     */
    private static final int BASE64_FLAGS                = Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String DEFAULT_SECURE_RANDOM    = "SHA1PRNG";
    private static final String DEFAULT_DIGEST           = DIGEST_PBKDF2;
    private static final String PREFIX_MD5 = "{MD5}";
    private static final String PREFIX_SSHA = "{SSHA}";
    private static final String PREFIX_SHA = "{SHA}";
    private static final String PREFIX_PBKDF2 = "{PBKDF2}";
    private static final String PASSWORD_ENCODING = "UTF-8";

    /**
     * Group 1 is the braced prefix of uppercase letters, digits and hyphens, such as "{SSHA}" or
     * "{SHA-256}". Group 2 is the Base64 of hash followed by salt.
     */
    private static final String HASH_SPLIT_REGEX = "^(\\{[A-Z0-9\\-]+\\})(.*)";

    private static final String DEFAULT_CIPHER = "AES";
    private static final String DEFAULT_KEY_GENERATOR = "AES";
    private static final int DEFAULT_SECRET_KEY_SIZE = 256;

    private static final String AES_CIPHER = "AES";
    private static final String AES_KEY_GENERATOR = "AES";
    /**
     * Starts the data that encrypt writes, followed by the random IV of its AES/CBC encryption.
     * Data without it was written in the former "AES" (ECB) form and is still read as such.
     */
    private static final byte[] CBC_PREFIX = { 'M', 'A', 'N', 'D', 'C', 'B', 'C', '1' };
    /**
     * 8 prefix bytes + 16 IV bytes = 24 bytes before the ciphertext.
     */
    private static final int CBC_HEADER_LENGTH = CBC_PREFIX.length + EncryptedAESKey.IV_LENGTH;

    private EncryptionUtil() {
    }

    /**
     * Generates a randome AES key
     *
     * @return
     */
    public static AESKey generateAESKey() {
        return generateAESKey(DEFAULT_SECRET_KEY_SIZE);
    }

    /**
     * Generates a randome AES key
     *
     * @param secretKeySize
     * @return
     */
    public static AESKey generateAESKey(int secretKeySize) {
        return new AESKey(generateKey(secretKeySize, DEFAULT_KEY_GENERATOR, DEFAULT_SECURE_RANDOM));
    }

    /**
     * Saves the InputStream into encrypted file
     * Html filenames are generated from htmlId;
     *
     *
     * @param htmlStream
     * @param htmlId
     *            Wird der Dateiname
     * @return
     */
    public static boolean saveEncryptHtmlFile(InputStream htmlStream, int htmlId, ProfileManager profileManager) {
        // Writes the encrypted copy as "<id>.htm". After a successful save it deletes the
        // decrypted "<id>.html", so getDecryptHtmlFile does not return the old content. Any
        // exception is printed and gives false.
        String htmlFileName = htmlId + ".htm";
        File file = new File(profileManager.getProfileHome(), htmlFileName);
        boolean returnVal = false;
        try {
            BufferedInputStream bis = new BufferedInputStream(htmlStream);
            profileManager.saveEncrypted(bis, htmlFileName);
            bis.close();
            returnVal = true;
            /*
            * alte html Version löschen
            */
            if (file.exists()) {
                File fileDelete = new File(ProfileManager.getInstance().getProfileHome(), htmlFileName + "l");
                if (fileDelete.exists()) {
                    fileDelete.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnVal = false;
        }
        return returnVal;
    }

    /**
     * Returns the decrypted FileName
     *
     *
     * @param htmlId
     *            Wird der Dateiname
     * @return
     */
    public static String getDecryptHtmlFile(int htmlId, ProfileManager profileManager) {

        // erzeuge Filename
        String htmlFileName = htmlId + ".html";

        // Existiert schon die entschlüsselte Datei
        File file = new File(profileManager.getProfileHome(), htmlFileName);

        if (!file.exists()) {
            htmlFileName = "";
            try {
                file = new File(profileManager.getProfileHome(), htmlId + ".htm");
                if (file.exists()) {
                    InputStream in = profileManager.readDecrypted(htmlId + ".htm");
                    htmlFileName = "htmlfile.htm";
                    file = new File(profileManager.getProfileHome(), htmlFileName);
                    OutputStream out = new FileOutputStream(file);
                    byte[] data = new byte[4096];
                    int nRead;
                    while ((nRead = in.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, nRead);
                    }
                    out.flush();
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return htmlFileName;
    }


    // *********************************************************************
    // / General Encryption Stuff
    // *********************************************************************

    /**
     * Generates a random key
     *
     * @param secretSize
     *            the key size in bits
     * @return the generated key
     */
    private static byte[] generateKey(final int secretSize, final String keyGenerator, final String secureRandom) {
        // The unchecked exception lets callers skip handling a missing algorithm.
        try {
            KeyGenerator kgen = KeyGenerator.getInstance(keyGenerator);
            SecureRandom sr = SecureRandom.getInstance(secureRandom);
            kgen.init(secretSize, sr);
            SecretKey sk = kgen.generateKey();
            return sk.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionFailedException("Generating secret failed", e);
        }
    }
    
    // *********************************************************************
    // / Salted Hashing Stuff
    // *********************************************************************

    /**
     * Hashes a password with a generated salt. Digest algorithm is
     * {@link #DEFAULT_DIGEST DEFAULT_DIGEST}.
     *
     * @param password
     *            the password to hash
     * @return the hashed password
     * @throws NoSuchAlgorithmException
     */
    public static byte[] getSaltedHash(String password) throws NoSuchAlgorithmException {
        return getSaltedHash(password, generateSalt(), DEFAULT_DIGEST);
    }
    
    /**
     * Hashes a password with a provided salt. Digest algorithm is
     * {@link #DEFAULT_DIGEST DEFAULT_DIGEST}.
     *
     * @param password
     *            the password to hash
     * @param salt
     *            the salt to use
     * @return the hashed password
     */
    public static byte[] getSaltedHash(String password, byte[] salt) {
        return getSaltedHash(password, salt, DEFAULT_DIGEST);
    }

    /**
     * Hashes a password with a provided salt using the given digest algorithm, or with
     * PBKDF2WithHmacSHA1 ({@link #ITERATION_FOR_PW_HASH} iterations, 20 bytes) for
     * {@link #DIGEST_PBKDF2}.
     *
     * @param password
     *            the password to hash
     * @param salt
     *            the salt to use
     * @param digest
     *            the digest algorithm
     * @return the hashed password
     */
    public static byte[] getSaltedHash(String password, byte[] salt, String digest) {
        // PBKDF2 gives 160 bits, or 20 bytes, the same length as SHA-1. validatePassword splits
        // stored values at that length. Other digests hash the UTF-8 password followed by the
        // salt, in that order. Any failure, including an unknown digest name, becomes
        // EncryptionFailedException.
        try {
            if (DIGEST_PBKDF2.equals(digest)) {
                KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_FOR_PW_HASH, 160);
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            }
            MessageDigest md = MessageDigest.getInstance(digest);
            md.update(password.getBytes(PASSWORD_ENCODING));
            md.update(salt);
            return md.digest();
        } catch (Exception e) {
            throw new EncryptionFailedException("Hashing password failed.", e);
        }
    }
    
    /**
     * Uses {@link #DEFAULT_DIGEST} algorithm
     *
     * @param password
     * @return hashed password as string
     */
    public static String hashPassword(String password) {
        return hashPassword(password, generateSalt(), DEFAULT_DIGEST);
    }
    
    /**
     * Uses {@link #DEFAULT_DIGEST} algorithm
     *
     * @param password
     * @param salt
     * @return hashed password as string
     */
    public static String hashPassword(String password, String salt) {
        
        return hashPassword(password, salt, DEFAULT_DIGEST);
    }

    public static String hashPassword(String password, String salt, String digest) {
        try {
            return hashPassword(password, salt.getBytes(PASSWORD_ENCODING), digest);
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionFailedException("Error conerting string salt to byte[]", e);
        }
    }

    /**
     * The result is "{PREFIX}" + Base64(hash || salt). For the default PBKDF2 with a 16-byte salt,
     * 36 bytes become 48 characters after "{PBKDF2}", giving 56 in all.
     */
    public static String hashPassword(String password, byte[] salt, String digest) {
        try {
            byte[] hash = getSaltedHash(password, salt, digest);
            
            String prefix, postfix;
            
            if (DIGEST_SHA1.equals(digest)) {
                // Unsalted SHA-1 is 20 bytes, which is 27 unpadded characters plus "=". Unsalted
                // MD5 is 16 bytes, which is 22 characters plus "==".
                prefix = salt.length > 0 ? PREFIX_SSHA : PREFIX_SHA;
                postfix = salt.length > 0 ? "" : "=";
            } else if (DIGEST_MD5.equals(digest)) {
                prefix = PREFIX_MD5;
                postfix = salt.length > 0 ? "" : "==";
            } else {
                // validatePassword can read the prefix back only if the digest name uses uppercase
                // letters, digits and hyphens. Otherwise the stored value is compared as plain
                // text.
                prefix = "{" + digest + "}";
                postfix = "";
            }
            
            StringBuilder sb = new StringBuilder(prefix);
            sb.append(Base64.encodeToString(concatByteArrays(hash, salt), BASE64_FLAGS));
            sb.append(postfix);
            
            return sb.toString();
        } catch (Exception e) {
            throw new EncryptionFailedException("Failed to compute hash", e);
        }
    }
    
    /**
     * Two lowercase hex digits per byte, using the unsigned value, so {0x0f, -1} gives "0fff".
     */
    public static String bytes2hex(byte[] bytedata) {
        
        StringBuilder sb = new StringBuilder();
        for (byte b : bytedata) {
            sb.append(String.format("%02x", b));
        }
        
        return sb.toString();
    }
    
    /**
     * The inverse of bytes2hex: "0fff" gives {15, -1}, since 255 narrows to -1. A trailing odd
     * character is ignored, and non-hex text throws NumberFormatException.
     */
    public static byte[] hex2bytes(String hexData) {
        byte[] data = new byte[hexData.length()/2];
        
        for (int i = 0; i < data.length; i++) {
            data[i] = Integer.valueOf(hexData.substring(i*2, i*2+2), 16).byteValue();
        }
        
        return data;
    }

    /**
     * Generates a random salt
     *
     * @return a random salt
     */
    private static byte[] generateSalt() {
        return generateSalt(DEFAULT_SALT_LENGTH);
    }

    /**
     * Generates a random salt
     *
     * @return a random salt
     */
    private static byte[] generateSalt(int saltlength) {
        try {
            SecureRandom sr = SecureRandom.getInstance(DEFAULT_SECURE_RANDOM);
            byte[] salt = new byte[saltlength];
            sr.nextBytes(salt);
            return salt;
        } catch (Exception e) {
            throw new EncryptionFailedException("Could not generate salt", e);
        }
    }
    
    /**
     * Validates a password. 
     *
     * @param password
     *            the password to validate
     * @param hash
     *            the hash to validate against
     * @return true, if hash computed based on password matches the given hash,
     *         false otherwise.
     */
    public static boolean validatePassword(String password, String hash) {
        
        boolean valid = false;
        
        if (!(password == null || "".equals(password))) {
            if (hash == null || "".equals(hash)) {
                throw new IllegalArgumentException("Hash to validate against must not be null!");
            }
            
            Pattern regex = Pattern.compile(HASH_SPLIT_REGEX);
            Matcher matcher = regex.matcher(hash);
            if (matcher.find()) {
                String digestPrefix = matcher.group(1);
                byte[] extractedHash = Base64.decode(matcher.group(2), BASE64_FLAGS);
                
                byte[] calculatedHash;
                if (PREFIX_MD5.equals(digestPrefix)) {
                    // An MD5 digest is 16 bytes, and whatever follows is the salt.
                    byte[] salt = Arrays.copyOfRange(extractedHash, 16, extractedHash.length);
                    extractedHash = Arrays.copyOfRange(extractedHash, 0, 16);
                    calculatedHash = getSaltedHash(password, salt, DIGEST_MD5);
                } else if (PREFIX_SHA.equals(digestPrefix)) {
                    // "{SHA}" has no salt, so the whole decoded value is the hash.
                    calculatedHash = getSaltedHash(password, new byte[0], DIGEST_SHA1);
                } else if (PREFIX_SSHA.equals(digestPrefix)) {
                    // Both SHA-1 and the 160-bit PBKDF2 output are 20 bytes long. The remaining
                    // bytes are the salt.
                    byte[] salt = Arrays.copyOfRange(extractedHash, 20, extractedHash.length);
                    extractedHash = Arrays.copyOfRange(extractedHash, 0, 20);
                    calculatedHash = getSaltedHash(password, salt, DIGEST_SHA1);
                } else if (PREFIX_PBKDF2.equals(digestPrefix)) {
                    byte[] salt = Arrays.copyOfRange(extractedHash, 20, extractedHash.length);
                    extractedHash = Arrays.copyOfRange(extractedHash, 0, 20);
                    calculatedHash = getSaltedHash(password, salt, DIGEST_PBKDF2);
                } else {
                    // For other prefixes the digest length is found by hashing once with an empty
                    // salt. For example, "{SHA-256}" gives 32 bytes of hash, and the rest is salt.
                    String digest = digestPrefix.trim().replace("{", "").replace("}", "");
                    int length = getSaltedHash(password, new byte[0], digest).length;
                    byte[] salt = Arrays.copyOfRange(extractedHash, length, extractedHash.length);
                    extractedHash = Arrays.copyOfRange(extractedHash, 0, length);
                    calculatedHash = getSaltedHash(password, salt, digest);
                }
                
                valid = Arrays.equals(extractedHash, calculatedHash);
            } else {
                // hash is not hashed...
                valid = hash.equals(password);
            }
        }
        
        return valid;
    }

    // *********************************************************************
    // / Two Way Encryption Stuff
    // *********************************************************************

    /**
     * Initialize the cipher for encryption using {@link #DEFAULT_CIPHER DEFAULT_CIPHER}
     * and Operation Mode {@link Cipher#ENCRYPT_MODE}.
     *
     * @param key
     * @return
     */
    public static Cipher initEncryptionCipher(byte[] key) {
        return initCipher(key, DEFAULT_CIPHER, Cipher.ENCRYPT_MODE);
    }

    /**
     * Initialize the cipher for encryption using the {cipherMethod} parameter
     * and Operation Mode {@link Cipher#ENCRYPT_MODE}.
     *
     * @param key
     * @return
     */
    public static Cipher initEncryptionCipher(byte[] key, String cipherMethod) {
        return initCipher(key, cipherMethod, Cipher.ENCRYPT_MODE);
    }

    /**
     * Initialize the cipher for decryption using {@link #DEFAULT_CIPHER DEFAULT_CIPHER}
     * and Operation Mode {@link Cipher#DECRYPT_MODE}.
     *
     * @param key
     * @return
     */
    public static Cipher initDecryptionCipher(byte[] key) {
        return initCipher(key, DEFAULT_CIPHER, Cipher.DECRYPT_MODE);
    }

    /**
     * Initialize the cipher for decryption using the {cipherMethod} parameter
     * and Operation Mode {@link Cipher#DECRYPT_MODE}.
     *
     * @param key
     * @return
     */
    public static Cipher initDecryptionCipher(byte[] key, String cipherMethod) {
        return initCipher(key, cipherMethod, Cipher.DECRYPT_MODE);
    }

    /**
     * Initialize the cipher using the given method for both cipher and key spec
     * and the given Operation Mode.
     *
     * @param key
     * @return
     */
    public static Cipher initCipher(byte[] key, String cipherAndKeySpecMethod, int opmode) {
        return initCipher(key, cipherAndKeySpecMethod, cipherAndKeySpecMethod, opmode);
    }

    /**
     * The key must have a valid length for the algorithm; for AES that is 16, 24 or 32 bytes.
     * Otherwise EncryptionFailedException is thrown.
     */
    public static Cipher initCipher(byte[] key, String cipherMethod, String keySpecMethod, int opmode) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, keySpecMethod);
            Cipher cipher = Cipher.getInstance(cipherMethod);

            cipher.init(opmode, skeySpec);
            return cipher;
        } catch (Exception e) {
            throw new EncryptionFailedException("Error initializing the cipher", e);
        }
    }
    
    /**
     * Encrypt the given AESKey with the password.
     *
     * @param aesKey
     *            the Key to encrypt
     * @param password
     *            the password to use
     * 
     * @return the encrypted key
     */
    public static EncryptedAESKey encryptAESKey(final AESKey aesKey, final String password) {
        // Each call draws a new 8-byte salt and 16-byte IV, so equal inputs give different
        // results. A 32-byte key plus PKCS5 padding encrypts to 48 bytes, and toByteArray then
        // gives 8 + 16 + 48 = 72 bytes.
        try {
            // first generate the salt
            byte[] salt = generateSalt(EncryptedAESKey.SALT_LENGTH);
            
            // now get the key spec based on the password
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_FOR_PW_ENCRYPTION, EncryptedAESKey.KEY_SIZE);
            
            // generate pbe key based on the spec
            SecretKey pbeKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
            // create key spec (AES) based on the pbe key
            SecretKey key = new SecretKeySpec(pbeKey.getEncoded(), AES_KEY_GENERATOR);
            
            byte[] iv = generateSalt(EncryptedAESKey.IV_LENGTH);
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            
            // we use AES in CBC mode with PKCS5Padding
            Cipher cipher = Cipher.getInstance(AES_CIPHER + "/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
            
            // encrypt the data
            byte[] encryptedKey = cipher.doFinal(aesKey.getKey());
            
            return new EncryptedAESKey(encryptedKey, salt, iv);
        } catch (Exception e) {
            throw new EncryptionFailedException("Encryption by password failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Decrypt the given Key using the password
     *
     * @param encryptedKey
     *            the encrypted AESKey to decrypt
     * @param password
     *            the password to use
     * @return the decrypted AESKey
     */
    public static AESKey decryptAESKey(final EncryptedAESKey encryptedKey, final String password) {
        // Must use the same iteration count and key size as encryptAESKey. A wrong password
        // usually fails the padding check and throws EncryptionFailedException.
        try {
            // first get the key spec based on the password
            KeySpec spec = new PBEKeySpec(password.toCharArray(), encryptedKey.getSalt(), ITERATION_FOR_PW_ENCRYPTION, EncryptedAESKey.KEY_SIZE);
            
            // generate pbe key based on the spec
            SecretKey pbeKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec);
            // create key spec (AES) based on the pbe key
            SecretKey key = new SecretKeySpec(pbeKey.getEncoded(), AES_KEY_GENERATOR);
            
            IvParameterSpec ivspec = new IvParameterSpec(encryptedKey.getIv());
            
            // we use AES in CBC mode with PKCS5Padding
            Cipher cipher = Cipher.getInstance(AES_CIPHER + "/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
            
            // decrypt the key
            byte[] decryptedKey = cipher.doFinal(encryptedKey.getEncryptedKey());
            
            return new AESKey(decryptedKey);
        } catch (Exception e) {
            throw new EncryptionFailedException("Encryption by password failed: " + e.getMessage(), e);
        }
    }
    
    /**
     * Encrypt the data using the given key
     *
     * @param data
     * @param aesKey
     * @return
     */
    public static byte[] encrypt(final byte[] data, final AESKey aesKey) {
        
        // The output is prefix, then IV, then ciphertext. For example, 100 bytes of data give 24 +
        // 112 = 136 bytes.
        try {
            byte[] iv = generateSalt(EncryptedAESKey.IV_LENGTH);
            Cipher cipher = getAESCipher(aesKey, Cipher.ENCRYPT_MODE, iv);
            return concatByteArrays(concatByteArrays(CBC_PREFIX, iv), cipher.doFinal(data));
        } catch (Exception e) {
            throw new EncryptionFailedException("Error encrypting data: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypt the data using the given AESKey
     *
     * @param encryptedData
     * @param aesKey
     * @return
     */
    public static byte[] decrypt(final byte[] encryptedData, AESKey aesKey) {
        
        // Data shorter than 24 bytes, or not starting with CBC_PREFIX, is decrypted whole in the
        // no-IV form.
        try {
            byte[] iv = getIv(encryptedData, encryptedData.length);
            int start = iv == null ? 0 : CBC_HEADER_LENGTH;
            Cipher cipher = getAESCipher(aesKey, Cipher.DECRYPT_MODE, iv);
            return cipher.doFinal(encryptedData, start, encryptedData.length - start);
        } catch (Exception e) {
            throw new EncryptionFailedException("Error encrypting data: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the OutputStream so that written data is encrypted using the given AESKey
     *
     * @param out
     *            The OutputStream to write the encrypted data to
     * @param aesKey
     * @return the OutputStream that encrypts the data written to it into out
     */
    public static OutputStream encrypt(OutputStream out, AESKey aesKey) {
        // The header is written to out at once, before any data. Only closing the returned stream
        // writes the final padded block, and closing it also closes out.
        try {
            byte[] iv = generateSalt(EncryptedAESKey.IV_LENGTH);
            Cipher cipher = getAESCipher(aesKey, Cipher.ENCRYPT_MODE, iv);
            out.write(CBC_PREFIX);
            out.write(iv);
            return new CipherOutputStream(out, cipher);
        } catch (Exception e) {
            throw new EncryptionFailedException("Error encrypting data: " + e.getMessage(), e);
        }
    }
    
    /**
     * Decrypts the InputStream using the given AES-Key
     *
     * @param in
     *            the stream to decrypt
     * @param aesKey
     *            the key to use
     * @return the InputStream to decrypt the data of in
     */
    public static InputStream decrypt(final InputStream in, final AESKey aesKey) {
        // read may return fewer bytes than asked, so the loop collects up to 24 bytes. When they
        // are not a header they are pushed back, so the no-IV cipher sees the data from its first
        // byte. The pushback buffer holds exactly CBC_HEADER_LENGTH bytes, enough for that.
        try {
            PushbackInputStream pin = new PushbackInputStream(in, CBC_HEADER_LENGTH);
            byte[] header = new byte[CBC_HEADER_LENGTH];
            int n = 0, r;
            while (n < header.length && (r = pin.read(header, n, header.length - n)) != -1) {
                n += r;
            }
            byte[] iv = getIv(header, n);
            if (iv == null) {
                pin.unread(header, 0, n);
            }
            Cipher cipher = getAESCipher(aesKey, Cipher.DECRYPT_MODE, iv);
            return new CipherInputStream(pin, cipher);
        } catch (Exception e) {
            throw new EncryptionFailedException("Error encrypting data: " + e.getMessage(), e);
        }
    }

    /**
     * AES in CBC mode with PKCS5Padding and the given IV; without an IV, the former "AES" (ECB)
     * cipher, for data stored without {@link #CBC_PREFIX}.
     */
    private static Cipher getAESCipher(final AESKey aesKey, int opmode, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        SecretKeySpec sks = new SecretKeySpec(aesKey.getKey(), AES_KEY_GENERATOR);
        Cipher cipher = Cipher.getInstance(iv == null ? AES_CIPHER : AES_CIPHER + "/CBC/PKCS5Padding");
        if (iv == null) {
            cipher.init(opmode, sks);
        } else {
            cipher.init(opmode, sks, new IvParameterSpec(iv));
        }
        return cipher;
    }

    /** The IV after {@link #CBC_PREFIX} in the first length bytes of data, or null if they do not start with it. */
    private static byte[] getIv(byte[] data, int length) {
        // Requires at least 24 bytes whose first 8 equal CBC_PREFIX.
        if (length < CBC_HEADER_LENGTH || !Arrays.equals(Arrays.copyOf(data, CBC_PREFIX.length), CBC_PREFIX)) {
            return null;
        }
        return Arrays.copyOfRange(data, CBC_PREFIX.length, CBC_HEADER_LENGTH);
    }
    
    /**
     * When one side is null or empty, the other array itself is returned, not a copy. Two nulls
     * give null.
     */
    private static byte[] concatByteArrays(byte[] a, byte[] b) {
        if (a == null || a.length == 0) {
            return b;
        }
        
        if (b == null || b.length == 0) {
            return a;
        }
        
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
    
    /**
     * Raised when encryption or decryption of data fails
     */
    public static class EncryptionFailedException extends RuntimeException {
        
        public EncryptionFailedException(String message) {
            super(message);
        }
        
        /**
         * The cause's message is appended after " - ".
         */
        public EncryptionFailedException(String message, Exception e) {
            super(message + " - " + e.getMessage(), e);
        }
    }
    
    /**
     * Defines an class for encrypted AES Keys. The value consists of
     * {@link EncryptedAESKey#SALT_LENGTH} bytes salt, followed by
     * {@link EncryptedAESKey#IV_LENGTH} bytes initialization vector followed by
     * the encrypted key.
     */
    public static final class EncryptedAESKey {
        /**
         * These sizes fix the layout of toByteArray. Changing them makes stored keys unreadable.
         */
        public static final int SALT_LENGTH = 8;
        public static final int IV_LENGTH = 16;
        public static final int KEY_SIZE = 256;
        
        private final byte[] mEncryptedKey;
        private final byte[] mSalt;
        private final byte[] mIv;
        
        /**
         * Construct an EncryptedAESKey Object
         *
         * @param encryptedKey
         *            the encrypted (padded) AESKey
         * @param salt
         *            the salt used to generate the password based key
         * @param iv
         *            the initialization vector
         */
        public EncryptedAESKey(byte[] encryptedKey, byte[] salt, byte[] iv) {
            // Copies the arrays, so later changes by the caller do not affect this key.
            mEncryptedKey = new byte[encryptedKey.length];
            System.arraycopy(encryptedKey, 0, mEncryptedKey, 0, encryptedKey.length);
            mSalt = new byte[salt.length];
            System.arraycopy(salt, 0, mSalt, 0, salt.length);
            mIv = new byte[iv.length];
            System.arraycopy(iv, 0, mIv, 0, iv.length);
        }
        
        /**
         * Construct an EncryptedAESKey Object
         *
         * @param encryptedKey
         *            salt, initialization vector and encrypted (padded) AESKey
         *            in one array, as returned by {@link #toByteArray()}
         */
        public EncryptedAESKey(byte[] encryptedKey) {
            // Bytes 0-7 are the salt, 8-23 the IV, and the rest is the encrypted key. This is the
            // inverse of toByteArray.
            mSalt = Arrays.copyOfRange(encryptedKey, 0, SALT_LENGTH);
            mIv = Arrays.copyOfRange(encryptedKey, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            mEncryptedKey = Arrays.copyOfRange(encryptedKey, SALT_LENGTH + IV_LENGTH, encryptedKey.length);
        }
        
        /**
         * @return the encryptedKey
         */
        public byte[] getEncryptedKey() {
            return mEncryptedKey;
        }
        
        /**
         * @return the salt
         */
        public byte[] getSalt() {
            return mSalt;
        }
        
        /**
         * @return the iv
         */
        public byte[] getIv() {
            return mIv;
        }
        
        /**
         * Get the AESKey object
         *
         * @param password
         *            the password for the AESKey
         * @return the decoded AESKey
         * @see EncryptionUtil#decryptAESKey(EncryptedAESKey, String)
         */
        public AESKey getDecryptedAESKey(String password) {
            return EncryptionUtil.decryptAESKey(this, password);
        }

        public byte[] toByteArray(){
            return concatByteArrays(concatByteArrays(mSalt, mIv), mEncryptedKey);
        }
    }
    
    /**
     * A wrapper class for AES keys
     */
    public static final class AESKey {
        private final byte[] mKey;
        
        /**
         * Keys are created only by EncryptionUtil. The array is kept without a copy.
         */
        private AESKey(byte[] key) {
            if (key == null) {
                throw new IllegalArgumentException("AESKey cannot be nuul!");
            }
            mKey = key;
        }
        
        protected byte[] getKey() {
            return mKey;
        }
        
        @Override
        public boolean equals(Object obj) {
            // Compares key contents, which keeps it consistent with hashCode.
            return (obj instanceof AESKey) ? Arrays.equals(mKey, ((AESKey) obj).getKey()) : false;
        }
        
        @Override
        public int hashCode() {
            return Arrays.hashCode(mKey);
        }
    }
}
