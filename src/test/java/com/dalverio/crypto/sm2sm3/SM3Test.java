/*
 * Checks the SM3 parts of SM2SM3 against Bouncy Castle's SM3Digest: a digest fed over several
 * updates, the KDF output and random scalars. The local sm3 is the one-shot reference hash from
 * which the expected values are built.
 */
package com.dalverio.crypto.sm2sm3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.math.BigInteger;

public class SM3Test {
	private final SM2SM3 sm2sm3 = new SM2SM3();

	private static byte[] sm3(byte[] in) {
		SM3Digest sm3 = new SM3Digest();
		sm3.update(in, 0, in.length);
		byte[] out = new byte[32];
		sm3.doFinal(out, 0);
		return out;
	}

	@Test
	public void digestOverSeveralUpdates() {
		// Offset 1 and length 1 take only "a" from "xabc", so the digest covers "abc".
		// sm3digestFinal writes 32 bytes at offset 2 and returns that count.
		sm2sm3.sm3digestUpdate("xabc".getBytes(), 1, 1);
		sm2sm3.sm3digestUpdate("bc".getBytes(), 0, 2);
		byte[] result = new byte[34];
		assertEquals(32, sm2sm3.sm3digestFinal(result, 2));
		assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"),
				Arrays.copyOfRange(result, 2, 34));
	}

	@Test
	public void keyDerivation() {
		byte[] seed = "seed".getBytes();
		byte[] key = new byte[40];
		SM3KDF.sm3DriveKey(seed, key);
		// The KDF hashes seed || counter, with a 32-bit big-endian counter starting at 1. A
		// 40-byte key takes all of the first block and the first 8 bytes of the second.
		byte[] expected = Arrays.concatenate(sm3(Arrays.concatenate(seed, new byte[] { 0, 0, 0, 1 })),
				sm3(Arrays.concatenate(seed, new byte[] { 0, 0, 0, 2 })));
		assertArrayEquals(Arrays.copyOf(expected, 40), key);
	}

	@Test
	public void randomScalar() {
		BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
		BigInteger a = new BigInteger(1, sm2sm3.GenerateBigInteger());
		BigInteger b = new BigInteger(1, sm2sm3.GenerateBigInteger());
		assertFalse(a.equals(b));
		// Each generated scalar must lie in [1, n-1].
		for (BigInteger d : new BigInteger[] { a, b })
			assertTrue(d.signum() > 0 && d.compareTo(n) < 0);
	}
}
