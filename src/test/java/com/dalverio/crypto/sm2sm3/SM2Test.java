/*
 * Generates keys with both Asymmetric.SM2 and SM2SM3 and checks that each works with the other's
 * keys. The areas covered are key layout, the user hash Z, encryption, signatures over hashed and
 * pre-hashed input, and key agreement. The helpers d, pub and z cut a 97-byte key into its private
 * scalar, its encoded point and the Z built from that point's coordinates. On failure the two
 * classes differ: SM2SM3 returns null or false where Asymmetric.SM2 throws.
 */
package com.dalverio.crypto.sm2sm3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalverio.crypto.adv.Asymmetric;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The SM2 jobs through Asymmetric.SM2 and SM2SM3, checked against Bouncy Castle's own SM2 classes.
 */
public class SM2Test {
	private static final X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * The cofactor is left out, so Bouncy Castle uses its default of 1.
	 */
	private static final ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN());
	private static final byte[] idA = "1234567812345678".getBytes();
	private static final byte[] idB = "responder".getBytes();
	private final Asymmetric.SM2 sm2 = new Asymmetric.SM2();
	private final SM2SM3 sm2sm3 = new SM2SM3();
	private final byte[] msg = "message digest".getBytes();

	private static byte[] d(byte[] key) {
		return Arrays.copyOfRange(key, 0, 32);
	}

	private static byte[] pub(byte[] key) {
		return Arrays.copyOfRange(key, 32, 97);
	}

	private byte[] z(byte[] id, byte[] key) {
		// Z is built from x at bytes 33 to 64 and y at bytes 65 to 96, skipping the 0x04 format
		// byte at index 32.
		return sm2.SM2GenerateZ(id, Arrays.copyOfRange(key, 33, 65), Arrays.copyOfRange(key, 65, 97));
	}

	@Test
	public void keyPair() {
		byte[][] keys = { sm2.SM2GenerateKey(), sm2.SM2GenerateKey(), sm2sm3.generateKey(), sm2sm3.generateKey() };
		for (byte[] key : keys) {
			assertEquals(97, key.length);
			assertEquals(4, key[32]);
			// The public part must equal the uncompressed encoding of d times G exactly.
			assertArrayEquals(x9.getG().multiply(new BigInteger(1, d(key))).getEncoded(false), pub(key));
		}
		assertFalse(Arrays.areEqual(keys[0], keys[1]));
		assertFalse(Arrays.areEqual(keys[2], keys[3]));
	}

	@Test
	public void userHashZ() {
		byte[] key = sm2.SM2GenerateKey();
		byte[] z = z(idA, key);
		assertEquals(32, z.length);
		assertArrayEquals(z, sm2sm3.generateZ(idA, Arrays.copyOfRange(key, 33, 65), Arrays.copyOfRange(key, 65, 97)));
		// 8192 bytes is 65536 bits, which does not fit the two-byte bit length that SM2 places in
		// front of the ID inside Z.
		byte[] longId = new byte[8192];
		assertNull(sm2sm3.generateZ(longId, new byte[32], new byte[32]));
		try {
			sm2.SM2GenerateZ(longId, new byte[32], new byte[32]);
			fail();
		} catch (DataLengthException expected) {
		}
	}

	@Test
	public void encryptDecrypt() throws CryptoException {
		byte[] key = sm2.SM2GenerateKey();
		byte[] other = sm2sm3.generateKey();
		byte[][] messages = { msg, new byte[300] };
		for (byte[] m : messages) {
			assertArrayEquals(m, sm2.SM2Decrypt(sm2.SM2Encrypt(m, pub(key)), d(key)));
			assertArrayEquals(m, sm2sm3.decrypt(sm2sm3.encrypt(m, pub(key)), d(key)));
		}
		byte[] c = sm2.SM2Encrypt(msg, pub(key));
		// SM2SM3 reports a wrong key or a damaged ciphertext as null, while Asymmetric.SM2 throws
		// CryptoException for the same two cases in the loop below.
		assertNull(sm2sm3.decrypt(c, d(other)));
		byte[] damaged = Arrays.clone(c);
		damaged[damaged.length - 1] ^= 1;
		assertNull(sm2sm3.decrypt(damaged, d(key)));
		for (byte[][] bad : new byte[][][] { { damaged, d(key) }, { c, d(other) } }) {
			try {
				sm2.SM2Decrypt(bad[0], bad[1]);
				fail();
			} catch (CryptoException expected) {
			}
		}
	}

	@Test
	public void signatureFollowsTheStandard() throws IOException {
		byte[] key = sm2.SM2GenerateKey();
		byte[] z = z(idA, key);
		byte[] sign = sm2.SM2Signature(msg, d(key), z);
		// Bouncy Castle computes Z from idA on its own and wants r and s as a DER sequence. Its
		// acceptance shows that the 64-byte signature is r || s over SM3(Z || M).
		SM2Signer bc = new SM2Signer();
		bc.init(false, new ParametersWithID(new ECPublicKeyParameters(x9.getCurve().decodePoint(pub(key)), domain), idA));
		bc.update(msg, 0, msg.length);
		assertTrue(bc.verifySignature(new DERSequence(new ASN1Integer[] { new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 0, 32))),
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(sign, 32, 64))) }).getEncoded()));

		assertTrue(sm2.SM2Verify(msg, sign, pub(key), z));
		assertFalse(sm2.SM2Verify("other".getBytes(), sign, pub(key), z));
		// The same signature fails under a Z built from another ID.
		assertFalse(sm2.SM2Verify(msg, sign, pub(key), z(idB, key)));
		try {
			// A 63-byte signature cannot be split into two 32-byte halves, so verification throws.
			sm2.SM2Verify(msg, Arrays.copyOf(sign, 63), pub(key), z);
			fail();
		} catch (DataLengthException expected) {
		}
	}

	@Test
	public void signatureSM2SM3() {
		byte[] key = sm2sm3.generateKey();
		byte[] z = z(idA, key);
		// Signing and verifying run once with Z and once with a null Z, and each pair uses the
		// same value.
		for (byte[] zz : new byte[][] { z, null }) {
			byte[] sign = sm2sm3.signature(msg, d(key), zz);
			assertTrue(sm2sm3.verify(msg, sign, pub(key), zz));
			assertFalse(sm2sm3.verify("other".getBytes(), sign, pub(key), zz));
			// One extra trailing byte makes the signature length wrong, which gives false rather
			// than an exception.
			assertFalse(sm2sm3.verify(msg, Arrays.copyOf(sign, 65), pub(key), zz));
		}
	}

	@Test
	public void rawSignatureIsNotHashedAgain() {
		byte[] key = sm2.SM2GenerateKey();
		byte[] z = z(idA, key);
		byte[] e = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		// e = SM3(Z || M) is built by hand, so the _raw calls with a null Z must sign e as given.
		// The plain SM2Verify accepting the same signature shows that the two paths agree.
		sm3.update(Arrays.concatenate(z, msg), 0, z.length + msg.length);
		sm3.doFinal(e, 0);
		byte[] sign = sm2.SM2Signature_raw(e, d(key), null);
		assertTrue(sm2.SM2Verify_raw(e, sign, pub(key), null));
		assertTrue(sm2.SM2Verify(msg, sign, pub(key), z));
		e[0] ^= 1;
		assertFalse(sm2.SM2Verify_raw(e, sign, pub(key), null));
	}

	/**
	 * A and B agree on the same key through both classes, and it is the one Bouncy Castle's
	 * SM2KeyExchange gives A.
	 */
	private void agree(byte[] a, byte[] ra, byte[] b, byte[] rb) {
		byte[] za = z(idA, a);
		byte[] zb = z(idB, b);
		// Each side passes its own static and ephemeral scalars and the peer's two points. Z of A
		// and Z of B go in the same order on both sides, and 16 bytes of key are requested.
		byte[] keyA = sm2.SM2DHKey(d(a), d(ra), pub(b), pub(rb), za, zb, 16);
		assertArrayEquals(keyA, sm2.SM2DHKey(d(b), d(rb), pub(a), pub(ra), za, zb, 16));
		assertArrayEquals(keyA, sm2sm3.sm2DHKey(d(a), d(ra), pub(b), pub(rb), za, zb, 16));
		assertArrayEquals(keyA, sm2sm3.sm2DHKey(d(b), d(rb), pub(a), pub(ra), za, zb, 16));

		SM2KeyExchange bc = new SM2KeyExchange();
		// true marks A as the initiator; calculateKey takes 128 bits, which is the same 16 bytes.
		bc.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(true,
				new ECPrivateKeyParameters(new BigInteger(1, d(a)), domain),
				new ECPrivateKeyParameters(new BigInteger(1, d(ra)), domain)), idA));
		assertArrayEquals(keyA, bc.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(
				new ECPublicKeyParameters(x9.getCurve().decodePoint(pub(b)), domain),
				new ECPublicKeyParameters(x9.getCurve().decodePoint(pub(rb)), domain)), idB)));
	}

	@Test
	public void keyAgreement() {
		agree(sm2.SM2GenerateKey(), sm2.SM2GenerateKey(), sm2sm3.generateKey(), sm2sm3.generateKey());
	}

	private static byte[] key(String d) {
		// Builds the 97-byte key layout from a 64-digit hex scalar: its 32 bytes, then the
		// uncompressed point d times G.
		return Arrays.concatenate(Hex.decode(d), x9.getG().multiply(new BigInteger(d, 16)).getEncoded(false));
	}

	/**
	 * For these keys the agreed point's y has 31 significant bytes.
	 */
	@Test
	public void keyAgreementWithShortCoordinate() {
		agree(key("714eb9fc88949c25f8842bc81802b627702299550d3968a70d513c7afaefc648"),
				key("2e7d1f0b02a56d64b40475fb4d16d5f49138161df50d30cf387a71ace840b2e1"),
				key("3b97c63555ebe6b255fae2ecbb08ed1742e6e90d18aa01a35c8a2bde8753c120"),
				key("7bd998fb56032937b08ed1a572d4a87f86f10fedf9b8a28050729784caea8fcd"));
	}
}
