/*
 * Wraps a JDK ECPoint together with the ECParameterSpec of its curve, so point arithmetic,
 * encoding and key conversion always carry the curve along. Instances never change: the static
 * factories and the add, dbl and multiply methods each build a new object, passing the curve from
 * the spec and the raw points to EllipticCurveOverFpHelper. Of the factories, only
 * create(ECParameterSpec, ECPoint) checks here that the point lies on the curve. Coordinates are
 * exported as fixed-length unsigned big-endian byte arrays sized from the field, and toString
 * renders them as hex.
 */
package com.ixsalin.cryptography.ec;

import com.ixsalin.cryptography.util.HexStringUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

/**
 * 椭圆曲线上的点对象
 */
public class EllipticCurvePoint {
    /**
     * Text that toString returns for the point at infinity, which has no affine coordinates to
     * print.
     */
    private static final String INFINITY = "INF";


    /**
     * Both fields are set once in the private constructor; mECParameterSpec supplies the curve for
     * every helper call and is compared part by part in add and equals.
     */
    private final ECPoint mECPoint;
    private final ECParameterSpec mECParameterSpec;

    private EllipticCurvePoint(ECParameterSpec ecParameterSpec,
                               ECPoint ecPoint) {
        this.mECPoint = ecPoint;
        this.mECParameterSpec = ecParameterSpec;
    }

    /**
     * 检查两个椭圆曲线参数列表是否相等
     *
     * @param x x
     * @return x == mECParameterSpec
     */
    private boolean equalsECParameterSpec(ECParameterSpec x) {
        // Compares generator, order, cofactor and curve one by one rather than calling equals on
        // the spec objects, so two separately built specs with the same values count as the same
        // curve.
        return this.mECParameterSpec.getGenerator().equals(x.getGenerator()) &&
                this.mECParameterSpec.getOrder().equals(x.getOrder()) &&
                this.mECParameterSpec.getCofactor() == x.getCofactor() &&
                this.mECParameterSpec.getCurve().equals(x.getCurve());
    }

    /**
     * 创建一个椭圆曲线点对象
     *
     * @param ecPublicKey ec公钥
     * @return 椭圆曲线点对象
     */
    public static EllipticCurvePoint create(ECPublicKey ecPublicKey) {
        // Takes the params and the point straight from the key, with no on-curve check.
        return new EllipticCurvePoint(ecPublicKey.getParams(), ecPublicKey.getW());
    }

    /**
     * 创建一个椭圆曲线点对象
     *
     * @param ecParameterSpec 椭圆曲线参数
     * @param ecPoint         椭圆曲线上的点
     * @return 椭圆曲线点对象
     */
    public static EllipticCurvePoint create(ECParameterSpec ecParameterSpec, ECPoint ecPoint) throws InvalidKeySpecException {
        // A point the helper finds off the curve ends in InvalidKeySpecException, and no object is
        // built for it.
        if (EllipticCurveOverFpHelper.isOnCurve(ecParameterSpec.getCurve(), ecPoint)) {
            return new EllipticCurvePoint(ecParameterSpec, ecPoint);
        }
        throw new InvalidKeySpecException("Point is not on curve");
    }

    /**
     * 创建一个椭圆曲线点对象
     *
     * @param ecParameterSpec  椭圆曲线参数
     * @param encodedEcECPoint 椭圆曲线上的点-编码内容
     * @return 椭圆曲线点对象
     */
    public static EllipticCurvePoint createFromEncodedPoint(ECParameterSpec ecParameterSpec, byte[] encodedEcECPoint) throws InvalidKeySpecException {
        // Decoding is left entirely to the helper; no separate on-curve check is made here, unlike
        // create(ECParameterSpec, ECPoint).
        ECPoint ecPoint = EllipticCurveOverFpHelper.decodePoint(ecParameterSpec.getCurve(), encodedEcECPoint);
        return new EllipticCurvePoint(ecParameterSpec, ecPoint);
    }

    /**
     * 创建一个椭圆曲线点对象
     *
     * @param ecParameterSpec 椭圆曲线参数
     * @param privateKey      椭圆曲线的私钥
     * @return 椭圆曲线点对象
     */
    public static EllipticCurvePoint createFromPrivateValue(ECParameterSpec ecParameterSpec, BigInteger privateKey) {
        // The point is privateKey times the spec's generator; no range check on privateKey is made
        // here.
        ECPoint ecPoint = ecParameterSpec.getGenerator();
        ecPoint = EllipticCurveOverFpHelper.multiply1(ecParameterSpec.getCurve(), privateKey, ecPoint);
        return new EllipticCurvePoint(ecParameterSpec, ecPoint);
    }

