/*
 * Keyed pseudo-random function that Pbkdf2 calls once per iteration.
 */
package kdf;

interface Prf {
	byte[] compute(byte[] t);

	int getMacLength();

	void setKey(byte[] key);
}
