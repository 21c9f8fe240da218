/*
 * Wraps Bouncy Castle RSA and SM2 primitives in instance methods that take keys either as unsigned
 * big-endian byte arrays or as library parameter objects. The RSA methods build a fresh engine or
 * signer on every call, so calls share no state. RSA key generation writes each key component into
 * a caller buffer with a 4-byte length prefix, and RSAGetKeyParam reads one back. The SM2 methods
 * share one fixed curve, one SecureRandom and long-lived cipher, signer and generator objects,
 * which each call re-initialises before use. An identity hash Z from SM2GenerateZ is put in front
 * of messages for signing and verifying, and key agreement feeds the agreed point and both Z
 * values into an SM3-based KDF.
 */
package com.dalverio.crypto.adv;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.MQVPrivateParameters;
import org.bouncycastle.crypto.params.MQVPublicParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import com.dalverio.crypto.sm2sm3.SM2Cipher;
import com.dalverio.crypto.sm2sm3.SM2DHBasicAgreement;
import com.dalverio.crypto.sm2sm3.SM2Signer;
import com.dalverio.crypto.sm2sm3.SM3KDF;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Holder for the RSA and SM2 groups. Callers create an instance of a nested class, because every
 * operation is an instance method.
 */
public abstract class Asymmetric {
	/**
	 * Has no fields, so one instance can serve any number of keys and calls. The byte-array
	 * overloads rebuild key parameters on every call, and the object overloads take them ready
	 * made.
	 */
	public static class RSA {
		/**
		 * Encodes the int as 4 bytes, most significant byte first; for example, 256 becomes 00 00
		 * 01 00. GenBytes uses this for the length prefix of each stored key component.
		 */
		public byte[] getBytesFromInt(int length) {
			byte[] bytes = new byte[4];
			bytes[0] = (byte)(length >>> 24);
			bytes[1] = (byte)(length >>> 16);
			bytes[2] = (byte)(length >>> 8);
			bytes[3] = (byte)length;
			return bytes;
		}

		/**
		 * Reverses getBytesFromInt by reading the first four bytes of the array big-endian, so the
		 * array must hold at least 4 bytes. The lower three bytes are masked to avoid sign
		 * extension.
		 */
		private int getIntFromBytes(byte[] byteLen) {
			int result = byteLen[0] << 24;
			result |= (byteLen[1] & 0xFF) << 16;
			result |= (byteLen[2] & 0xFF) << 8;
			result |= (byteLen[3] & 0xFF);
			return result;
		}

		/**
		 * Writes num into numBytes as a 4-byte big-endian length followed by the magnitude bytes.
		 * Any bytes after the written part are left as they were. It returns 1 when it succeeds
		 * and throws DataLengthException when the buffer is too small.
		 */
		private int GenBytes(BigInteger num, byte[] numBytes) {
			// The size check uses the raw toByteArray length, including any sign byte. A 2048-bit
			// modulus encodes to 257 bytes, so the buffer needs 261 bytes even though only 260 are
			// written.
			if (num.toByteArray().length + 4 > numBytes.length) {
				DataLengthException e = new DataLengthException("alloc return buffer is not big enough!");
				throw e;
			}
			// BigInteger prepends a zero byte when the top bit of the magnitude is set. In that
			// case this branch is skipped, and the zero byte is dropped, so the stored length
			// counts only the magnitude bytes.
			if (num.toByteArray()[0] != 0) {
				System.arraycopy(getBytesFromInt(num.toByteArray().length), 0, numBytes, 0, 4);
				System.arraycopy(num.toByteArray(), 0, numBytes, 4, num.toByteArray().length);
			} else {
				// For example, a 257-byte encoding with a leading zero stores length 256 and
				// copies bytes 1 to 256.
				System.arraycopy(getBytesFromInt(num.toByteArray().length - 1), 0, numBytes, 0, 4);
				System.arraycopy(num.toByteArray(), 1, numBytes, 4, num.toByteArray().length - 1);
			}
			return 1;
		}

		/**
		 * Both arrays are read as unsigned magnitudes, so leading zero bytes are accepted and a
		 * top bit set in the first byte never makes a value negative.
		 */
		private RSAKeyParameters GenRSAPublicKey(byte[] modulus, byte[] exponent) {
			return new RSAKeyParameters(false, new BigInteger(1, modulus), new BigInteger(1, exponent));
		}

		/**
		 * Builds a CRT private key from eight unsigned big-endian arrays. They are passed on in
		 * the order modulus, public exponent, private exponent, p, q, dP, dQ, qInv, which must
		 * match the parameter order.
		 */
		private RSAPrivateCrtKeyParameters GenRSAPrivateKey(byte[] mod, byte[] pubExp, byte[] privExp, byte[] p,
															byte[] q, byte[] pExp, byte[] qExp, byte[] crtCoef) {
			return new RSAPrivateCrtKeyParameters(new BigInteger(1, mod), new BigInteger(1, pubExp), new BigInteger(1, privExp), new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, pExp), new BigInteger(1, qExp), new BigInteger(1, crtCoef));
		}

