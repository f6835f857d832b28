/*
 * Checks Pbkdf2 against the JDK's PBKDF2 and against hand-built HMACs, and checks BufferedMac
 * against a single-shot Mac over the same bytes.
 */
package kdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The JDK's own PBKDF2 and Mac are the reference. */
public class KdfTest {
	/**
	 * The non-ASCII letters make the results depend on the password being encoded as UTF-8, as the
	 * JDK's PBKDF2 does.
	 */
	private static final char[] SECRET = "pässwörd".toCharArray();
	private static final byte[] SALT = "salt".getBytes(StandardCharsets.UTF_8);

	private static byte[] jdkPbkdf2(String algorithm, int iterations, int length) throws Exception {
		// PBEKeySpec takes the key length in bits, hence length * 8.
		PBEKeySpec spec = new PBEKeySpec(SECRET, SALT, iterations, length * 8);
		return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
	}

	private static byte[] hmac(String algorithm, byte[] key, byte[]... parts) throws Exception {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		for (byte[] part : parts)
			mac.update(part);
		return mac.doFinal();
	}

	@Test
	public void pbkdf2MatchesTheJdk() throws Exception {
		Pbkdf2 sha256 = new Pbkdf2(new KdfParams("HmacSHA256", "SHA-256", SALT, 1000));
		// 40 bytes need two 32-byte HMAC-SHA256 blocks, the second cut to 8; a requested length of
		// 0 is expected to give 32 bytes.
		assertArrayEquals(jdkPbkdf2("PBKDF2WithHmacSHA256", 1000, 40), sha256.deriveKey(SECRET, 40, false));
		assertArrayEquals(jdkPbkdf2("PBKDF2WithHmacSHA256", 1000, 32), sha256.deriveKey(SECRET, 0, false));
		Pbkdf2 sha512 = new Pbkdf2(new KdfParams("HmacSHA512", "SHA-512", SALT, 7));
		// 128 bytes are two full 64-byte HMAC-SHA512 blocks, over only 7 iterations.
		assertArrayEquals(jdkPbkdf2("PBKDF2WithHmacSHA512", 7, 128), sha512.deriveKey(SECRET, 128, false));

		// One iteration of one block is HMAC(password, salt || 00 00 00 01).
		byte[] secret = new String(SECRET).getBytes(StandardCharsets.UTF_8);
		byte[] blockOne = {0, 0, 0, 1};
		Pbkdf2 noSalt = new Pbkdf2(new KdfParams("HmacSHA256", "SHA-256", null, 1));
		// A null salt is expected to act as an empty one, leaving only the block index as HMAC
		// input.
		assertArrayEquals(hmac("HmacSHA256", secret, blockOne), noSalt.deriveKey(SECRET, 0, false));
		byte[] digest = MessageDigest.getInstance("SHA-512").digest(secret);
		Pbkdf2 once = new Pbkdf2(new KdfParams("HmacSHA256", "SHA-256", SALT, 1));
		// With the last flag true, the HMAC key is the SHA-512 digest of the password's UTF-8
		// bytes rather than the bytes themselves.
		assertArrayEquals(hmac("HmacSHA256", digest, SALT, blockOne), once.deriveKey(SECRET, 32, true));

		assertThrows(NullPointerException.class, () -> sha256.deriveKey(null, 32, false));
	}

	@Test
	public void bufferedMacMacsWhatWasWritten() throws Exception {
		byte[] key = "key".getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		BufferedMac mac = new BufferedMac("HmacSHA256");
		mac.setKey(key);

		// The second write passes 4096 buffered bytes, so the first is fed to the Mac early.
		mac.update(data, 0, 3000);
		mac.update(data, 3000, 2000);
		// finish(8) is expected to leave out the last 8 written bytes: 5000 minus 8 gives 4992.
		assertArrayEquals(hmac("HmacSHA256", key, Arrays.copyOf(data, 4992)), mac.finish(8));

		byte[] t = {1, 2, 3};
		mac.update(data, 0, 40);
		// Only the 40 bytes written after finish, followed by t, are MACed, so finish clears what
		// was buffered before.
		assertArrayEquals(hmac("HmacSHA256", key, Arrays.copyOf(data, 40), t), mac.compute(t));
	}
}
