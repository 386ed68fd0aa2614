/*
 * Computes a square root of n modulo an odd prime p using Cipolla's method. It finds an a for
 * which a^2 - n is a non-residue, then raises a + w to the power (p+1)/2 in the extension where
 * w^2 = a^2 - n. cul stores n, p and a in fields that mul reads, so they must be set before the
 * extension-field power runs.
 */
package com.ixsalin.cryptography.ec;

import java.math.BigInteger;

public class QuadraticResidue {

    /**
     * Element a + b*w of the extension field, where w^2 = mA^2 - mN.
     */
    public static class Expnum {
        private final BigInteger mA;
        private final BigInteger mB;

        public Expnum(BigInteger a, BigInteger b) {
            this.mA = a;
            this.mB = b;
        }

        public BigInteger getA() {
            return mA;
        }

        public BigInteger getB() {
            return mB;
        }
    }

    private BigInteger mA;
    private BigInteger mN;
    private BigInteger mP;

    private BigInteger findA(BigInteger n, BigInteger p) {
        BigInteger a = BigInteger.ZERO;
        // Linear search upward from 0; a is accepted when legendre gives p - 1, which marks a^2 -
        // n as a non-residue. If none is found below p, the method returns -1.
        while (a.compareTo(p) < 0) {
            BigInteger punkte = a.multiply(a)
                    .subtract(n);
            BigInteger check = legendre(punkte, p);
            if (check.compareTo(p.subtract(BigInteger.ONE)) == 0) {
                return a;
            }
            a = a.add(BigInteger.ONE);
        }
        return BigInteger.valueOf(-1);
    }

    private BigInteger legendre(BigInteger a, BigInteger p) {
        // Euler's criterion: a^((p-1)/2) mod p, which is 1 for a residue, p - 1 for a non-residue
        // and 0 when p divides a.
        return qpow(mod(a, p), p.subtract(BigInteger.ONE).divide(BigInteger.valueOf(2)), p);
    }

    private BigInteger mod(BigInteger a, BigInteger b) {
        return a.mod(b).add(b).mod(b);
    }

    private Expnum mul(Expnum left, Expnum right) {
        BigInteger a1 = left.getA();
        BigInteger b1 = left.getB();
        BigInteger a2 = right.getA();
        BigInteger b2 = right.getB();
        BigInteger qNotResidue = mA.multiply(mA).subtract(mN);
        // (a1 + b1 w)(a2 + b2 w) = a1 a2 + b1 b2 w^2 + (a1 b2 + b1 a2) w, with w^2 replaced by
        // mA^2 - mN.
        BigInteger tmp = b1.multiply(b2).mod(mP).multiply(qNotResidue);
        BigInteger a = a1.multiply(a2).add(tmp).mod(mP);
        BigInteger b = b1.multiply(a2).add(a1.multiply(b2)).mod(mP);
        return new Expnum(a, b);
    }

    private Expnum qpow(Expnum a, BigInteger b) {
        Expnum ans = new Expnum(BigInteger.ONE, BigInteger.ZERO);
        while (b.compareTo(BigInteger.ZERO) != 0) {
            if (b.and(BigInteger.ONE).compareTo(BigInteger.ZERO) != 0) // 位运算
                ans = mul(ans, a);
            a = mul(a, a);
            b = b.shiftRight(1); // 移位,相当于除以2
        }
        return ans;
    }

    public BigInteger cul(BigInteger n, BigInteger p) {
        BigInteger mod = n.mod(p);
        // An n divisible by p has root 0, and a non-residue yields -1.
        if (mod.compareTo(BigInteger.ZERO) == 0) {
            return BigInteger.ZERO;
        }
        if (legendre(n, p).compareTo(BigInteger.ONE) != 0) {
            return BigInteger.valueOf(-1);
        }
        mN = n;
        mP = p;
        mA = findA(n, p);
        Expnum a = new Expnum(
                mA,
                BigInteger.ONE
        );
        BigInteger b = p.add(BigInteger.ONE).divide(BigInteger.valueOf(2));
        // Example with n = 2 and p = 7: legendre gives 2^3 mod 7 = 1; findA returns 0 because
        // (-2)^3 mod 7 = 6; then w^4 = (-2)^2 = 4, so the result is 4, and indeed 4^2 = 16 ≡ 2
        // (mod 7).
        return mod(qpow(a, b).getA(), p);
    }

    private BigInteger qpow(BigInteger a, BigInteger b, BigInteger q) {
        BigInteger ans = BigInteger.ONE;
        a = a.mod(q);
        while (b.compareTo(BigInteger.ZERO) != 0) {
            if (b.and(BigInteger.ONE).compareTo(BigInteger.ZERO) != 0) // 位运算
                ans = ans.multiply(a).mod(q);

            a = a.multiply(a).mod(q);
            b = b.shiftRight(1); // 移位,相当于除以2
        }
        return ans;
    }
}
