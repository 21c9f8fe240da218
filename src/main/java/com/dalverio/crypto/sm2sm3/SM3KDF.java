/*
 * Fills a caller-sized key buffer from a seed by running Bouncy Castle's KDF2 byte generator over
 * SM3 with empty shared info.
 */
package com.dalverio.crypto.sm2sm3;

import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

public class SM3KDF {
	private static void caculatekey(DerivationFunction kdf,KDFParameters kdfParam,byte[] key){
		kdf.init(kdfParam);
		kdf.generateBytes(key, 0, key.length);		
	}

	public static void sm3DriveKey(byte[] keySeed,byte[] key){
		KDF2BytesGenerator kdf=new KDF2BytesGenerator(new SM3Digest());
		// The output length comes from key.length, so callers size the buffer to the key they
		// need.
		KDFParameters kdfParam=new KDFParameters(keySeed,new byte[0]);
		caculatekey(kdf,kdfParam,key);
		
	}
	

}
