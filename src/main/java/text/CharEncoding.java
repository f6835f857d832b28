package text;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CharEncoding {
	private CharEncoding() {
	}

	/**
	 * The chars as UTF-8 bytes or, when sha512 is true, the SHA-512 digest of those bytes.
	 */
	public static byte[] toBytes(char[] chars, boolean sha512) {
		ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] bytes = new byte[encoded.remaining()];
		encoded.get(bytes);
		if (!sha512)
			return bytes;
		try {
			return MessageDigest.getInstance("SHA-512").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
