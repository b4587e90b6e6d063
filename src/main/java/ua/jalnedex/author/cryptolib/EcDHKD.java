package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

/**
 * Класс открытого распределения ключей Диффи-Хеллмана
 * на эллиптических кривых (ДСТУ 4145).
 *
 */
public class EcDHKD {

	private Gost34311 hash;
	private Ecc4145 ecc;

	/**
	 * Конструктор для создания экземпляра класса открытого распределения ключей
	 * Диффи-Хеллмана.
	 *
	 * @param m параметр базового поля
	 * @param k1 параметр базового поля
	 * @param k2 параметр базового поля
	 * @param k3 параметр базового поля
	 * @param curveA коэффициент кривой
	 * @param curveB параметр кривой
	 * @param n порядок базовой точки
	 * @param g базовая точка (генератор)
	 * @param sbox ключ для генерации S-блока
	 * @param synchro ключ для векторов синхропосылки
	 * @param random генератор случайных чисел; если null, используется {@link Prng4145A}
	 */
	public EcDHKD(int m, int k1, int k2, int k3, int curveA, int[] curveB, BigInteger n,
			EcPoint g, byte[] sbox,	byte[] synchro,	Random random) {
		if (random == null)
			random = new Prng4145A();
		hash = new Gost34311(sbox, synchro);
		ecc = new Ecc4145(random);
		// If any of the three setters returns false, construction ends with
		// IllegalArgumentException.
		if (!ecc.SetBaseField(m, k1, k2, k3))
			throw new IllegalArgumentException("Invalid Base Field");
		if (!ecc.SetCurve(curveA, curveB, n))
			throw new IllegalArgumentException("Invalid Curve");
		if (!ecc.SetBasePoint(g))
			throw new IllegalArgumentException("Invalid Base Point");
	}

	/**
	 * Конструктор для создания экземпляра класса открытого распределения ключей
	 * Диффи-Хеллмана.
	 *
	 * @param prm номер стандартной кривой
	 * @param compressed режим сжатия
	 * @param g базовая точка (генератор)
	 * @param sbox ключ для генерации S-блока
	 * @param synchro ключ для векторов синхропосылки
	 * @param random генератор случайных чисел; если null, используется {@link Prng4145A}
	 */
	public EcDHKD(int prm, boolean compressed, EcPoint g, byte[] sbox,
		byte[] synchro,	Random random) {
	if (random == null)
		random = new Prng4145A();
	hash = new Gost34311(sbox, synchro);
	ecc = new Ecc4145(random);
	if (!ecc.SetStdCurve(prm, compressed))
		throw new IllegalArgumentException("Invalid Base Field");
	if (!ecc.SetBasePoint(g))
		throw new IllegalArgumentException("Invalid Base Point");
}

	/**
	 * Конструктор для создания экземпляра класса распределения по Диффи-Хеллману.
	 *
	 * @param ecc EC с инициализированными параметрами
	 * @param sbox ключ для генерации S-блока
	 */
	public EcDHKD(Ecc4145 ecc, byte[] sbox) {
		hash = new Gost34311(sbox, null);
		// The parameters of the given ecc are copied into a new instance with its own Prng4145A,
		// so its generator is not shared.
		this.ecc = new Ecc4145(new Prng4145A());
		int[] f = ecc.GetBaseField();
		if (!this.ecc.SetBaseField(f[0], f[1], f[2], f[3]))
			throw new IllegalArgumentException("Invalid Base Field");
		// The casts fix the layout as coefficient A, coefficient B, then order n.
		Object[] c = ecc.GetCurve();
		if (!this.ecc.SetCurve((Integer)c[0], (int[])c[1], (BigInteger)c[2]))
			throw new IllegalArgumentException("Invalid Curve");
		if (!this.ecc.SetBasePoint(ecc.GetBasePoint()))
			throw new IllegalArgumentException("Invalid Base Point");
	}

	/**
	 * No S-box key, synchro or generator is given, so the generator falls back to Prng4145A.
	 */
	public EcDHKD(int prm, boolean compressed, EcPoint r) {
		this(prm, compressed, r, null, null, null);
	}

	/** @see ua.jalnedex.author.cryptolib.BaseField#getElement(String) */
	public static int[] getElement(String s) {
		return BaseField.getElement(s);
	}

