/*
 * Derives a key of a requested length from a char secret. deriveKey turns the secret into bytes
 * and uses them as the PRF key, and computeKey joins as many blocks as it needs. Each block XORs
 * together the chained PRF outputs over the configured iteration count.
 */
package kdf;

import text.CharEncoding;

public class Pbkdf2 {
	private KdfParams params;
	/**
	 * Created as a BufferedMac for the params' MAC algorithm when none is supplied, and given the
	 * new key on every deriveKey.
	 */
	private Prf prf;

	public Pbkdf2(KdfParams params) {
		this(params, null);
	}

	public Pbkdf2(KdfParams params, Prf prf) {
		this.params = params;
		this.prf = prf;
	}

	private byte[] computeKey(Prf prf, byte[] salt, int iterations, int keyLength) {
		byte[] _salt = (salt == null) ? new byte[0] : salt;
		int macLength = prf.getMacLength();
		// With keyLength 40 and a 32-byte MAC there are 2 blocks, and the 64 computed bytes are
		// cut to the first 40; for keyLength 64, reservedKeySize is 32, so the whole buffer is
		// returned.
		int numOfBlocks = blockCount(keyLength, macLength);
		int baseKeySize = (numOfBlocks - 1) * macLength;
		int reservedKeySize = keyLength - baseKeySize;
		int offset = 0;

		byte[] key = new byte[numOfBlocks * macLength];
		for (int i = 1; i <= numOfBlocks; i++) {
			computeBlock(key, offset, prf, _salt, iterations, i);
			offset += macLength;
		}

		if (reservedKeySize < macLength) {
			byte[] reservedKey = new byte[keyLength];
			System.arraycopy(key, 0, reservedKey, 0, keyLength);
			return reservedKey;
		} else {
			return key;
		}
	}

	private void computeBlock(byte[] key, int offset, Prf prf, byte[] salt, int iterations, int blockNumber) {
		int macLength = prf.getMacLength();
		byte[] tmpKey = new byte[macLength];
		// The first PRF input is the salt followed by the block number in four bytes; each later
		// input is the previous output.
		byte[] t = new byte[salt.length + 4];

		System.arraycopy(salt, 0, t, 0, salt.length);
		this.writeInt(t, salt.length, blockNumber);

		for (int i = 0; i < iterations; i++) {
			t = prf.compute(t);
			this.xorInto(tmpKey, t);
		}

		System.arraycopy(tmpKey, 0, key, offset, macLength);
	}

	private void initPrf(byte[] key) {
		if (this.prf == null)
			this.prf = new BufferedMac(this.params.getMacAlgorithm());
		this.prf.setKey(key);
	}

	private int blockCount(int keyLength, int prfOutputLength) {
		int count = (keyLength % prfOutputLength > 0) ? 1 : 0;

		count += (keyLength / prfOutputLength);
		return count;
	}

	private void xorInto(byte[] target, byte[] source) {
		for (int i = 0; i < target.length; i++)
			target[i] ^= source[i];
	}

	protected void writeInt(byte[] dst, int offset, int n) {
		// Big-endian for non-negative n, since the cast keeps the low 8 bits of each quotient: 300
		// gives 0, 0, 1, 44.
		dst[offset] = (byte) (n / 16777216);
		dst[offset + 1] = (byte) (n / 65536);
		dst[offset + 2] = (byte) (n / 256);
		dst[offset + 3] = (byte) n;
	}

	public byte[] deriveKey(char[] secret, int requestedLength, boolean sha512) {
		if (secret == null)
			throw new NullPointerException();
		byte[] key = CharEncoding.toBytes(secret, sha512);

		this.initPrf(key);

		// A requestedLength of 0 yields a key of one MAC length.
		return this.computeKey(
				this.prf,
				this.params.getSalt(),
				this.params.getIterations(),
				(requestedLength == 0) ? this.prf.getMacLength() : requestedLength);
	}
}
