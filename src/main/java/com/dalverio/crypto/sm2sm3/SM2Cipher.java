package com.dalverio.crypto.sm2sm3;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.security.SecureRandom;

/**
 * SM2公钥加密与私钥解密, handed on to Bouncy Castle's SM2Engine. The ciphertext is C1 || C2 || C3.
 */
public class SM2Cipher {
	private SM2Engine engine = new SM2Engine();
	private SecureRandom random = new SecureRandom();

	/**
	 * forDecryption false takes the bare public key; true takes the private key wrapped in
	 * ParametersWithRandom.
	 */
	public void init(boolean forDecryption, CipherParameters param) {
		if (forDecryption) {
			engine.init(false, ((ParametersWithRandom) param).getParameters());
		} else {
			engine.init(true, new ParametersWithRandom(param, random));
		}
	}

	/**
	 * 公钥加密; null on failure.
	 */
	public byte[] encrypt(byte[] message) {
		return process(message);
	}

	/**
	 * 私钥解密; null when the ciphertext is damaged or was made for another key.
	 */
	public byte[] decrypt(byte[] cipher) {
		return process(cipher);
	}

	private byte[] process(byte[] in) {
		try {
			return engine.processBlock(in, 0, in.length);
		} catch (Exception e) {
			return null;
		}
	}
}
