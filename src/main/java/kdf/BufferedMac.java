/*
 * Wraps a JCE Mac as a Prf behind a byte buffer. Bytes from update collect in the buffer and reach
 * the Mac in 16-byte pieces when a write would pass 4096 bytes, or when compute or finish ends the
 * MAC. setKey must run first, or the Mac throws IllegalStateException.
 */
package kdf;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BufferedMac implements Prf {
	private String algorithm;
	private ByteArrayOutputStream buffer;
	private Mac mac;
	private int macLength;

	public BufferedMac(String algorithm) {
		this.algorithm = algorithm;
		this.buffer = new ByteArrayOutputStream(4096);
		try {
			this.mac = Mac.getInstance(algorithm);
			this.macLength = this.mac.getMacLength();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private void updateFromBuffer(int reservedLength) {
		byte[] buff = this.buffer.toByteArray();
		// The last reservedLength bytes are skipped and then dropped by reset; for example, 40
		// buffered bytes with 8 reserved give two 16-byte updates.
		int buffLength = buff.length - reservedLength;
		int offset = 0;

		while (offset < buffLength) {
			int endOffset = offset + 16;
			int len = (endOffset <= buffLength) ? 16 : buffLength - offset;

			this.mac.update(buff, offset, len);
			offset = endOffset;
		}

		this.buffer.reset();
	}

	@Override
	public byte[] compute(byte[] t) {
		if (this.buffer.size() > 0)
			this.updateFromBuffer(0);
		// doFinal resets the Mac but keeps its key, so compute can run again for each Pbkdf2
		// iteration.
		return this.mac.doFinal(t);
	}

	@Override
	public int getMacLength() {
		return this.macLength;
	}

	@Override
	public void setKey(byte[] key) {
		try {
			this.mac.init(new SecretKeySpec(key, this.algorithm));
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] finish(int reservedLength) {
		if (this.buffer.size() > 0)
			this.updateFromBuffer(reservedLength);
		return this.mac.doFinal();
	}

	public void update(byte[] buffer, int offset, int length) {
		try {
			// 4096 is only the stream's starting capacity: a single larger write still lands in
			// the buffer, which grows.
			if (this.buffer.size() + length > 4096)
				this.updateFromBuffer(0);
			this.buffer.write(buffer, offset, length);
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		}
	}
}