	/** @see ua.jalnedex.author.cryptolib.BaseField#getElementLSB(byte[]) */
	public static int[] getElementLSB(byte[] a) {
		return BaseField.getElementLSB(a);
	}

	/** @see ua.jalnedex.author.cryptolib.BaseField#getElement(byte[], int) */
	public static int[] getElementMSB(byte[] a) {
		return BaseField.getElement(a, a.length);
	}

	/** @see ua.jalnedex.author.cryptolib.BaseField#getElement(byte[], int) */
	public int[] fromByteArrayEl(byte[] a) {
		return BaseField.getElement(a, a.length);
	}

	/** @see ua.jalnedex.author.cryptolib.Ecc4145#VerifyParams(int) */
	public boolean VerifyParams(int mode) {
		return ecc.VerifyParams(mode);
	}

	/** @see ua.jalnedex.author.cryptolib.Ecc4145#ShrinkPoint(EcPoint) */
	public int[] ShrinkPoint(EcPoint q) {
		return ecc.ShrinkPoint(q);
	}

	/** @see ua.jalnedex.author.cryptolib.Ecc4145#ExpandPoint(int[]) */
	public EcPoint ExpandPoint(int[] qc) {
		return ecc.ExpandPoint(qc);
	}

	/**
	 * Функция хэширования элемента поля со счётчиком,
	 * записываемым в последний байт хэшируемого блока.
	 *
	 * @param h хэшируемый элемент поля
	 * @param padding значение счётчика
	 * @return хэш
	 */
	private byte[] hashWithCounter(int[] h, int padding) {
		// Rounds the element length plus one counter byte up to a multiple of 32, so with BaseSize
		// 21 this gives 32 and with BaseSize 32 it gives 64.
		int len = (ecc.BaseSize + 1 + 31) & -32;	// +counter & align
		byte[] b = BaseField.toByteArrayLSB(h, len);
		// The counter goes into the last byte, which the extra byte above keeps past BaseSize;
		// only the low 8 bits of padding are kept.
		b[len - 1] = (byte)padding;
		hash.Hash(b, len);
		return hash.HashEnd();
	}

	/**
	 * Функция получения ключа и открытого ключа. Выполняет генерацию эфимерных ключей + хэширование общей точки
	 *
	 * @param g точка партнера
	 * @return
	 * <TABLE>
	 *	<COL ALIGN = LEFT>
	 *	<TR><TD> массив[0]<TD> k0 - байтовый массив
	 *	<TR><TD> массив[1]<TD> k1 - байтовый массив
	 *	<TR><TD> массив[2]<TD> эфимерный открытый ключ (точка)
	 * </TABLE>
	 **/
	public Object[] DeriveKeySend(EcPoint g) {
		// A fresh ephemeral key is made on every call and is not returned, so only r lets the
		// partner derive the same keys.
		BigInteger k = ecc.GeneratePrivateKey();
		EcPoint r = ecc.ScalarMul(k, ecc.basePoint);
		g = ecc.ScalarMul(k, g);
		// Both keys hash only the x-coordinate of the shared point and differ only in the counter
		// byte.
		byte[] k0 = hashWithCounter(g.x, 0);
		byte[] k1 = hashWithCounter(g.x, 1);
		return new Object[]{k0, k1, r};
	}

	/**
	 * Функция получения ключа с учетом партнера.
	 *
	 * @param g точка партнера
	 * @param k секретный ключ
	 * @return
	 * <TABLE>
	 *	<COL ALIGN = LEFT>
	 *	<TR><TD> k0<TD> байтовый массив
	 *	<TR><TD> k1<TD> байтовый массив
	 *	<CAPTION> где
	 * </TABLE>
	 **/
	public Object[] DeriveKeyReceive(EcPoint g, BigInteger k) {
		// Returns null when the partner point fails verification, so callers must check before
		// indexing the result.
		if (!ecc.VerifyPublicKey(g))
			return null;	// Публичный ключ некорректен
		g = ecc.ScalarMul(k, g);
		byte[] key0 = hashWithCounter(g.x, 0);
		byte[] key1 = hashWithCounter(g.x, 1);
		// Clean up
		for (int i = 0; i < 16; i++) g.x[i] = 0;
		for (int i = 0; i < 16; i++) g.y[i] = 0;
		return new Object[]{key0, key1};
	}

}
