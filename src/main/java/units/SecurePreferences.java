/*
 * Stores strings in a SharedPreferences file with AES-encrypted, Base64-encoded values and, if
 * chosen, encrypted keys. The constructor creates three ciphers and keys them from the SHA-256
 * digest of the secret string. Booleans and longs are stored as strings, as "yes"/"no" and decimal
 * text. The ById variants first turn a string resource into the key. getString and putString2 are
 * synchronized on the instance.
 */
package units;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {

	private Cipher encryptor;
	private Cipher decryptor;
	private Cipher ecbCipher;
	private final SharedPreferences prefs;
	private final boolean encryptKeys;
	private Context context;

	public static class CryptoException extends RuntimeException {

		public CryptoException(Throwable inner) {
			super(inner);
		}
	}

	/**
	 * This will initialize an instance of the SecurePreferences class
	 * 
	 * @param context
	 *            your current context.
	 * @param prefsName
	 *            name of your preferences file
	 * @param secureKey
	 *            the key used for encryption
	 * @param encryptKeys
	 *            whether the preference keys are encrypted too
	 * @throws CryptoException
	 *             when the crypto fails
	 */
	public SecurePreferences(Context context, String prefsName, String secureKey, boolean encryptKeys) {
		try {
	        this.encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        this.decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	        // Holding the application context instead of the caller's keeps the instance from
	        // referring to a short-lived activity.
	        this.context=context.getApplicationContext();
			// This must run after the three getInstance calls, because it initializes those
			// fields.
			this.initCiphers(secureKey);
	        this.prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			this.encryptKeys = encryptKeys;
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}

	protected void initCiphers(String secureKey)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
		IvParameterSpec ivSpec = this.createIv();
		SecretKeySpec secretKey = this.createKey(secureKey);
		this.encryptor.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		this.decryptor.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		this.ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);
	}

	protected IvParameterSpec createIv() {
		// The IV length equals the block size, 16 bytes for AES; the first 16 bytes of the literal
		// in the platform's default encoding fill it.
		byte[] iv = new byte[this.encryptor.getBlockSize()];
		System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, this.encryptor.getBlockSize());
		return new IvParameterSpec(iv);
	}

	protected SecretKeySpec createKey(String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// SHA-256 gives 32 bytes, so the key is an AES-256 key whatever the length of secureKey.
		byte[] keyBytes = this.sha256(secureKey);
		return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
	}

	protected byte[] sha256(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest digester = MessageDigest.getInstance("SHA-256");
		digester.reset();
		return digester.digest(secretKey.getBytes("UTF-8"));
	}

	public void putBoolean(String key, boolean value) {
		if (value) {
			this.putString2(key, "yes");
		} else {
			this.putString2(key, "no");
		}
	}

	/**
	 * A missing key returns def. A stored value that is neither "yes" nor "no", including the ""
	 * that getString can return, also returns def.
	 */
	public boolean getBoolean(String key, boolean def) {
		String s = this.getString(key);
		if (s != null) {
			if (s.equals("yes")) {
				return true;
			} else if (s.equals("no")) {
				return false;
			}
		}
		return def;
	}

	public boolean getBooleanById(int id, boolean def) {
		return getBoolean(context.getString(id), def);
	}

	public void putLong(String key, long value) {
		this.putString2(key, value + "");
	}

	public void putBooleanById(int id, boolean value) {
		putBoolean(context.getString(id), value);
	}

	public void putLongById(int id, long value) {
		putLong(context.getString(id), value);
	}

	public long getLongById(int id, long def) {
		return getLong(context.getString(id), def);
	}

	public long getLong(String key, long def) {
		String s = this.getString(key);
		// Only a missing key returns def. A value that decrypts to empty text reaches parseLong
		// and throws NumberFormatException. A failed decryption yields "0" and so returns 0.
		if (s == null || s.equals("null")) {
			return def;
		}
		return Long.parseLong(s);
	}

	/**
	 * Get the decrypted string stored under the specified key.
	 * 
	 * @param key
	 *            the identifier for the value.
	 * @return the decrypted value, or null when the key is missing
	 * @throws CryptoException
	 *             when the crypto fails
	 */
	public synchronized String getString(String key) {
		// The stored name is worked out first, so reads and writes agree. With encryptKeys it is
		// the Base64 ECB ciphertext of key; otherwise it is key itself.
		String secureValueEncoded = this.encryptKey(key);
		String ret = null;

		if(this.prefs.contains(secureValueEncoded)) {
			String securedEncodedValue = this.prefs.getString(this.encryptKey(key), "null");
			// decrypt returns "0" when the cipher fails, so corrupt data reads as "0" instead of
			// throwing. A decrypted null or "null" becomes empty text.
			ret = this.decrypt(securedEncodedValue);
			if (ret == null || ret.equals("null"))
				ret = "";
				
		} else {
			// A missing key is logged and gives null, which getBoolean and getLong treat as
			// absent.
			Log.e("SecurePreferences", "NULL KEY: "+ key);
		}

		return ret;
	}

	/**
	 * Puts a key value pair into shared preferences with the value encrypted;
	 * a null value removes the key.
	 * 
	 * @throws CryptoException
	 *             when the crypto fails
	 */
	public synchronized void putString2(String key, String value) {
		// Both paths use commit, so the change is written synchronously before the method returns.
		if (value == null)
			this.prefs.edit().remove(this.encryptKey(key)).commit();
		else
			this.writeEncrypted(this.encryptKey(key), value);
	}

	private String encryptKey(String key) {
		// ECB with no IV maps equal keys to equal ciphertext, and the lookup in getString depends
		// on that.
		return (this.encryptKeys) ? this.encrypt(key, this.ecbCipher) : key;
	}

	private void writeEncrypted(String key, String value) {
		String securedEncodedValue = this.encrypt(value, this.encryptor);
		this.prefs.edit().putString(key, securedEncodedValue).commit();
	}

	protected String encrypt(String value, Cipher cipher) {
		byte[] secureValue;
		try {
			// A null value would throw here; putString2 removes the key for null instead of
			// calling this.
			secureValue = this.doCipher(cipher, value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
		return Base64.encodeToString(secureValue, Base64.NO_WRAP);
	}

	protected String decrypt(String securedEncodedValue) {
		byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
		String r = "0";
		byte[] value;
		try {
			value = this.doCipher(this.decryptor, securedValue);
		} catch (CryptoException e) {
			return r;
		} catch (NullPointerException e2) {
			return r;
		}
		
		try {
			r = new String(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		} catch (Exception e2) {
		}
		return r;
	}

	private static byte[] doCipher(Cipher cipher, byte[] bytes) {
		try {
			// doFinal resets the cipher to its initialized state, so each shared cipher can be
			// reused on every call. Any failure, such as bad padding, becomes a CryptoException.
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}
}
