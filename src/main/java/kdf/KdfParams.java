/*
 * Holds the key-derivation inputs: MAC algorithm, digest name, salt, iteration count and optional
 * extra data; only the MAC algorithm, salt and iterations have getters.
 */
package kdf;

public class KdfParams {
	protected String macAlgorithm;
	protected String digestName;
	protected byte[] salt;
	protected int iterations;
	protected byte[] extraData;

	public KdfParams(String macAlgorithm, String digestName, byte[] salt, int iterations) {
		// The four-argument form leaves extraData null.
		this(macAlgorithm, digestName, salt, iterations, null);
	}

	public KdfParams(String macAlgorithm, String digestName, byte[] salt, int iterations, byte[] extraData) {
		this.macAlgorithm = macAlgorithm;
		this.digestName = digestName;
		this.salt = salt;
		this.iterations = iterations;
		this.extraData = extraData;
	}

	public String getMacAlgorithm() {
		return this.macAlgorithm;
	}

	public int getIterations() {
		return this.iterations;
	}

	public byte[] getSalt() {
		return this.salt;
	}
}