		/**
		 * Applies the bare RSA permutation with the public key and no padding. The caller
		 * therefore has to supply a block that is already formatted.
		 */
		public byte[] RSARawPublic(byte[] modulus, byte[] exponent, byte[] inData) throws CryptoException {
			RSAKeyParameters pubParameters = GenRSAPublicKey(modulus, exponent);
			byte[] outData = null;
			// The input must be exactly as long as the modulus in bytes. A 2048-bit modulus needs
			// (2048+7)/8 = 256 bytes, and a 2047-bit modulus also needs 256.
			if (inData.length != (pubParameters.getModulus().bitLength() + 7) / 8) {
				Jlog.writelog("RSARawPublic", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSARawPublic inData length is invalid!");
				throw e;
			}
			AsymmetricBlockCipher eng = new RSAEngine();
			eng.init(true, pubParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				// On failure, the input and the public key are logged in hex, and a new
				// CryptoException is thrown without the original as its cause.
				Jlog.writelog("RSARawPublic", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				Jlog.writelog("RSARawPublic", "modulus  =%1$s", new Object[] { new String(Hex.encode(modulus)) });
				Jlog.writelog("RSARawPublic", "exponent =%1$s", new Object[] { new String(Hex.encode(exponent)) });
				CryptoException e1 = new CryptoException("RSARawPublic processBlock error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Bare RSA with the CRT private key, taking the same exact-length input rule as
		 * RSARawPublic. The result is the raw engine output, with no padding added or removed.
		 */
		public byte[] RSARawPrivate(byte[] mod, byte[] pubExp, byte[] privExp, byte[] p, byte[] q, byte[] pExp,
									byte[] qExp, byte[] crtCoef, byte[] inData) throws CryptoException {
			RSAPrivateCrtKeyParameters priParameters = GenRSAPrivateKey(mod, pubExp, privExp, p, q, pExp, qExp, crtCoef);
			byte[] outData = null;
			if (inData.length != (priParameters.getModulus().bitLength() + 7) / 8) {
				Jlog.writelog("RSARawPrivate", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSARawPrivate inData length is invalid!");
				throw e;
			}
			AsymmetricBlockCipher eng = new RSAEngine();
			// The engine is initialised with true and the private key. Which exponent it applies
			// follows from the key type, so RSAEngine uses the private CRT key here.
			eng.init(true, priParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSARawPrivate", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				Jlog.writelog("RSARawPrivate", "mod  =%1$s", new Object[] { new String(Hex.encode(mod)) });
				Jlog.writelog("RSARawPrivate", "pubExp =%1$s", new Object[] { new String(Hex.encode(pubExp)) });
				CryptoException e1 = new CryptoException("RSARawPrivate processBlock error!");
				throw e1;
			}

			return outData;
		}

		/**
		 * PKCS#1 v1.5 encryption under a public key. PKCS1Encoding pads inData to one
		 * modulus-sized block, so the output length equals the modulus byte length.
		 */
		public byte[] RSAPKCS1PublicEncrypt(byte[] modulus, byte[] exponent, byte[] inData) throws CryptoException {
			RSAKeyParameters pubParameters = GenRSAPublicKey(modulus, exponent);
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			// Wrapping the raw engine adds PKCS#1 v1.5 padding. With a public key, PKCS1Encoding
			// uses the random nonzero padding block type.
			eng = new PKCS1Encoding(eng);
			eng.init(true, pubParameters);
			// Compares the padded engine's output block size with the raw engine's. A mismatch
			// raises DataLengthException before any data is processed.
			if (eng.getOutputBlockSize() != ((PKCS1Encoding)eng).getUnderlyingCipher().getOutputBlockSize()) {
				Jlog.writelog("RSAPKCS1PublicEncrypt", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSAPKCS1PublicEncrypt inData length is invalid!");
				throw e;
			}
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PublicEncrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				Jlog.writelog("RSAPKCS1PublicEncrypt", "modulus  =%1$s", new Object[] { new String(Hex.encode(modulus)) });
				Jlog.writelog("RSAPKCS1PublicEncrypt", "exponent =%1$s", new Object[] { new String(Hex.encode(exponent)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PublicEncrypt processBlock error");
				throw e1;
			}
			return outData;
		}

		/**
		 * Removes PKCS#1 v1.5 padding after the private-key operation. A bad padding check comes
		 * back from PKCS1Encoding as a CryptoException, which is logged and replaced here.
		 */
		public byte[] RSAPKCS1PrivateDecrypt(byte[] mod, byte[] pubExp, byte[] privExp, byte[] p, byte[] q, byte[] pExp,
											 byte[] qExp, byte[] crtCoef, byte[] inData) throws CryptoException {
			RSAPrivateCrtKeyParameters privParameters = GenRSAPrivateKey(mod, pubExp, privExp, p, q, pExp, qExp, crtCoef);
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			eng = new PKCS1Encoding(eng);
			eng.init(false, privParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PrivateDecrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				Jlog.writelog("RSAPKCS1PrivateDecrypt", "mod  =%1$s", new Object[] { new String(Hex.encode(mod)) });
				Jlog.writelog("RSAPKCS1PrivateDecrypt", "pubExp =%1$s", new Object[] { new String(Hex.encode(pubExp)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PrivateDecrypt processBlock error");
				throw e1;
			}
			return outData;
		}

		/**
		 * PKCS#1 v1.5 encryption with the private key. With a private key, PKCS1Encoding uses the
		 * fixed-byte padding block type, and the result can be opened with RSAPKCS1PublicDecrypt.
		 */
		public byte[] RSAPKCS1PrivateEncrypt(byte[] mod, byte[] pubExp, byte[] privExp, byte[] p, byte[] q, byte[] pExp,
											 byte[] qExp, byte[] crtCoef, byte[] inData) throws CryptoException {
			RSAPrivateCrtKeyParameters privParameters = GenRSAPrivateKey(mod, pubExp, privExp, p, q, pExp, qExp, crtCoef);
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			// The wrapper chooses the padding block type from the key it receives at init, so the
			// same code path serves both public-key and private-key encryption.
			eng = new PKCS1Encoding(eng);
			eng.init(true, privParameters);
			if (eng.getOutputBlockSize() != ((PKCS1Encoding)eng).getUnderlyingCipher().getOutputBlockSize()) {
				Jlog.writelog("RSAPKCS1PrivateEncrypt", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSAPKCS1PrivateEncrypt inData length is invalid!");
				throw e;
			}
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PrivateEncrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				Jlog.writelog("RSAPKCS1PrivateEncrypt", "mod  =%1$s", new Object[] { new String(Hex.encode(mod)) });
				Jlog.writelog("RSAPKCS1PrivateEncrypt", "pubExp =%1$s", new Object[] { new String(Hex.encode(pubExp)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PrivateEncrypt processBlock error");
				throw e1;
			}
			return outData;
		}

		/**
		 * Counterpart of RSAPKCS1PrivateEncrypt. It applies the public key and strips the padding,
		 * and a malformed block raises the CryptoException below.
		 */
		public byte[] RSAPKCS1PublicDecrypt(byte[] modulus, byte[] exponent, byte[] inData) throws CryptoException {
			RSAKeyParameters pubParameters = GenRSAPublicKey(modulus, exponent);
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			eng = new PKCS1Encoding(eng);
			eng.init(false, pubParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PublicDecrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				Jlog.writelog("RSAPKCS1PublicDecrypt", "modulus  =%1$s", new Object[] { new String(Hex.encode(modulus)) });
				Jlog.writelog("RSAPKCS1PublicDecrypt", "exponent =%1$s", new Object[] { new String(Hex.encode(exponent)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PublicDecrypt processBlock error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Produces a PKCS#1 v1.5 signature over msg. RSADigestSigner hashes the message, wraps the
		 * hash in a DigestInfo and signs it with the CRT key, so the signature is as long as the
		 * modulus in bytes.
		 */
		public byte[] RSASign(int digestAlgo, byte[] mod, byte[] pubExp, byte[] privExp, byte[] p, byte[] q,
							  byte[] pExp, byte[] qExp, byte[] crtCoef, byte[] msg) throws CryptoException {
			RSAPrivateCrtKeyParameters rsaPrivate = GenRSAPrivateKey(mod, pubExp, privExp, p, q, pExp, qExp, crtCoef);
			byte[] outData = null;
			RSADigestSigner signer = null;
			// Maps the AdvConst hash code to a digest, and any unknown code falls back to SHA-1.
			// SM3 is given its object identifier explicitly, so the DigestInfo names SM3.
			if (digestAlgo == AdvConst.ALGO_HASH_SHA1)
				signer = new RSADigestSigner(new SHA1Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_MD5)
				signer = new RSADigestSigner(new MD5Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SM3)
				signer = new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3);
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA224)
				signer = new RSADigestSigner(new SHA224Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA256)
				signer = new RSADigestSigner(new SHA256Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA384)
				signer = new RSADigestSigner(new SHA384Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA512)
				signer = new RSADigestSigner(new SHA512Digest());
			else
				signer = new RSADigestSigner(new SHA1Digest());
			// init must come before update, because the signer resets its digest when it is
			// initialised.
			signer.init(true, rsaPrivate);
			signer.update(msg, 0, msg.length);
			try {
				outData = signer.generateSignature();
			} catch (DataLengthException e) {
				Jlog.writelog("RSASign", "inData   =%1$s", new Object[] { new String(Hex.encode(msg)) });
				Jlog.writelog("RSASign", "mod  =%1$s", new Object[] { new String(Hex.encode(mod)) });
				Jlog.writelog("RSASign", "pubExp =%1$s", new Object[] { new String(Hex.encode(pubExp)) });
				DataLengthException e1 = new DataLengthException("RSASign length error!");
				throw e1;
			} catch (CryptoException e) {
				Jlog.writelog("RSASign", "inData   =%1$s", new Object[] { new String(Hex.encode(msg)) });
				Jlog.writelog("RSASign", "mod  =%1$s", new Object[] { new String(Hex.encode(mod)) });
				Jlog.writelog("RSASign", "pubExp =%1$s", new Object[] { new String(Hex.encode(pubExp)) });
				CryptoException e1 = new CryptoException("RSASign generateSignature error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Returns true only when sign matches a PKCS#1 v1.5 signature over msg under this public
		 * key. digestAlgo must select the same digest the signer used, including the SHA-1
		 * fallback for unknown codes.
		 */
		public boolean RSAVerify(int digestAlgo, byte[] mod, byte[] pubExp, byte[] sign, byte[] msg) {
			RSAKeyParameters pubParameters = GenRSAPublicKey(mod, pubExp);
			RSADigestSigner signer = null;
			// This digest mapping must stay the same as the one in RSASign, or valid signatures
			// will fail to verify.
			if (digestAlgo == AdvConst.ALGO_HASH_SHA1)
				signer = new RSADigestSigner(new SHA1Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_MD5)
				signer = new RSADigestSigner(new MD5Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SM3)
				signer = new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3);
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA224)
				signer = new RSADigestSigner(new SHA224Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA256)
				signer = new RSADigestSigner(new SHA256Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA384)
				signer = new RSADigestSigner(new SHA384Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA512)
				signer = new RSADigestSigner(new SHA512Digest());
			else
				signer = new RSADigestSigner(new SHA1Digest());
			// The signer is initialised for verification with the public key. verifySignature then
			// rehashes msg and compares the result with the decoded DigestInfo.
			signer.init(false, pubParameters);
			signer.update(msg, 0, msg.length);
			return signer.verifySignature(sign);
		}

		/**
		 * Generates a key pair and writes each of the eight components into its own caller buffer
		 * as a 4-byte length followed by the magnitude, the layout that RSAGetKeyParam reads back.
		 * It returns 1 when every write succeeds.
		 */
		public int RSAGenerateKey(int bits, int exponent, byte[] modWithLen, byte[] pubExpWithLen,
								  byte[] privExpWithLen, byte[] pWithLen, byte[] qWithLen, byte[] pExpWithLen,
								  byte[] qExpWithLen, byte[] crtCoefWithLen) throws CryptoException {
			RSAKeyPairGenerator pGen = new RSAKeyPairGenerator();
			// The public exponent comes from the int argument, and each call uses a fresh
			// SecureRandom. The last argument, 25, is the prime certainty passed to the generator.
			RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(BigInteger.valueOf(exponent),
					new SecureRandom(), bits, 25);
			pGen.init(genParam);
			BigInteger pqDiff = null;
			RSAPrivateCrtKeyParameters privKey = null;
			AsymmetricCipherKeyPair pair = null;
			// Regenerates the pair until |p - q| has at least 5 bits, which means it is at least
			// 16. For example, a difference of 15 has bitLength 4 and forces another attempt.
			do {
				pair = pGen.generateKeyPair();
				privKey = (RSAPrivateCrtKeyParameters)pair.getPrivate();
				pqDiff = privKey.getP().subtract(privKey.getQ()).abs();
			}while (pqDiff.bitLength() < 5);

			// The buffers are filled left to right. If one is too small, GenBytes throws
			// DataLengthException, leaving the earlier buffers already written and the later ones
			// untouched.
			if ((GenBytes(privKey.getModulus(), modWithLen) == 0) ||
					(GenBytes(privKey.getPublicExponent(), pubExpWithLen) == 0) ||
					(GenBytes(privKey.getExponent(), privExpWithLen) == 0) ||
					(GenBytes(privKey.getP(), pWithLen) == 0) ||
					(GenBytes(privKey.getQ(), qWithLen) == 0) ||
					(GenBytes(privKey.getDP(), pExpWithLen) == 0) ||
					(GenBytes(privKey.getDQ(), qExpWithLen) == 0) ||
					(GenBytes(privKey.getQInv(), crtCoefWithLen) == 0)) {
				Jlog.writelog("RSAGenerateKey", "bits =%1$d", new Object[] { bits });
				Jlog.writelog("RSAGenerateKey", "modWithLen =%1$d", new Object[] { modWithLen.length });
				Jlog.writelog("RSAGenerateKey", "pubExpWithLen =%1$d", new Object[] { pubExpWithLen.length });
				Jlog.writelog("RSAGenerateKey", "privExpWithLen =%1$d", new Object[] { privExpWithLen.length });
				Jlog.writelog("RSAGenerateKey", "pWithLen =%1$d", new Object[] { pWithLen.length });
				Jlog.writelog("RSAGenerateKey", "qWithLen =%1$d", new Object[] { qWithLen.length });
				Jlog.writelog("RSAGenerateKey", "pExpWithLen =%1$d", new Object[] { pExpWithLen.length });
				Jlog.writelog("RSAGenerateKey", "qExpWithLen =%1$d", new Object[] { qExpWithLen.length });
				Jlog.writelog("RSAGenerateKey", "crtCoefWithLen =%1$d", new Object[] { crtCoefWithLen.length });
				CryptoException e = new CryptoException("RSAGenerateKey GenBytes error!");
				throw e;
			}
			return 1;
		}

		/**
		 * Reads back one GenBytes-style component and returns a new array holding exactly len
		 * bytes. For example, header 00 00 01 00 in a 260-byte buffer yields 256 bytes.
		 */
		public byte[] RSAGetKeyParam(byte[] keyParamWithLen) {
			int len = getIntFromBytes(keyParamWithLen);
			// A length above 2048 bytes, or one larger than the bytes that follow the 4-byte
			// header, gives null instead of an array.
			if (len <= 2048 && len <= keyParamWithLen.length - 4) {
				byte[] retBuf = new byte[len];
				System.arraycopy(keyParamWithLen, 4, retBuf, 0, len);
				return retBuf;
			}
			return null;
		}

		/**
		 * Same as the byte-array RSARawPublic, with the key already built, and on failure only the
		 * input is logged.
		 */
		public byte[] RSARawPublic(RSAKeyParameters pubParameters, byte[] inData) throws CryptoException {
			byte[] outData = null;
			if (inData.length != (pubParameters.getModulus().bitLength() + 7) / 8) {
				Jlog.writelog("RSARawPublic", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSARawPublic inData length is invalid!");
				throw e;
			}
			AsymmetricBlockCipher eng = new RSAEngine();
			eng.init(true, pubParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSARawPublic", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				CryptoException e1 = new CryptoException("RSARawPublic processBlock error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Same as the byte-array RSARawPrivate: the engine is initialised with true, and the input
		 * must be exactly the modulus byte length.
		 */
		public byte[] RSARawPrivate(RSAPrivateCrtKeyParameters priParameters, byte[] inData) throws CryptoException {
			byte[] outData = null;
			if (inData.length != (priParameters.getModulus().bitLength() + 7) / 8) {
				Jlog.writelog("RSARawPrivate", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSARawPrivate inData length is invalid!");
				throw e;
			}
			AsymmetricBlockCipher eng = new RSAEngine();
			eng.init(true, priParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSARawPrivate", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				CryptoException e1 = new CryptoException("RSARawPrivate processBlock error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Object-key form of PKCS#1 v1.5 public encryption, with the same block-size comparison
		 * before processing.
		 */
		public byte[] RSAPKCS1PublicEncrypt(RSAKeyParameters pubParameters, byte[] inData) throws CryptoException {
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			eng = new PKCS1Encoding(eng);
			eng.init(true, pubParameters);
			if (eng.getOutputBlockSize() != ((PKCS1Encoding)eng).getUnderlyingCipher().getOutputBlockSize()) {
				Jlog.writelog("RSAPKCS1PublicEncrypt", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSAPKCS1PublicEncrypt inData length is invalid!");
				throw e;
			}
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PublicEncrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PublicEncrypt processBlock error");
				throw e1;
			}
			return outData;
		}

		/**
		 * Object-key form of PKCS#1 v1.5 private decryption. A padding failure is logged with the
		 * input only and then rethrown as a new CryptoException.
		 */
		public byte[] RSAPKCS1PrivateDecrypt(RSAPrivateCrtKeyParameters privParameters, byte[] inData)
				throws CryptoException {
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			eng = new PKCS1Encoding(eng);
			eng.init(false, privParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PrivateDecrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PrivateDecrypt processBlock error");
				throw e1;
			}
			return outData;
		}

		/**
		 * Object-key form of PKCS#1 v1.5 encryption under the private key, which is the output
		 * opened by RSAPKCS1PublicDecrypt.
		 */
		public byte[] RSAPKCS1PrivateEncrypt(RSAPrivateCrtKeyParameters privParameters, byte[] inData)
				throws CryptoException {
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			eng = new PKCS1Encoding(eng);
			eng.init(true, privParameters);
			if (eng.getOutputBlockSize() != ((PKCS1Encoding)eng).getUnderlyingCipher().getOutputBlockSize()) {
				Jlog.writelog("RSAPKCS1PrivateEncrypt", "inData length =%1$d", new Object[] { inData.length });
				DataLengthException e = new DataLengthException("RSAPKCS1PrivateEncrypt inData length is invalid!");
				throw e;
			}
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PrivateEncrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PrivateEncrypt processBlock error");
				throw e1;
			}
			return outData;
		}

		/**
		 * Object-key form of public-key decryption with PKCS#1 v1.5 unpadding.
		 */
		public byte[] RSAPKCS1PublicDecrypt(RSAKeyParameters pubParameters, byte[] inData) throws CryptoException {
			byte[] outData = null;
			AsymmetricBlockCipher eng = new RSAEngine();
			eng = new PKCS1Encoding(eng);
			eng.init(false, pubParameters);
			try {
				outData = eng.processBlock(inData, 0, inData.length);
			} catch (CryptoException e) {
				Jlog.writelog("RSAPKCS1PublicDecrypt", "inData   =%1$s", new Object[] { new String(Hex.encode(inData)) });
				CryptoException e1 = new CryptoException("RSAPKCS1PublicDecrypt processBlock error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Object-key form of RSASign, with the same digest mapping and the same SHA-1 fallback for
		 * unknown codes.
		 */
		public byte[] RSASign(int digestAlgo, RSAPrivateCrtKeyParameters rsaPrivate, byte[] msg) throws CryptoException {
			byte[] outData = null;
			RSADigestSigner signer = null;
			if (digestAlgo == AdvConst.ALGO_HASH_SHA1)
				signer = new RSADigestSigner(new SHA1Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_MD5)
				signer = new RSADigestSigner(new MD5Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SM3)
				signer = new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3);
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA224)
				signer = new RSADigestSigner(new SHA224Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA256)
				signer = new RSADigestSigner(new SHA256Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA384)
				signer = new RSADigestSigner(new SHA384Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA512)
				signer = new RSADigestSigner(new SHA512Digest());
			else
				signer = new RSADigestSigner(new SHA1Digest());
			signer.init(true, rsaPrivate);
			signer.update(msg, 0, msg.length);
			try {
				outData = signer.generateSignature();
			} catch (DataLengthException e) {
				Jlog.writelog("RSASign", "inData   =%1$s", new Object[] { new String(Hex.encode(msg)) });
				DataLengthException e1 = new DataLengthException("RSASign length error!");
				throw e1;
			} catch (CryptoException e) {
				Jlog.writelog("RSASign", "inData   =%1$s", new Object[] { new String(Hex.encode(msg)) });
				CryptoException e1 = new CryptoException("RSASign generateSignature error!");
				throw e1;
			}
			return outData;
		}

		/**
		 * Object-key form of RSAVerify. It returns false on a mismatch rather than throwing.
		 */
		public boolean RSAVerify(int digestAlgo, RSAKeyParameters pubParameters, byte[] sign, byte[] msg) {
			RSADigestSigner signer = null;
			if (digestAlgo == AdvConst.ALGO_HASH_SHA1)
				signer = new RSADigestSigner(new SHA1Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_MD5)
				signer = new RSADigestSigner(new MD5Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SM3)
				signer = new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3);
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA224)
				signer = new RSADigestSigner(new SHA224Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA256)
				signer = new RSADigestSigner(new SHA256Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA384)
				signer = new RSADigestSigner(new SHA384Digest());
			else if (digestAlgo == AdvConst.ALGO_HASH_SHA512)
				signer = new RSADigestSigner(new SHA512Digest());
			else
				signer = new RSADigestSigner(new SHA1Digest());
			signer.init(false, pubParameters);
			signer.update(msg, 0, msg.length);
			return signer.verifySignature(sign);
		}

		/**
		 * Returns the generated pair. Java passes references by value, so the assignments to
		 * pubKey and privKey below do not reach the caller, who must read the keys from the pair
		 * through RSAGetPublicKey and RSAGetPrivateKey.
		 */
		public AsymmetricCipherKeyPair RSAGenerateKey(int bits, int exponent, RSAKeyParameters pubKey,
													  RSAPrivateCrtKeyParameters privKey) throws CryptoException {
			RSAKeyPairGenerator pGen = new RSAKeyPairGenerator();
			RSAKeyGenerationParameters genParam = new RSAKeyGenerationParameters(BigInteger.valueOf(exponent),
					new SecureRandom(), bits, 25);
			pGen.init(genParam);
			BigInteger pqDiff = null;
			AsymmetricCipherKeyPair pair = null;
			// Uses the same rule as the buffer overload: the pair is redrawn while |p - q| has
			// fewer than 5 bits.
			do {
				pair = pGen.generateKeyPair();
				privKey = (RSAPrivateCrtKeyParameters)pair.getPrivate();
				pubKey = (RSAKeyParameters)pair.getPublic();
				pqDiff = privKey.getP().subtract(privKey.getQ()).abs();
			}while (pqDiff.bitLength() < 5);
			return pair;
		}

		/**
		 * The cast assumes the pair came from an RSA generator; any other key type raises
		 * ClassCastException.
		 */
		public RSAKeyParameters RSAGetPublicKey(AsymmetricCipherKeyPair keyPair){
			return (RSAKeyParameters)keyPair.getPublic();
		}
		/**
		 * Also requires a CRT private key, which is what RSAKeyPairGenerator produces.
		 */
		public RSAPrivateCrtKeyParameters RSAGetPrivateKey(AsymmetricCipherKeyPair keyPair){
			return (RSAPrivateCrtKeyParameters)keyPair.getPrivate();
		}
	}

	/**
	 * Holds one fixed prime-field curve and shares the random source, cipher, signer and key
	 * generator across calls. Each method re-initialises the shared object it uses before relying
	 * on it.
	 */
	public static class SM2 {
		/**
		 * The three hex values are passed to ECCurve.Fp as the field prime, coefficient a and
		 * coefficient b, in that order.
		 */
		private ECCurve.Fp curve = new ECCurve.Fp(
				new BigInteger(1, Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF")),
				new BigInteger(1, Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC")),
				new BigInteger(1, Hex.decode("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93")));

		/**
		 * The domain combines the curve, a base point decoded from an uncompressed encoding
		 * (leading byte 04) and the group order n. Every key this class builds is bound to this
		 * domain.
		 */
		private ECDomainParameters params = new ECDomainParameters(this.curve, this.curve.decodePoint(
				Hex.decode("0432C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0")),
				new BigInteger(1, Hex.decode("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123")));

		/**
		 * Shared by signing, decryption, key agreement and key generation.
		 */
		SecureRandom random = new SecureRandom();

		/**************** 根据SM2标准生成mBar ********************/
		private byte[] SM2GenerateMbar(byte[] Z, byte[] m) {
			// Returns Z followed by m in a new array, or a plain copy of m when Z is null. The
			// signer and verifier hash this combined value, so both sides must pass the same Z.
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

		/**************** 根据SM2标准生成DHkey ********************/
		private byte[] SM2GenerateDHkey(byte[] x, byte[] y, byte[] za, byte[] zb, int keyLen) {
			// Builds x || y || za || zb, with x and y fixed at 32 bytes each, and derives keyLen
			// bytes from it with the SM3 KDF. A null za or zb simply adds nothing.
			byte[] tmpZ = null;
			int xLen = 32, yLen = 32;
			int zaLen = 0, zbLen = 0;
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
			// toByteArray yields 33 bytes only when the top bit is set, and then the first byte is
			// zero and is skipped. Shorter values are right-aligned, so a 31-byte x lands at
			// offset 1 after one zero byte.
			if (x.length == 33 && x[0] == 0) {
				System.arraycopy(x, 1, tmpZ,0, xLen);
			} else {
				System.arraycopy(x, 0, tmpZ,xLen - x.length,x.length);
			}
			offLen += xLen;
			if (y.length == 33 && y[0] == 0) {
				System.arraycopy(y, 1, tmpZ, xLen, yLen);
			} else {
				System.arraycopy(y, 0, tmpZ, xLen + (yLen - y.length), y.length);
			}
			offLen += yLen;
			// The za then zb order is fixed, so swapping the two Z values changes the derived key.
			if (za != null) {
				System.arraycopy(za, 0, tmpZ, offLen, za.length);
				offLen += za.length;
			}
			if (zb != null) {
				System.arraycopy(zb, 0, tmpZ, offLen, zb.length);
			}
			// The length of the new array tells the KDF how many bytes to produce. For example, a
			// keyLen of 16 yields a 16-byte key.
			byte[] key = new byte[keyLen];
			SM3KDF.sm3DriveKey(tmpZ, key);
			return key;
		}

		/**************** 根据SM2标准生成Z ********************/
		public byte[] SM2GenerateZ(byte[] userId, byte[] x, byte[] y) {
			// Computes the identity hash: SM3 over the identity bit length, the identity, a, b,
			// the base point coordinates and the public key coordinates x and y. It returns 32
			// bytes.
			int userIdLen = userId.length * 8;
			byte[] tmpUserId = new byte[2];
			ECPoint G = this.params.getG();
			int offLen = 0;
			// The bit length must fit in two bytes, so the identity can be at most 8191 bytes. The
			// negative test catches int overflow of length times 8 for very large arrays.
			if (userIdLen > 65535 || userIdLen < 0) {
				Jlog.writelog("SM2GenerateZ", "userIdLen =%1$d", new Object[] { userIdLen });
				DataLengthException e = new DataLengthException("SM2GenerateZ userIdLen is invalid error!");
				throw e;
			}
			// x and y must already be 32-byte big-endian coordinates, because they are copied as
			// given, with no padding or trimming.
			if (x.length != 32 || y.length != 32) {
				Jlog.writelog("SM2GenerateZ", "x.length =%1$d", new Object[] { x.length });
				Jlog.writelog("SM2GenerateZ", "y.length =%1$d", new Object[] { y.length });
				DataLengthException e = new DataLengthException("SM2GenerateZ xy length is invalid error!");
				throw e;
			}
			// Writes the bit length big-endian: a 16-byte identity gives 128, stored as 00 80.
			tmpUserId[0] = (byte)(userIdLen >>> 8);
			tmpUserId[1] = (byte)userIdLen;
			// Sized from the raw encodings, sign bytes included. When a sign byte is stripped
			// below, fewer bytes are written than allocated, so the buffer is trimmed at the end.
			byte[] tmpZ = new byte[tmpUserId.length + userId.length + this.curve.getA().toBigInteger().toByteArray().length + this.curve.getB().toBigInteger().toByteArray().length + G.getX().toBigInteger().toByteArray().length + G.getY().toBigInteger().toByteArray().length + x.length +
					y.length];
			offLen = 0;
			System.arraycopy(tmpUserId, 0, tmpZ, offLen, tmpUserId.length);
			offLen += tmpUserId.length;
			System.arraycopy(userId, 0, tmpZ, offLen, userId.length);
			offLen += userId.length;
			// Each curve value drops BigInteger's leading zero sign byte when it encodes to 33
			// bytes. Otherwise it is copied as is.
			if (this.curve.getA().toBigInteger().toByteArray().length == 33 && this.curve.getA().toBigInteger().toByteArray()[0] == 0) {
				System.arraycopy(this.curve.getA().toBigInteger().toByteArray(), 1, tmpZ, offLen, this.curve.getA().toBigInteger().toByteArray().length - 1);
				offLen = offLen + this.curve.getA().toBigInteger().toByteArray().length - 1;
			} else {
				System.arraycopy(this.curve.getA().toBigInteger().toByteArray(), 0, tmpZ, offLen, this.curve.getA().toBigInteger().toByteArray().length);
				offLen += this.curve.getA().toBigInteger().toByteArray().length;
			}
			if (this.curve.getB().toBigInteger().toByteArray().length == 33 && this.curve.getB().toBigInteger().toByteArray()[0] == 0) {
				System.arraycopy(this.curve.getB().toBigInteger().toByteArray(), 1, tmpZ, offLen, this.curve.getB().toBigInteger().toByteArray().length - 1);
				offLen = offLen + this.curve.getB().toBigInteger().toByteArray().length - 1;
			} else {
				System.arraycopy(this.curve.getB().toBigInteger().toByteArray(), 0, tmpZ, offLen, this.curve.getB().toBigInteger().toByteArray().length);
				offLen += this.curve.getB().toBigInteger().toByteArray().length;
			}
			if (G.getX().toBigInteger().toByteArray().length == 33 && G.getX().toBigInteger().toByteArray()[0] == 0) {
				System.arraycopy(G.getX().toBigInteger().toByteArray(), 1, tmpZ, offLen, G.getX().toBigInteger().toByteArray().length - 1);
				offLen = offLen + G.getX().toBigInteger().toByteArray().length - 1;
			} else {
				System.arraycopy(G.getX().toBigInteger().toByteArray(), 0, tmpZ, offLen, G.getX().toBigInteger().toByteArray().length);
				offLen += G.getX().toBigInteger().toByteArray().length;
			}
			if (G.getY().toBigInteger().toByteArray().length == 33 && G.getY().toBigInteger().toByteArray()[0] == 0) {
				System.arraycopy(G.getY().toBigInteger().toByteArray(), 1, tmpZ, offLen, G.getY().toBigInteger().toByteArray().length - 1);
				offLen = offLen + G.getY().toBigInteger().toByteArray().length - 1;
			} else {
				System.arraycopy(G.getY().toBigInteger().toByteArray(), 0, tmpZ, offLen, G.getY().toBigInteger().toByteArray().length);
				offLen += G.getY().toBigInteger().toByteArray().length;
			}
			System.arraycopy(x, 0, tmpZ, offLen, x.length);
			offLen += x.length;
			System.arraycopy(y, 0, tmpZ, offLen, y.length);
			offLen += y.length;
			// Keeps only the offLen bytes actually written, so unused slack from stripped sign
			// bytes is not hashed.
			byte[] zz = new byte[offLen];
			System.arraycopy(tmpZ, 0, zz, 0, offLen);
			SM3Digest sm3 = new SM3Digest();
			sm3.update(zz, 0, zz.length);
			byte[] result = new byte[32];
			sm3.doFinal(result, 0);
			return result;
		}

		/**************** SM2非对称密钥算法之加密 ********************/
		SM2Cipher sm2ED = new SM2Cipher();

		/**
		 * Encrypts message under a public key given as an encoded point that decodePoint accepts.
		 * A null result from the cipher is logged and turned into a CryptoException.
		 */
		public byte[] SM2Encrypt(byte[] message, byte[] pubKey) throws CryptoException {
			ECPublicKeyParameters tmpPubKey = new ECPublicKeyParameters(this.curve.decodePoint(pubKey), this.params);
			// SM2Cipher takes false together with the public key for this path. Because the cipher
			// is shared, init must run on every call.
			sm2ED.init(false, tmpPubKey);
			byte[] C = null;
			if ((C = sm2ED.encrypt(message)) == null) {
				Jlog.writelog("SM2Encrypt", "message   =%1$s", new Object[] { new String(Hex.encode(message)) });
				Jlog.writelog("SM2Encrypt", "pubKey  =%1$s", new Object[] { new String(Hex.encode(pubKey)) });
				CryptoException e = new CryptoException("SM2 encrypt error!");
				throw e;
			}
			return C;
		}

		/**************** SM2非对称密钥算法之解密 ********************/
		public byte[] SM2Decrypt(byte[] cipher, byte[] priKey) throws CryptoException {
			// The private key is read as an unsigned big-endian scalar and paired with the shared
			// random source before the shared cipher is re-initialised.
			ECPrivateKeyParameters tmpPriKey = new ECPrivateKeyParameters(new BigInteger(1, priKey), this.params);
			ParametersWithRandom param = new ParametersWithRandom(tmpPriKey, this.random);
			// The flag is true for the decrypt path here, the opposite of SM2Encrypt.
			sm2ED.init(true, param);
			byte[] m = null;
			if ((m = sm2ED.decrypt(cipher)) == null) {
				Jlog.writelog("SM2Decrypt", "cipher   =%1$s", new Object[] { new String(Hex.encode(cipher)) });
				CryptoException e = new CryptoException("SM2 decrypt error!");
				throw e;
			}
			return m;
		}

		/**************** SM2非对称密钥算法之数字签名 ********************/
		SM2Signer smSV = new SM2Signer();

		/**
		 * Signs Z || message and returns r || s, each left-padded to 32 bytes, for a 64-byte
		 * result that SM2Verify expects.
		 */
		public byte[] SM2Signature(byte[] message, byte[] priKey, byte[] Z) {
			ECPrivateKeyParameters tmpPriKey = new ECPrivateKeyParameters(new BigInteger(1, priKey), this.params);
			// Passing null for Z signs the bare message, and the verifier must then also pass
			// null.
			byte[] mBar = SM2GenerateMbar(Z, message);
			ParametersWithRandom param = new ParametersWithRandom(tmpPriKey, this.random);
			smSV.init(true, param);
			BigInteger[] sign = smSV.generateSignature(mBar);
			byte[] m = new byte[64];
			// Each component is fitted into a 32-byte slot. A 33-byte encoding drops its zero sign
			// byte, and a shorter one is right-aligned: a 31-byte r goes to offset 1, and the
			// array's initial zero fills offset 0.
			if (sign[0].toByteArray().length == 33 && sign[0].toByteArray()[0] == 0) {
				System.arraycopy(sign[0].toByteArray(), 1, m, 0, 32);
			} else {
				System.arraycopy(sign[0].toByteArray(), 0, m, 32 - sign[0].toByteArray().length, sign[0].toByteArray().length);
			}
			if (sign[1].toByteArray().length == 33 && sign[1].toByteArray()[0] == 0) {
				System.arraycopy(sign[1].toByteArray(), 1, m, 32, 32);
			} else {
				System.arraycopy(sign[1].toByteArray(), 0, m, 64 - sign[1].toByteArray().length, sign[1].toByteArray().length);
			}
			return m;
		}

		/**
		 * Uses the same Z handling and 64-byte r || s layout as SM2Signature, but takes the
		 * signer's _forRaw generation path.
		 */
		public byte[] SM2Signature_raw(byte[] message, byte[] priKey, byte[] Z) {
			ECPrivateKeyParameters tmpPriKey = new ECPrivateKeyParameters(new BigInteger(1, priKey), this.params);
			byte[] mBar = SM2GenerateMbar(Z, message);
			ParametersWithRandom param = new ParametersWithRandom(tmpPriKey, this.random);
			smSV.init(true, param);
			// Pairs with SM2Verify_raw; a signature from this path is checked through
			// verifySignature_forRaw.
			BigInteger[] sign = smSV.generateSignature_forRaw(mBar);
			byte[] m = new byte[64];
			if (sign[0].toByteArray().length == 33 && sign[0].toByteArray()[0] == 0) {
				System.arraycopy(sign[0].toByteArray(), 1, m, 0, 32);
			} else {
				System.arraycopy(sign[0].toByteArray(), 0, m, 32 - sign[0].toByteArray().length, sign[0].toByteArray().length);
			}
			if (sign[1].toByteArray().length == 33 && sign[1].toByteArray()[0] == 0) {
				System.arraycopy(sign[1].toByteArray(), 1, m, 32, 32);
			} else {
				System.arraycopy(sign[1].toByteArray(), 0, m, 64 - sign[1].toByteArray().length, sign[1].toByteArray().length);
			}
			return m;
		}

		/**************** SM2非对称密钥算法之数字验签 ********************/
		public boolean SM2Verify(byte[] message, byte[] signature, byte[] pubKey, byte[] Z) {
			// The public key is decoded before the length check, so a malformed point fails there
			// first.
			ECPublicKeyParameters tmpPubKey = new ECPublicKeyParameters(this.curve.decodePoint(pubKey), this.params);
			// Only a 64-byte r || s signature is accepted; any other length is logged and raises
			// DataLengthException.
			if (signature.length != 64) {
				Jlog.writelog("SM2GenerateZ", "signature.length =%1$d", new Object[] { signature.length });
				Jlog.writelog("SM2Verify", "message   =%1$s", new Object[] { new String(Hex.encode(message)) });
				Jlog.writelog("SM2Verify", "signature  =%1$s", new Object[] { new String(Hex.encode(signature)) });
				Jlog.writelog("SM2Verify", "pubKey  =%1$s", new Object[] { new String(Hex.encode(pubKey)) });
				Jlog.writelog("SM2Verify", "Z  =%1$s", new Object[] { Z == null ? null : new String(Hex.encode(Z)) });
				DataLengthException e = new DataLengthException("SM2Verify signature length error!");
				throw e;
			}
			byte[] mBar = SM2GenerateMbar(Z, message);
			smSV.init(false, tmpPubKey);
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			// The first 32 bytes are r and the last 32 bytes are s, both read as unsigned values.
			System.arraycopy(signature, 0, r, 0, 32);
			System.arraycopy(signature, 32, s, 0, 32);
			return smSV.verifySignature(mBar, new BigInteger(1, r), new BigInteger(1, s));
		}

		/**
		 * Same checks and layout as SM2Verify, but it calls the signer's _forRaw verification,
		 * which matches SM2Signature_raw.
		 */
		public boolean SM2Verify_raw(byte[] message, byte[] signature, byte[] pubKey, byte[] Z) {
			ECPublicKeyParameters tmpPubKey = new ECPublicKeyParameters(this.curve.decodePoint(pubKey), this.params);
			if (signature.length != 64) {
				Jlog.writelog("SM2GenerateZ", "signature.length =%1$d", new Object[] { signature.length });
				Jlog.writelog("SM2Verify", "message   =%1$s", new Object[] { new String(Hex.encode(message)) });
				Jlog.writelog("SM2Verify", "signature  =%1$s", new Object[] { new String(Hex.encode(signature)) });
				Jlog.writelog("SM2Verify", "pubKey  =%1$s", new Object[] { new String(Hex.encode(pubKey)) });
				Jlog.writelog("SM2Verify", "Z  =%1$s", new Object[] { Z == null ? null : new String(Hex.encode(Z)) });
				DataLengthException e = new DataLengthException("SM2Verify signature length error!");
				throw e;
			}
			byte[] mBar = SM2GenerateMbar(Z, message);
			smSV.init(false, tmpPubKey);
			byte[] r = new byte[32];
			byte[] s = new byte[32];
			System.arraycopy(signature, 0, r, 0, 32);
			System.arraycopy(signature, 32, s, 0, 32);
			// Returns the signer's answer directly; a mismatch is reported as false rather than
			// thrown.
			return smSV.verifySignature_forRaw(mBar, new BigInteger(1, r), new BigInteger(1, s));
		}

		/**************** SM2非对称密钥算法之密钥协商 ********************/
		ECKeyPairGenerator pGen = new ECKeyPairGenerator();

		/**
		 * Derives a shared key of keyLen bytes from this side's static and temporary private keys
		 * and the peer's static and temporary public keys. Both parties must pass orgZ and rspZ in
		 * the same order to arrive at the same key.
		 */
		public byte[] SM2DHKey(byte[] selfPriKey, byte[] selfPriKeyRnd, byte[] peerPubKey, byte[] peerPubKeyRnd,
				byte[] orgZ, byte[] rspZ, int keyLen) {
			this.pGen.init(new ECKeyGenerationParameters(this.params, this.random));
			// Private scalars are read unsigned; public keys must be point encodings that
			// decodePoint accepts.
			ECPrivateKeyParameters selfStaticPriKey = new ECPrivateKeyParameters(new BigInteger(1, selfPriKey), this.params);
			ECPrivateKeyParameters selfTempPriKey = new ECPrivateKeyParameters(new BigInteger(1, selfPriKeyRnd), this.params);
			ECPublicKeyParameters peerTempPubKey = new ECPublicKeyParameters(this.curve.decodePoint(peerPubKeyRnd), this.params);
			ECPublicKeyParameters peerStaticPubKey = new ECPublicKeyParameters(this.curve.decodePoint(peerPubKey), this.params);
			SM2DHBasicAgreement u = new SM2DHBasicAgreement();
			// The MQV container carries the static and temporary private keys; the temporary
			// public key slot is given as null.
			u.init(new MQVPrivateParameters(selfStaticPriKey, selfTempPriKey, null));
			// The agreement returns a curve point rather than a scalar, and its coordinates feed
			// the KDF.
			ECPoint ux = u.Sm2calculateAgreement(new MQVPublicParameters(peerStaticPubKey, peerTempPubKey));
			// The coordinates are passed as toByteArray encodings, which SM2GenerateDHkey
			// normalises to 32 bytes each.
			return
					SM2GenerateDHkey(ux.getX().toBigInteger().toByteArray(), ux.getY().toBigInteger().toByteArray(), orgZ, rspZ, keyLen);
		}

		/**************** SM2非对称密钥算法之密钥对生成 ********************/
		public byte[] SM2GenerateKey() {
			// Returns a fresh key as d || 04 || x || y, which is 32 + 1 + 32 + 32 = 97 bytes, so
			// the slice from offset 32 is an uncompressed point that SM2Encrypt and SM2Verify can
			// decode.
			BigInteger n = this.params.getN();
			int nBitLength = n.bitLength();
			BigInteger d = null;
			int xLen = 0, yLen = 0, dLen = 0;
			ECPoint.Fp Q = null;
			// Draws d until it is nonzero, below n, and d, Q.x and Q.y each encode to exactly 32
			// bytes. This rejects values whose top bit is set (33-byte encodings) and values that
			// are too short, so fixed offsets can be used below.
			do {
				d = new BigInteger(nBitLength, this.random);
				if (!d.equals(BigInteger.ZERO) && d.compareTo(n) < 0) {
					Q = (ECPoint.Fp)this.params.getG().multiply(d);
					xLen = Q.getX().toBigInteger().toByteArray().length;
					yLen = Q.getY().toBigInteger().toByteArray().length;
					dLen = d.toByteArray().length;
				}
			} while (xLen != 32 || yLen != 32 || dLen != 32 || d.toByteArray().length != 32);
			// The length check has fixed all three sizes at 32 bytes, so plain copies fill the
			// array with no padding.
			byte[] key = new byte[dLen + xLen + yLen + 1];
			System.arraycopy(d.toByteArray(), 0, key, 0, dLen);
			// Marks the point as uncompressed, the form decodePoint expects in the other SM2
			// methods.
			key[dLen] = 4;
			System.arraycopy(Q.getX().toBigInteger().toByteArray(), 0, key, dLen + 1, xLen);
			System.arraycopy(Q.getY().toBigInteger().toByteArray(), 0, key, dLen + xLen + 1, yLen);
			return key;
		}
	}
}