    /**
     * 两个椭圆曲线上的点相加
     *
     * @param ecPoint 一个椭圆曲线上的点
     * @return <pre>this.mECPoint.add(ecPoint.getECPoint());</pre>
     */
    public EllipticCurvePoint add(EllipticCurvePoint ecPoint) throws InvalidKeySpecException {
        // Both points must share generator, order, cofactor and curve; mixing curves throws before
        // any arithmetic is done.
        if (!equalsECParameterSpec(ecPoint.mECParameterSpec)) {
            throw new InvalidKeySpecException("Points on different curves cannot be added");
        }
        ECPoint tmpECPoint = ecPoint.getECPoint();
        // The sum is computed on this point's curve, and the argument's raw point is passed in
        // unchanged.
        tmpECPoint = EllipticCurveOverFpHelper.add1(this.mECParameterSpec.getCurve(), this.mECPoint, tmpECPoint);
        return new EllipticCurvePoint(this.mECParameterSpec, tmpECPoint);
    }

    /**
     * 两个相同的椭圆曲线上的同个点相加
     *
     * @return <pre>this.mECPoint.add(this.mECPoint);</pre>
     */
    public EllipticCurvePoint dbl() {
        // Doubling goes through the helper's dbl1 rather than through add1 with the same point
        // twice.
        ECPoint tmpECPoint = EllipticCurveOverFpHelper.dbl1(this.mECParameterSpec.getCurve(), this.mECPoint);
        return new EllipticCurvePoint(this.mECParameterSpec, tmpECPoint);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs both the same curve parameters and an equal ECPoint, so identical
        // coordinates on two different curves are not equal.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EllipticCurvePoint)) {
            return false;
        }
        EllipticCurvePoint x = ((EllipticCurvePoint) obj);
        return equalsECParameterSpec(x.mECParameterSpec) && this.mECPoint.equals(x.mECPoint);
    }

    /**
     * 把一个BigInteger的字节数组成无符号整数
     *
     * @param input 输入
     * @param size  期望的大小
     * @return 无符号整数
     */
    private byte[] toUnsignedByteArray(BigInteger input, int size) {
        // BigInteger.toByteArray gives signed big-endian two's complement, so a value with its top
        // bit set gains a leading zero byte, and a small value comes out shorter than size.
        byte[] originArray = input.toByteArray();
        if (originArray.length == size) {
            return originArray;
        }
        byte[] arrayWithDesiredLength = new byte[size];
        // Trims or pads on the left. For size 32, a 33-byte array gives startIndex 1, so bytes
        // 1..32 go to positions 0..31 and the extra leading byte is dropped; a 31-byte array gives
        // startIndex -1, so its bytes land at 1..31 and position 0 stays zero.
        int startIndex = originArray.length - size;
        System.arraycopy(originArray,
                Math.max(startIndex, 0),
                arrayWithDesiredLength,
                startIndex > 0 ? 0 : -startIndex,
                Math.min(originArray.length, size));
        return arrayWithDesiredLength;
    }

    /**
     * X坐标的具体的值
     *
     * @return 椭圆曲线上的点的X坐标
     */
    public byte[] getAffineX() {
        int fieldSize = mECParameterSpec.getCurve().getField().getFieldSize();
        // Rounds the field size up to whole bytes: a 256-bit field gives 32 bytes, and a 521-bit
        // field gives (521+7)/8 = 66 bytes.
        int desiredLength = (fieldSize + 7) / 8;
        return toUnsignedByteArray(mECPoint.getAffineX(), desiredLength);
    }

    /**
     * Y坐标的具体的值
     *
     * @return 椭圆曲线上的点的Y坐标
     */
    public byte[] getAffineY() {
        int fieldSize = mECParameterSpec.getCurve().getField().getFieldSize();
        // Uses the same length as getAffineX, so X and Y always have matching widths.
        int desiredLength = (fieldSize + 7) / 8;
        return toUnsignedByteArray(mECPoint.getAffineY(), desiredLength);
    }

    /**
     * 获取椭圆曲线上点对象
     *
     * @return Java中的ECPoint
     */
    public ECPoint getECPoint() {
        return mECPoint;
    }

    /**
     * @param compressed 是否使用压缩编码
     * @return 编码后的点
     */
    public byte[] getEncoded(boolean compressed) {
        // The infinity point has no coordinates, so it is encoded as a single zero byte instead of
        // being passed to the helper.
        if (this.isInfinity()) {
            return new byte[1];
        }
        return EllipticCurveOverFpHelper.encodePoint1(this.mECParameterSpec.getCurve(), this.mECPoint, compressed);
    }

    /**
     * 获取椭圆曲线的起始点
     *
     * @return {@link #mECParameterSpec}的生成点
     */
    public EllipticCurvePoint getGenerator() {
        // Builds a new wrapper around the spec's generator on the same curve, without an on-curve
        // check.
        return new EllipticCurvePoint(mECParameterSpec, mECParameterSpec.getGenerator());
    }

    /**
     * 获取椭圆曲线的参数
     *
     * @return 椭圆曲线的参数
     */
    public ECParameterSpec getParams() {
        return mECParameterSpec;
    }

    /**
     * 获得椭圆曲线上点对象对应的公钥
     *
     * @return 椭圆曲线上点的公钥
     * @throws InvalidKeySpecException 非法的参数
     */
    public ECPublicKey getPublicKey() throws InvalidKeySpecException {
        // KeyFactory "EC" builds the key from this point and spec. generatePublic may itself throw
        // InvalidKeySpecException, and a missing EC algorithm is wrapped in that same type, so
        // callers handle a single checked exception.
        ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(this.mECPoint, this.mECParameterSpec);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            return (ECPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the point together with the same four spec parts that equals compares, which
        // keeps equal objects hashing alike.
        return Objects.hash(mECPoint, mECParameterSpec.getGenerator(), mECParameterSpec.getOrder(),
                mECParameterSpec.getCofactor(), mECParameterSpec.getCurve());
    }

    /**
     * 当前坐标是否为椭圆曲线的生成点
     *
     * @return true:当前的椭圆曲线点对象表示的点是生成点，否则不是
     */
    public boolean isGenerator() {
        ECPoint ecPoint = mECParameterSpec.getGenerator();
        // Uses ECPoint.equals against the spec's generator, so a match needs exactly the
        // generator's coordinates.
        return this.mECPoint.equals(ecPoint);
    }

    /**
     * 当前坐标是否在无穷远处
     *
     * @return true:当前的椭圆曲线点对象表示的点是无穷远点
     */
    public boolean isInfinity() {
        // Identity comparison with the JDK's shared POINT_INFINITY instance; only that instance is
        // recognised as infinity.
        return mECPoint == ECPoint.POINT_INFINITY;
    }

    /**
     * 点乘
     *
     * @param s 要乘以的数
     * @return <pre>this.mECPoint.multiply(s)</pre>
     */
    public EllipticCurvePoint multiply(BigInteger s) {
        // Multiplies by s on the same curve and wraps the result with the same spec; this object
        // is left unchanged.
        ECPoint tmpECPoint = EllipticCurveOverFpHelper.multiply1(this.mECParameterSpec.getCurve(), s, this.mECPoint);
        return new EllipticCurvePoint(this.mECParameterSpec, tmpECPoint);
    }

    /**
     * <pre>
     *     P.x=P.x
     *     P.y=-P.y
     * </pre>
     *
     * @return 取反后的点
     */
    public java.security.spec.ECPoint negateECPoint() {
        // Casts the field to ECFieldFp to obtain the prime p, so a curve over a binary field ends
        // in ClassCastException. Unlike the other operations, the result is a bare ECPoint rather
        // than a wrapper.
        return EllipticCurveOverFpHelper.negateECPoint(((ECFieldFp) this.mECParameterSpec.getCurve().getField()).getP(), this.mECPoint);
    }

    @Override
    public String toString() {
        // Checked first because the infinity point's affine coordinates are null, and getAffineX
        // would fail on them.
        if (this.isInfinity()) {
            return INFINITY;
        }
        return "(" +
                HexStringUtils.bytesToHexString(this.getAffineX()) +
                ',' +
                HexStringUtils.bytesToHexString(this.getAffineY()) +
                ')';
    }
}
