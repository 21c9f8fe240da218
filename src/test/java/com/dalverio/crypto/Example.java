/*
 * Runs each public helper once and prints the results. An SM2 key is split into its scalar and its
 * point, then used to sign and to encrypt; an RSA pair then makes a PKCS#1 encryption round trip.
 * Signing and verifying must be given the same Z, which is computed once from the ID and the
 * point's coordinates.
 */
package com.dalverio.crypto;

import com.dalverio.crypto.adv.Asymmetric;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * Example: an SM2 key, a signature and an encryption with it, and an RSA PKCS#1 round trip.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Asymmetric.SM2 sm2 = new Asymmetric.SM2();
		byte[] key = sm2.SM2GenerateKey();
		// The 97-byte key is the 32-byte private scalar followed by the uncompressed point 04 || x
		// || y, so x sits at bytes 33 to 64 and y at bytes 65 to 96.
		byte[] d = Arrays.copyOfRange(key, 0, 32);
		byte[] pub = Arrays.copyOfRange(key, 32, 97);
		byte[] z = sm2.SM2GenerateZ("1234567812345678".getBytes(), Arrays.copyOfRange(key, 33, 65), Arrays.copyOfRange(key, 65, 97));
		byte[] msg = "hello, SM2".getBytes("UTF-8");
		System.out.println("SM2 public key: " + Hex.toHexString(pub));

		byte[] sign = sm2.SM2Signature(msg, d, z);
		System.out.println("SM2 signature:  " + Hex.toHexString(sign));
		System.out.println("SM2 verified:   " + sm2.SM2Verify(msg, sign, pub, z));

		byte[] cipher = sm2.SM2Encrypt(msg, pub);
		System.out.println("SM2 ciphertext: " + Hex.toHexString(cipher));
		System.out.println("SM2 decrypted:  " + new String(sm2.SM2Decrypt(cipher, d), "UTF-8"));

		Asymmetric.RSA rsa = new Asymmetric.RSA();
		AsymmetricCipherKeyPair pair = rsa.RSAGenerateKey(2048, 65537, null, null);
		byte[] rsaCipher = rsa.RSAPKCS1PublicEncrypt(rsa.RSAGetPublicKey(pair), "hello, RSA".getBytes("UTF-8"));
		System.out.println("RSA decrypted:  " + new String(rsa.RSAPKCS1PrivateDecrypt(rsa.RSAGetPrivateKey(pair), rsaCipher), "UTF-8"));
	}
}
