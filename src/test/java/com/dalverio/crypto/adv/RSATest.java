/*
 * Checks Asymmetric.RSA with keys in two forms: eight length-prefixed byte buffers, read back
 * through RSAGetKeyParam, and Bouncy Castle key objects taken from a pair. generateKeys makes both
 * key sets once, and every test only reads them. Raw RSA, PKCS#1 in both directions and signing
 * are each checked as a round trip. Bad input is checked too, as a thrown exception or a rejected
 * result.
 */
package com.dalverio.crypto.adv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

public class RSATest {
	private static final Asymmetric.RSA rsa = new Asymmetric.RSA();
	private static final byte[] msg = "RSA message".getBytes();
	/** mod, pubExp, privExp, p, q, pExp, qExp, crtCoef, as RSAGetKeyParam reads them back */
	private static byte[][] k = new byte[8][];
	/**
	 * Each buffer holds a 4-byte big-endian length followed by the value; 200 bytes leave room for
	 * the 4 + 128 bytes that a 1024-bit modulus needs.
	 */
	private static byte[][] buf = new byte[8][200];
	private static RSAKeyParameters pub;
	private static RSAPrivateCrtKeyParameters priv;

	@BeforeClass
	public static void generateKeys() throws CryptoException {
		rsa.RSAGenerateKey(1024, 65537, buf[0], buf[1], buf[2], buf[3], buf[4], buf[5], buf[6], buf[7]);
		for (int i = 0; i < 8; i++)
			k[i] = rsa.RSAGetKeyParam(buf[i]);
		AsymmetricCipherKeyPair pair = rsa.RSAGenerateKey(1024, 65537, null, null);
		pub = rsa.RSAGetPublicKey(pair);
		priv = rsa.RSAGetPrivateKey(pair);
	}

	@Test
	public void keyIntoLengthPrefixedBuffers() throws CryptoException {
		BigInteger n = new BigInteger(1, k[0]);
		assertEquals(1024, n.bitLength());
		assertEquals(128, k[0].length);
		assertEquals(n, new BigInteger(1, k[3]).multiply(new BigInteger(1, k[4])));
		assertEquals(BigInteger.valueOf(65537), new BigInteger(1, k[1]));
		// The prefix 0x00000080 gives a 128-byte modulus, and 65537 is 0x010001, so the public
		// exponent takes 3 bytes after its prefix.
		assertArrayEquals(new byte[] { 0, 0, 0, (byte) 0x80 }, Arrays.copyOf(buf[0], 4));
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 1, 0, 1 }, Arrays.copyOf(buf[1], 7));

		// A prefix of 4 with only 3 bytes after it reads as null, and so does a length of 2049
		// even though the buffer holds that many bytes.
		assertNull(rsa.RSAGetKeyParam(new byte[] { 0, 0, 0, 4, 1, 2, 3 }));
		byte[] over2048 = new byte[2100];
		System.arraycopy(rsa.getBytesFromInt(2049), 0, over2048, 0, 4);
		assertNull(rsa.RSAGetKeyParam(over2048));
		byte[] b = new byte[200];
		try {
			// A 100-byte buffer cannot hold the prefix plus the 128-byte modulus, so generation is
			// expected to throw.
			rsa.RSAGenerateKey(1024, 65537, new byte[100], b, b, b, b, b, b, b);
			fail();
		} catch (DataLengthException expected) {
		}
	}

	@Test
	public void keyPairObject() {
		assertEquals(1024, pub.getModulus().bitLength());
		assertEquals(pub.getModulus(), priv.getP().multiply(priv.getQ()));
		assertEquals(BigInteger.valueOf(65537), pub.getExponent());
	}

	@Test
	public void rawRoundTripAndLength() throws CryptoException {
		byte[] in = new byte[128];
		// in[0] stays 0, which keeps the 128-byte value below the modulus, whose top bit is set.
		// Raw RSA takes only input of exactly the modulus length, so the 127-byte calls below
		// throw.
		for (int i = 1; i < in.length; i++)
			in[i] = (byte) i;
		assertArrayEquals(in, rsa.RSARawPrivate(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7],
				rsa.RSARawPublic(k[0], k[1], in)));
		assertArrayEquals(in, rsa.RSARawPrivate(priv, rsa.RSARawPublic(pub, in)));
		try {
			rsa.RSARawPublic(k[0], k[1], new byte[127]);
			fail();
		} catch (DataLengthException expected) {
		}
		try {
			rsa.RSARawPrivate(priv, new byte[127]);
			fail();
		} catch (DataLengthException expected) {
		}
	}

	@Test
	public void pkcs1PublicEncryptPrivateDecrypt() throws CryptoException {
		byte[] c = rsa.RSAPKCS1PublicEncrypt(k[0], k[1], msg);
		assertArrayEquals(msg, rsa.RSAPKCS1PrivateDecrypt(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], c));
		assertArrayEquals(msg, rsa.RSAPKCS1PrivateDecrypt(priv, rsa.RSAPKCS1PublicEncrypt(pub, msg)));
		// Flipping one bit of the ciphertext makes private decryption fail with a CryptoException
		// instead of returning wrong bytes.
		c[c.length - 1] ^= 1;
		try {
			rsa.RSAPKCS1PrivateDecrypt(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], c);
			fail();
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void pkcs1PrivateEncryptPublicDecrypt() throws CryptoException {
		byte[] c = rsa.RSAPKCS1PrivateEncrypt(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], msg);
		assertArrayEquals(msg, rsa.RSAPKCS1PublicDecrypt(k[0], k[1], c));
		assertArrayEquals(msg, rsa.RSAPKCS1PublicDecrypt(pub, rsa.RSAPKCS1PrivateEncrypt(priv, msg)));
	}

	@Test
	public void signAndVerifyWithEachDigest() throws CryptoException {
		int[] codes = { AdvConst.ALGO_HASH_SHA1, AdvConst.ALGO_HASH_MD5, AdvConst.ALGO_HASH_SM3,
				AdvConst.ALGO_HASH_SHA224, AdvConst.ALGO_HASH_SHA256, AdvConst.ALGO_HASH_SHA384,
				AdvConst.ALGO_HASH_SHA512 };
		for (int code : codes) {
			byte[] sign = rsa.RSASign(code, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], msg);
			assertTrue(rsa.RSAVerify(code, k[0], k[1], sign, msg));
			assertFalse(rsa.RSAVerify(code, k[0], k[1], sign, "other".getBytes()));
			assertTrue(rsa.RSAVerify(code, pub, rsa.RSASign(code, priv, msg), msg));
		}
		// A SHA-256 signature does not verify under the SHA-1 code. An unknown code such as 99
		// signs with SHA-1, so the signer's and the verifier's codes must agree.
		byte[] sha256 = rsa.RSASign(AdvConst.ALGO_HASH_SHA256, priv, msg);
		assertFalse(rsa.RSAVerify(AdvConst.ALGO_HASH_SHA1, pub, sha256, msg));
		assertTrue(rsa.RSAVerify(AdvConst.ALGO_HASH_SHA1, pub, rsa.RSASign(99, priv, msg), msg));
	}
}
