/*
 * Wraps Bouncy Castle elliptic-curve and SM3 primitives over one fixed prime-field curve into
 * byte-array operations. It covers encryption and decryption through the shared SM2Cipher, and
 * signing and verifying through the shared SM2Signer over Z prepended to the message. It also
 * covers key agreement whose point coordinates feed SM3KDF, key-pair generation and an incremental
 * SM3 hash. Scalars and coordinates travel as 32-byte unsigned big-endian values, so several
 * methods strip the sign byte that BigInteger.toByteArray adds or right-align shorter values. The
 * cipher, signer, generator and digest are instance fields that calls re-initialise, so calls on
 * one instance share their state.
 */
package com.dalverio.crypto.sm2sm3;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.MQVPrivateParameters;
import org.bouncycastle.crypto.params.MQVPublicParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2算法接口.
 */
public class SM2SM3 {
	/**
	 * SM2 推荐曲线参数: q, a, b, G, n
	 */
	private ECCurve.Fp curve = new ECCurve.Fp(new BigInteger(
			1,
			Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF")), // q
			new BigInteger(
					1,
					Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC")), // a
			new BigInteger(
					1,
					Hex.decode("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93")));
	/**
	 * Binds the curve to a base point decoded from an uncompressed encoding (leading 04) and the
	 * order n; every key object built below uses these parameters.
	 */
	private ECDomainParameters params = new ECDomainParameters(curve,
			curve.decodePoint(Hex
							.decode("0432C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0")),
			new BigInteger(
					1,
					Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123")));
	/**
	 * Shared randomness for the decryption and signing parameters, key generation and the
	 * agreement's generator init.
	 */
	SecureRandom random = new SecureRandom();

	/**
	 * Puts Z before the message so signing and verifying process identical bytes; with a null Z
	 * only m is copied. For example, a 32-byte Z and a 10-byte m give 42 bytes.
	 */
	private byte[] generateMbar(byte[] Z, byte[] m) {
		byte[] tmpMbar = null;
		if (Z != null) {
			tmpMbar = new byte[Z.length + m.length];
			System.arraycopy(Z, 0, tmpMbar, 0, Z.length);
			System.arraycopy(m, 0, tmpMbar, Z.length, m.length);
		} else {
			tmpMbar = new byte[m.length];
			System.arraycopy(m, 0, tmpMbar, 0, m.length);
		}
		return tmpMbar;
	}

	/**
	 * Builds x||y||za||zb with x and y forced to 32 bytes each, then lets SM3KDF fill keyLen bytes
	 * from it; a null Z is simply skipped.
	 */
	private byte[] generateDHkey(byte[] x, byte[] y, byte[] za, byte[] zb,
			int keyLen) {
		byte[] tmpZ = null;
		int xLen = 32;
		int yLen = 32;
		int zaLen = 0;
		int zbLen = 0;
		int offLen = 0;

		if (za == null) {
			zaLen = 0;
		} else {
			zaLen = za.length;
		}

		if (zb == null) {
			zbLen = 0;

		} else {
			zbLen = zb.length;
		}
		tmpZ = new byte[zaLen + zbLen + xLen + yLen];

		// A 33-byte value with a zero first byte carries only the sign byte, which is dropped.
		// Shorter values are right-aligned, so a 31-byte x lands at offset 1. Otherwise the first
		// 32 bytes are taken.
		if ((x.length == 33) && (x[0] == 0)) {
			System.arraycopy(x, 1, tmpZ, 0, xLen);
		} else if (x.length < xLen) {
			System.arraycopy(x, 0, tmpZ, xLen - x.length, x.length);
		} else {
			System.arraycopy(x, 0, tmpZ, 0, xLen);
		}
		offLen += xLen;

		// Same normalisation for y, written into bytes 32..63.
		if ((y.length == 33) && (y[0] == 0)) {
			System.arraycopy(y, 1, tmpZ, xLen, yLen);
		} else if (y.length < yLen) {
			System.arraycopy(y, 0, tmpZ, xLen + yLen - y.length, y.length);
		} else {
			System.arraycopy(y, 0, tmpZ, xLen, yLen);
		}
		offLen += yLen;

		// za always precedes zb, so both parties must pass the initiator's Z first and the
		// responder's second to derive equal keys.
		if (za != null) {
			System.arraycopy(za, 0, tmpZ, offLen, za.length);
			offLen += za.length;
		}
		if (zb != null) {
			System.arraycopy(zb, 0, tmpZ, offLen, zb.length);
		}

		byte[] key = new byte[keyLen];
		SM3KDF.sm3DriveKey(tmpZ, key);

		return key;

	}

	/**
	 * 生成杂凑值ZA/ZB
	 */
	public byte[] generateZ(byte[] userId, byte[] x, byte[] y) {
		// Hashes the two-byte bit length of userId, userId, a, b, the base point's x and y, and
		// then x and y as given, into a 32-byte SM3 digest.
		int userIdLen = userId.length * 8;
		byte[] tmpUserId = new byte[2];
		ECPoint G = params.getG();
		int offLen = 0;
		// A bit length that doesn't fit in two bytes (userId longer than 8191 bytes) yields null;
		// the negative check catches int overflow of length*8.
		if ((userIdLen > 65535) || (userIdLen < 0)) {
			return null;
		}
		// For example, a 16-byte id is 128 bits, encoded as 0x00 0x80.
		tmpUserId[0] = (byte) (userIdLen >>> 8);
		tmpUserId[1] = (byte) (userIdLen);

		// Sized from the untrimmed toByteArray lengths, so the array can exceed what is written by
		// one byte per field; offLen tracks the real end.
		byte[] tmpZ = new byte[tmpUserId.length + userId.length
				+ curve.getA().toBigInteger().toByteArray().length
				+ curve.getB().toBigInteger().toByteArray().length
				+ G.getX().toBigInteger().toByteArray().length
				+ G.getY().toBigInteger().toByteArray().length + x.length
				+ y.length];

		offLen = 0;
		System.arraycopy(tmpUserId, 0, tmpZ, offLen, tmpUserId.length);
		offLen = offLen + tmpUserId.length;
		System.arraycopy(userId, 0, tmpZ, offLen, userId.length);
		offLen = offLen + userId.length;
		// A 33-byte array starting with 0 holds only a sign byte, so copying starts at index 1 to
		// write 32 bytes; shorter arrays are written unpadded.
		if (curve.getA().toBigInteger().toByteArray().length == 33 && curve.getA().toBigInteger().toByteArray()[0]==0) {
			System.arraycopy(curve.getA().toBigInteger().toByteArray(), 1, tmpZ, offLen,
					curve.getA().toBigInteger().toByteArray().length - 1);
			offLen = offLen + curve.getA().toBigInteger().toByteArray().length - 1;
			}
		else {
			System.arraycopy(curve.getA().toBigInteger().toByteArray(), 0, tmpZ, offLen,
					curve.getA().toBigInteger().toByteArray().length);
			offLen = offLen + curve.getA().toBigInteger().toByteArray().length;
			}
		if (curve.getB().toBigInteger().toByteArray().length == 33 && curve.getB().toBigInteger().toByteArray()[0]==0) {
			System.arraycopy(curve.getB().toBigInteger().toByteArray(), 1, tmpZ, offLen,
					curve.getB().toBigInteger().toByteArray().length - 1);
			offLen = offLen + curve.getB().toBigInteger().toByteArray().length - 1;
			}
		else {
			System.arraycopy(curve.getB().toBigInteger().toByteArray(), 0, tmpZ, offLen,
					curve.getB().toBigInteger().toByteArray().length);
			offLen = offLen + curve.getB().toBigInteger().toByteArray().length;
			}
		if (G.getX().toBigInteger().toByteArray().length == 33 && G.getX().toBigInteger().toByteArray()[0]==0) {
			System.arraycopy(G.getX().toBigInteger().toByteArray(), 1, tmpZ, offLen,
					G.getX().toBigInteger().toByteArray().length - 1);
			offLen = offLen + G.getX().toBigInteger().toByteArray().length - 1;
			}
		else {
			System.arraycopy(G.getX().toBigInteger().toByteArray(), 0, tmpZ, offLen,
					G.getX().toBigInteger().toByteArray().length);
			offLen = offLen + G.getX().toBigInteger().toByteArray().length;
			}
		if (G.getY().toBigInteger().toByteArray().length == 33 && G.getY().toBigInteger().toByteArray()[0]==0) {
			System.arraycopy(G.getY().toBigInteger().toByteArray(), 1, tmpZ, offLen,
					G.getY().toBigInteger().toByteArray().length - 1);
			offLen = offLen + G.getY().toBigInteger().toByteArray().length - 1;
			}
		else {
			System.arraycopy(G.getY().toBigInteger().toByteArray(), 0, tmpZ, offLen,
					G.getY().toBigInteger().toByteArray().length);
			offLen = offLen + G.getY().toBigInteger().toByteArray().length;
			}

		// x and y are appended exactly as passed, with no trimming or padding, so callers must
		// supply them in the form to be hashed.
		System.arraycopy(x, 0, tmpZ, offLen, x.length);
		offLen = offLen + x.length;

		System.arraycopy(y, 0, tmpZ, offLen, y.length);
		offLen = offLen + y.length;

		/* 去掉前导零后只取实际写入的部分 */
		byte[] zz = new byte[offLen];
		System.arraycopy(tmpZ, 0, zz, 0, offLen);
		SM3Digest sm3 = new SM3Digest();
		sm3.update(zz, 0, zz.length);
		byte[] result = new byte[32];
		sm3.doFinal(result, 0);
		return result;
	}

	/**
	 * Shared cipher; encrypt calls init(false, …) and decrypt calls init(true, …) before each use.
	 */
	SM2Cipher sm2ED = new SM2Cipher();

	/**
	 * 公钥加密.
	 */
	public byte[] encrypt(byte[] message, byte[] pubKey) {
		// pubKey must be a point encoding that decodePoint accepts for this curve; a null from the
		// cipher is returned unchanged.
		ECPublicKeyParameters tmpPubKey = new ECPublicKeyParameters(
				curve.decodePoint(pubKey), params);
		sm2ED.init(false, tmpPubKey);
		byte[] C = null;
		if ((C = sm2ED.encrypt(message)) == null)
			return null;
		else
			return C;
	}

	/**
	 * 私钥解密.
	 */
	public byte[] decrypt(byte[] cipher, byte[] priKey) {
		// priKey is read as unsigned big-endian, so a 32-byte form and a 33-byte sign-extended
		// form give the same d.
		ECPrivateKeyParameters tmpPriKey = new ECPrivateKeyParameters(
				new BigInteger(1, priKey), params);
		ParametersWithRandom param = new ParametersWithRandom(tmpPriKey, random);
		sm2ED.init(true, param);
		byte[] m = null;
		if ((m = sm2ED.decrypt(cipher)) == null) {
			return null;
		} else {
			return m;
		}
	}

	SM2Signer smSV = new SM2Signer();

	/**
	 * 签名.
	 */
	public byte[] signature(byte[] message, byte[] priKey, byte[] Z) {
		// Signs Z||message and packs r into bytes 0..31 and s into bytes 32..63, each 32-byte
		// big-endian, which is the layout verify splits apart.
		ECPrivateKeyParameters tmpPriKey = new ECPrivateKeyParameters(
				new BigInteger(1, priKey), params);
		byte[] mBar = generateMbar(Z, message);
		ParametersWithRandom param = new ParametersWithRandom(tmpPriKey, random);
		smSV.init(true, param);
		BigInteger[] sign = smSV.generateSignature(mBar);
		byte[] m = new byte[64];

		// Drops the sign byte of a 33-byte r, copies 32 bytes directly, or right-aligns a shorter
		// r; a 31-byte r starts at offset 1 and leaves m[0] zero.
		if (sign[0].toByteArray().length == 33
				&& sign[0].toByteArray()[0] == 0) {
			System.arraycopy(sign[0].toByteArray(), 1, m, 0, 32);
		} else if (sign[0].toByteArray().length == 32) {
			System.arraycopy(sign[0].toByteArray(), 0, m, 0, 32);
		} else if (sign[0].toByteArray().length < 32) {
			System.arraycopy(sign[0].toByteArray(), 0, m,
					32 - sign[0].toByteArray().length, sign[0].toByteArray().length);
		}

		// Same for s, offset by 32; a 30-byte s starts at index 34.
		if (sign[1].toByteArray().length == 33
				&& sign[1].toByteArray()[0] == 0) {
			System.arraycopy(sign[1].toByteArray(), 1, m, 32, 32);
		} else if (sign[1].toByteArray().length == 32) {
			System.arraycopy(sign[1].toByteArray(), 0, m, 32, 32);
		} else if (sign[1].toByteArray().length < 32) {
			System.arraycopy(sign[1].toByteArray(), 0, m,
					64 - sign[1].toByteArray().length, sign[1].toByteArray().length);
		}

		return m;
	}

	/**
	 * 验签.
	 */
	public boolean verify(byte[] message, byte[] signature, byte[] pubKey,
			byte[] Z) {
		// decodePoint runs before the length check, so an invalid pubKey encoding surfaces from
		// decoding before a wrong-length signature returns false.
		ECPublicKeyParameters tmpPubKey = new ECPublicKeyParameters(
				curve.decodePoint(pubKey), params);
		if (signature.length != 64)
			return false;
		byte mBar[] = generateMbar(Z, message);
		smSV.init(false, tmpPubKey);
		byte[] r = new byte[32];
		byte[] s = new byte[32];
		// Splits the 64 bytes into r and s, which are read as unsigned so a first byte of 0x80 or
		// above stays positive.
		System.arraycopy(signature, 0, r, 0, 32);
		System.arraycopy(signature, 32, s, 0, 32);
		return smSV.verifySignature(mBar, new BigInteger(1, r),
				new BigInteger(1, s));
	}

	ECKeyPairGenerator pGen = new ECKeyPairGenerator();

	/**
	 * DH密钥派生.
	 */
	public byte[] sm2DHKey(byte[] selfPriKey, byte[] selfPriKeyRnd,
			byte[] peerPubKey, byte[] peerPubKeyRnd, byte[] orgZ, byte[] rspZ,
			int keyLen) {

		pGen.init(new ECKeyGenerationParameters(params, random));
		// Own static and ephemeral scalars pair with the peer's static and ephemeral points; null
		// is passed as the own ephemeral public key.
		ECPrivateKeyParameters selfStaticPriKey = new ECPrivateKeyParameters(
				new BigInteger(1, selfPriKey), params);
		ECPrivateKeyParameters selfTempPriKey = new ECPrivateKeyParameters(
				new BigInteger(1, selfPriKeyRnd), params);

		ECPublicKeyParameters peerTempPubKey = new ECPublicKeyParameters(
				curve.decodePoint(peerPubKeyRnd), params);
		ECPublicKeyParameters peerStaticPubKey = new ECPublicKeyParameters(
				curve.decodePoint(peerPubKey), params);
		SM2DHBasicAgreement u = new SM2DHBasicAgreement();
		u.init(new MQVPrivateParameters(selfStaticPriKey, selfTempPriKey, null));
		ECPoint ux = u.Sm2calculateAgreement(new MQVPublicParameters(
				peerStaticPubKey, peerTempPubKey));

		// Both coordinates of the agreed point go to generateDHkey, which normalises each to 32
		// bytes before the KDF.
		return generateDHkey(ux.getX().toBigInteger().toByteArray(), ux.getY()
				.toBigInteger().toByteArray(), orgZ, rspZ, keyLen);
	}

	/**
	 * 生成密钥对.
	 */
	public byte[] generateKey() {
		// Rejection-samples d from nBitLength random bits until 1 <= d < n and d, Q.x and Q.y each
		// encode in exactly 32 bytes, which fixes the output layout.
		BigInteger n = params.getN();

		int nBitLength = n.bitLength();
		int xLen = 0;
		int yLen = 0;
		int dLen = 0;
		ECPoint.Fp Q = null;
		BigInteger d = null;
		while (true) {
			d = new BigInteger(nBitLength, random);
			if (d.equals(BigInteger.ZERO) || (d.compareTo(n) >= 0))
				continue;
			if (d.toByteArray().length == 33 && d.toByteArray()[0] == 0)
				continue;
			Q = (ECPoint.Fp) params.getG().multiply(d);
			xLen = Q.getX().toBigInteger().toByteArray().length;
			yLen = Q.getY().toBigInteger().toByteArray().length;
			dLen = d.toByteArray().length;
			if (xLen == 33 && Q.getX().toBigInteger().toByteArray()[0] == 0)
				continue;
			if (yLen == 33 && Q.getY().toBigInteger().toByteArray()[0] == 0)
				continue;
			if (dLen == 33 && d.toByteArray()[0] == 0)
				continue;
			// Values whose encoding is shorter than 32 bytes, or 33 bytes because of a sign byte,
			// loop again; only the all-32 case exits.
			if (xLen == 32 && yLen == 32 && dLen == 32)
				break;
		}

		// Returns 97 bytes: d at 0..31, 0x04 at 32, x at 33..64 and y at 65..96, so bytes 32..96
		// form an uncompressed point.
		byte[] key = new byte[dLen + xLen + yLen + 1];
		System.arraycopy(d.toByteArray(), 0, key, 0, dLen);
		key[dLen] = 0x04;
		System.arraycopy(Q.getX().toBigInteger().toByteArray(), 0, key,
				dLen + 1, xLen);
		System.arraycopy(Q.getY().toBigInteger().toByteArray(), 0, key, dLen
				+ xLen + 1, yLen);

		return key;
	}

	/**
	 * Samples 1 <= d < n like generateKey but without length filtering, so the result can be 33
	 * bytes with a sign byte, or shorter than 32.
	 */
	public byte[] GenerateBigInteger() {
		BigInteger n = params.getN();

		int nBitLength = n.bitLength();
		BigInteger d = null;
		while (true) {
			d = new BigInteger(nBitLength, random);
			if (!d.equals(BigInteger.ZERO) && (d.compareTo(n) < 0))
				break;
		}

		return d.toByteArray();
	}

	/**
	 * Digest state persists across calls: updates accumulate until sm3digestFinal writes 32 bytes
	 * at outOff and resets it for the next message.
	 */
	SM3Digest sm3Digest = new SM3Digest();

	public void sm3digestUpdate(byte[] msg, int inOff, int len) {
		sm3Digest.update(msg, inOff, len);
	}

	public int sm3digestFinal(byte[] result, int outOff) {
		return sm3Digest.doFinal(result, outOff);
	}

}
