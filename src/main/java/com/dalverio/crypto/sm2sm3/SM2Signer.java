package com.dalverio.crypto.sm2sm3;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2数字签名与验签 (GB/T 32918.2). The plain pair hashes mBar = Z || M with SM3 to get e; the
 * _forRaw pair takes mBar as e itself, already hashed by the caller.
 */
public class SM2Signer {
	private ECKeyParameters key;
	private SecureRandom random;

	/**
	 * Signing takes the private key wrapped in ParametersWithRandom; verifying takes the public key.
	 */
	public void init(boolean forSigning, CipherParameters param) {
		if (forSigning) {
			random = ((ParametersWithRandom) param).getRandom();
			key = (ECKeyParameters) ((ParametersWithRandom) param).getParameters();
		} else {
			key = (ECKeyParameters) param;
		}
	}

	public BigInteger[] generateSignature(byte[] mBar) {
		return sign(sm3(mBar));
	}

	public BigInteger[] generateSignature_forRaw(byte[] mBar) {
		return sign(new BigInteger(1, mBar));
	}

	public boolean verifySignature(byte[] mBar, BigInteger r, BigInteger s) {
		return verify(sm3(mBar), r, s);
	}

	public boolean verifySignature_forRaw(byte[] mBar, BigInteger r, BigInteger s) {
		return verify(new BigInteger(1, mBar), r, s);
	}

	private BigInteger sm3(byte[] mBar) {
		SM3Digest sm3 = new SM3Digest();
		sm3.update(mBar, 0, mBar.length);
		byte[] e = new byte[32];
		sm3.doFinal(e, 0);
		return new BigInteger(1, e);
	}

	/**
	 * r = (e + x1) mod n with (x1, y1) = [k]G, s = ((1 + d)^-1 * (k - r * d)) mod n; k is drawn
	 * again when r = 0, r + k = n or s = 0.
	 */
	private BigInteger[] sign(BigInteger e) {
		ECDomainParameters params = key.getParameters();
		BigInteger n = params.getN();
		BigInteger d = ((ECPrivateKeyParameters) key).getD();
		while (true) {
			BigInteger k = new BigInteger(n.bitLength(), random);
			if (k.signum() == 0 || k.compareTo(n) >= 0)
				continue;
			BigInteger x1 = params.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			BigInteger r = e.add(x1).mod(n);
			if (r.signum() == 0 || r.add(k).equals(n))
				continue;
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0)
				return new BigInteger[] { r, s };
		}
	}

	/**
	 * Accepts when r and s lie in [1, n-1], t = (r + s) mod n is not 0 and (e + x1) mod n = r,
	 * with (x1, y1) = [s]G + [t]P.
	 */
	private boolean verify(BigInteger e, BigInteger r, BigInteger s) {
		ECDomainParameters params = key.getParameters();
		BigInteger n = params.getN();
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0)
			return false;
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0)
			return false;
		ECPoint x1y1 = params.getG().multiply(s).add(((ECPublicKeyParameters) key).getQ().multiply(t)).normalize();
		return e.add(x1y1.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}
}
