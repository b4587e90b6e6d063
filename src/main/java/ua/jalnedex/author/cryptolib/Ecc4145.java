package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

/**
 * Эллиптическая кривая y^2 + xy = x^3 + Ax^2 + B над GF(2^m) в полиномиальном базисе
 * и цифровая подпись ДСТУ 4145-2002. Бесконечно удалённая точка - (0, 0).
 */
public class Ecc4145 {

	/** Размер элемента поля в байтах: ceil(m/8). */
	public int BaseSize;
	/** Размер подписи в байтах: 2*ceil(L(n)/8). */
	public int SignSize;
	/** Базовая точка G. */
	public EcPoint basePoint = new EcPoint();

	private final Random random;
	private BaseField field;
	private int curveA;
	private int[] curveB;
	private BigInteger order;

	/**
	 * Стандартные кривые ДСТУ 4145-2002: "m,k1,k2,k3,A", B, n, Gx, Gy.
	 */
	private static final String[][] STD = {
		{"163,7,6,3,1", "5FF6108462A2DC8210AB403925E638A19C1455D21", "400000000000000000002BEC12BE2262D39BCF14D",
			"2E2F85F5DD74CE983A5C4237229DAF8A3F35823BE", "3826F008A8C51D7B95284D9D03FF0E00CE2CD723A"},
		{"167,6,0,0,1", "6EE3CEEB230811759F20518A0930F1A4315A827DAC", "3FFFFFFFFFFFFFFFFFFFFFB12EBCC7D7F29FF7701F",
			"7A1F6653786A68192803910A3D30B2A2018B21CD54", "5F49EB26781C0EC6B8909156D98ED435E45FD59918"},
		{"173,10,2,1,0", "108576C80499DB2FC16EDDF6853BBB278F6B6FB437D9", "800000000000000000000189B4E67606E3825BB2831",
			"4D41A619BCC6EADF0448FA22FAD567A9181D37389CA", "10B51CC12849B234C75E6DD2028BF7FF5C1CE0D991A1"},
		{"179,4,2,1,1", "4A6E0856526436F2F88DD07A341E32D04184572BEB710", "3FFFFFFFFFFFFFFFFFFFFFFB981960435FE5AB64236EF",
			"6BA06FE51464B2BD26DC57F48819BA9954667022C7D03", "25FBC363582DCEC065080CA8287AAFF09788A66DC3A9E"},
		{"191,9,0,0,1", "7BC86E2102902EC4D5890E8B6B4981FF27E0482750FEFC03", "40000000000000000000000069A779CAC1DABC6788F7474F",
			"714114B762F2FF4A7912A6D2AC58B9B5C2FCFE76DAEB7129", "29C41E568B77C617EFE5902F11DB96FA9613CD8D03DB08DA"},
		{"233,9,4,1,1", "6973B15095675534C7CF7E64A21BD54EF5DD3B8A0326AA936ECE454D2C",
			"1000000000000000000000000000013E974E72F8A6922031D2603CFE0D7",
			"3FCDA526B6CDF83BA1118DF35B3C31761D3545F32728D003EEB25EFE96",
			"9CA8B57A934C54DEEDA9E54A7BBAD95E3B2E91C54D32BE0B9DF96D8D35"},
		{"257,12,0,0,0", "1CEF494720115657E18F938D7A7942394FF9425C1458C57861F9EEA6ADBE3BE10",
			"800000000000000000000000000000006759213AF182E987D3E17714907D470D",
			"02A29EF207D0E9B6C55CD260B306C7E007AC491CA1B10C62334A9E8DCD8D20FB7",
			"10686D41FF744D4449FCCF6D8EEA03102E6812C93A9D60B978B702CF156D814EF"},
		{"307,8,4,2,1", "393C7F7D53666B5054B5E6C6D3DE94F4296C0C599E2E2E241050DF18B6090BDC90186904968BB",
			"3FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC079C2F3825DA70D390FBBA588D4604022B7B7",
			"216EE8B189D291A0224984C1E92F1D16BF75CCD825A087A239B276D3167743C52C02D6E7232AA",
			"5D9306BACD22B7FAEB09D2E049C6E2866C5D1677762A8F2F2DC9A11C7F7BE8340AB2237C7F2A0"},
		{"367,21,0,0,1", "43FC8AD242B0B7A6F3D1627AD5654447556B47BF6AA4A64B0C2AFE42CADAB8F93D92394C79A79755437B56995136",
			"40000000000000000000000000000000000000000000009C300B75A3FA824F22428FD28CE8812245EF44049B2D49",
			"324A6EDDD512F08C49A99AE0D3F961197A76413E7BE81A400CA681E09639B5FE12E59A109F78BF4A373541B3B9A1",
			"1AB597A5B4477F59E39539007C7F977D1A567B92B043A49C6B61984C3FE3481AAF454CD41BA1F051626442B3C10"},
		{"431,5,3,1,1", "3CE10490F6A708FC26DFE8C3D27C4F94E690134D5BFF988D8D28AAEAEDE975936C66BAC536B18AE2DC312CA493117DAA469C640CAF3",
			"3FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFBA3175458009A8C0A724F02F81AA8A1FCBAF80D90C7A95110504CF",
			"1A62BA79D98133A16BBAE7ED9A8E03C32E0824D57AEF72F88986874E5AAE49C27BED49A2A95058068426C2171E99FD3B43C5947C857D",
			"70B5E1E14031C1F70BBEFE96BDDE66F451754B4CA5F48DA241F331AA396B8D1839A855C1769B1EA14BA53308B5E2723724E090E02DB9"},
	};

	/** Экземпляр с генератором случайных чисел по умолчанию ({@link Prng4145A}). */
	public Ecc4145() {
		this(null);
	}

	/** @param random генератор случайных чисел; если null, используется {@link Prng4145A} */
	public Ecc4145(Random random) {
		this.random = random != null ? random : new Prng4145A();
	}

	/**
	 * Установка базового поля с многочленом x^m + x^a + x^b + x^c + 1
	 * (показатели в любом порядке; трином - (m, k, 0, 0)).
	 */
	public boolean SetBaseField(int m, int a, int b, int c) {
		int k1 = Math.max(a, Math.max(b, c)), k3 = Math.min(a, Math.min(b, c)), k2 = a + b + c - k1 - k3;
		if (m < 3 || m > 511 || k1 <= 0 || k1 >= m || k3 < 0)
			return false;
		boolean tri = k2 == 0 && k3 == 0, penta = k1 > k2 && k2 > k3 && k3 > 0;
		if (!tri && !penta)
			return false;
		field = new BaseField(m, k1, k2, k3);
		BaseSize = (m + 7) / 8;
		return true;
	}

	/** @return {m, k1, k2, k3}, показатели по убыванию (трином: k2 = k3 = 0) */
	public int[] GetBaseField() {
		return field == null ? new int[4] : field.poly.clone();
	}

	private static String[] std(int size) {
		for (String[] c : STD)
			if (c[0].startsWith(size + ","))
				return c;
		return null;
	}

	/**
	 * Установка базового поля стандартной кривой.
	 *
	 * @param size степень поля стандартной кривой
	 * @param onb нормальный базис (не поддерживается)
	 */
	public boolean SetStdField(int size, boolean onb) {
		String[] c = std(size);
		if (onb || c == null)
			return false;
		String[] p = c[0].split(",");
		return SetBaseField(size, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
	}

	/**
	 * Установка стандартной кривой: поле, A, B, n и базовая точка G.
	 *
	 * @param size степень поля стандартной кривой
	 * @param onb нормальный базис (не поддерживается)
	 */
	public boolean SetStdCurve(int size, boolean onb) {
		if (!SetStdField(size, onb))
			return false;
		String[] c = std(size);
		SetCurve(c[0].charAt(c[0].length() - 1) - '0', BaseField.getElement(c[1]), new BigInteger(c[2], 16));
		basePoint = new EcPoint(c[3], c[4]);
		return true;
	}

	/**
	 * Установка параметров кривой (поле должно быть установлено).
	 *
	 * @param A коэффициент A (0 или 1)
	 * @param B коэффициент B
	 * @param n порядок базовой точки
	 */
	public boolean SetCurve(int A, int[] B, BigInteger n) {
		if (field == null || (A & ~1) != 0 || B == null || B.length < BaseField.N || !field.isReduced(B)
				|| BaseField.IsZero(B) || n == null || n.signum() <= 0)
			return false;
		curveA = A;
		curveB = B.clone();
		order = n;
		SignSize = 2 * ((n.bitLength() + 7) / 8);
		return true;
	}

	/** @return {Integer A, int[] B, BigInteger n} */
	public Object[] GetCurve() {
		return new Object[]{curveA, curveB == null ? null : curveB.clone(), order};
	}

	/** Установка базовой точки; false, если точка не принадлежит кривой или её порядок не n. */
	public boolean SetBasePoint(EcPoint g) {
		if (!VerifyPublicKey(g))
			return false;
		basePoint = g.newCopy();
		return true;
	}

	public EcPoint GetBasePoint() {
		return basePoint;
	}

	/** Элемент поля из массива байтов (старший байт первый). */
	public int[] fromByteArrayEl(byte[] a) {
		return BaseField.getElement(a, a.length);
	}

	/** Элемент поля в новый массив из BaseSize байтов, старший байт первый. */
	public byte[] toByteArray(int[] a) {
		return BaseField.toByteArrayMSB(a, BaseSize);
	}

	/** Число в новый массив из BaseSize байтов, старший байт первый. */
	public byte[] toByteArray(BigInteger a) {
		byte[] v = a.toByteArray(), r = new byte[BaseSize];
		int l = Math.min(v.length, r.length);
		System.arraycopy(v, v.length - l, r, r.length - l, l);
		return r;
	}

	/** Сжатие точки: x, в котором бит 0 заменён на Tr(y/x). */
	public int[] ShrinkPoint(EcPoint p) {
		int[] x = p.x.clone();
		if (!BaseField.IsZero(x))
			x[0] = (x[0] & ~1) | field.trace(field.mul(p.y, field.inv(x)));
		return x;
	}

	/**
	 * Восстановление сжатой точки.
	 *
	 * @throws IllegalArgumentException если точки с таким x нет
	 */
	public EcPoint ExpandPoint(int[] c) {
		if (!field.isReduced(c))
			throw new IllegalArgumentException("Invalid point compression");
		int[] x = c.clone();
		int k = x[0] & 1;
		if (field.trace(x) != curveA)
			x[0] ^= 1;
		if (BaseField.IsZero(x))
			return new EcPoint(x, field.sqrt(curveB));
		// z^2 + z = x + A + B/x^2
		int[] w = BaseField.add(x, field.mul(curveB, field.inv(field.sqr(x))));
		w[0] ^= curveA;
		if (field.trace(w) != 0)
			throw new IllegalArgumentException("Invalid point compression");
		int[] z = field.halfTrace(w);
		if (field.trace(z) != k)
			z[0] ^= 1;
		return new EcPoint(x, field.mul(x, z));
	}

	/** Точка на кривой и x != 0. */
	public boolean VerifyPublicKeyPartial(EcPoint q) {
		if (field == null || curveB == null || q == null || !field.isReduced(q.x) || !field.isReduced(q.y)
				|| BaseField.IsZero(q.x))
			return false;
		// y^2 + xy = x^3 + Ax^2 + B  <=>  y^2 + xy + (x + A)x^2 + B = 0
		int[] x2 = field.sqr(q.x), xa = q.x.clone();
		xa[0] ^= curveA;
		int[] s = BaseField.add(BaseField.add(field.sqr(q.y), field.mul(q.x, q.y)), field.mul(xa, x2));
		return java.util.Arrays.equals(s, curveB);
	}

	/** Точка на кривой, x != 0 и n*Q = O. */
	public boolean VerifyPublicKey(EcPoint q) {
		return VerifyPublicKeyPartial(q) && order != null && ScalarMul(order, q).isInfinity();
	}

	/**
	 * Проверка параметров.
	 *
	 * @param mode 0 - базовая (поле, кривая, G на кривой); иначе полная
	 *	(+ неприводимость многочлена, n простое, n*G = O)
	 */
	public boolean VerifyParams(int mode) {
		if (!VerifyPublicKeyPartial(basePoint))
			return false;
		return mode == 0 || (field.isIrreducible() && order.isProbablePrime(50) && ScalarMul(order, basePoint).isInfinity());
	}

	/** Случайное число в [1, n-1]. */
	public BigInteger GeneratePrivateKey() {
		BigInteger d;
		do
			d = new BigInteger(order.bitLength(), random);
		while (d.signum() == 0 || d.compareTo(order) >= 0);
		return d;
	}

	/** P := P + Q (P и Q могут быть одним объектом). */
	public void AfSum(EcPoint p, EcPoint q) {
		EcPoint r = add(p, q);
		p.update(r.x, r.y);
	}

	/** Новая точка k*P; P не изменяется. */
	public EcPoint ScalarMul(BigInteger k, EcPoint p) {
		if (k.signum() < 0) {
			k = k.negate();
			p = new EcPoint(p.x, BaseField.add(p.x, p.y));
		}
		EcPoint r = new EcPoint();
		for (int i = k.bitLength() - 1; i >= 0; i--) {
			r = dbl(r);
			if (k.testBit(i))
				r = add(r, p);
		}
		return r;
	}

	/** Новая точка P + Q. */
	private EcPoint add(EcPoint p, EcPoint q) {
		if (p.isInfinity())
			return q.newCopy();
		if (q.isInfinity())
			return p.newCopy();
		int[] dx = BaseField.add(p.x, q.x), dy = BaseField.add(p.y, q.y);
		if (BaseField.IsZero(dx))
			return BaseField.IsZero(dy) ? dbl(p) : new EcPoint();
		int[] l = field.mul(dy, field.inv(dx));
		// x3 = l^2 + l + x1 + x2 + A
		int[] x3 = BaseField.add(BaseField.add(field.sqr(l), l), dx);
		x3[0] ^= curveA;
		// y3 = l(x1 + x3) + x3 + y1
		int[] y3 = BaseField.add(BaseField.add(field.mul(l, BaseField.add(p.x, x3)), x3), p.y);
		return new EcPoint(x3, y3);
	}

	/** Новая точка 2P. */
	private EcPoint dbl(EcPoint p) {
		if (BaseField.IsZero(p.x))
			return new EcPoint();
		// l = x + y/x; x3 = l^2 + l + A; y3 = x^2 + (l + 1)x3
		int[] l = BaseField.add(p.x, field.mul(p.y, field.inv(p.x)));
		int[] x3 = BaseField.add(field.sqr(l), l);
		x3[0] ^= curveA;
		int[] l1 = l.clone();
		l1[0] ^= 1;
		int[] y3 = BaseField.add(field.sqr(p.x), field.mul(l1, x3));
		return new EcPoint(x3, y3);
	}

	/** Хэш (младший байт первый) как элемент поля: младшие m бит, 0 заменяется на 1. */
	private int[] hashElement(byte[] hash) {
		int[] h = BaseField.getElementLSB(hash);
		for (int i = field.m; i < BaseField.N * 32; i++)
			h[i >>> 5] &= ~(1 << i);
		if (BaseField.IsZero(h))
			h[0] = 1;
		return h;
	}

	/** Элемент поля как число, усечённое до bits младших бит. */
	private static BigInteger truncate(int[] a, int bits) {
		return new BigInteger(1, BaseField.toByteArrayMSB(a, BaseField.N * 4)).mod(BigInteger.ONE.shiftLeft(bits));
	}

	/** Число в len байтов, младший байт первый, в массив b с позиции off. */
	private static void putLE(BigInteger v, byte[] b, int off, int len) {
		byte[] a = v.toByteArray();
		for (int i = 0; i < len && i < a.length; i++)
			b[off + i] = a[a.length - 1 - i];
	}

	/**
	 * Подпись ДСТУ 4145.
	 *
	 * @param d личный ключ
	 * @param hash хэш (младший байт первый)
	 * @return SignSize байтов: r, затем s, каждое младшим байтом вперёд
	 */
	public byte[] Sign(BigInteger d, byte[] hash) {
		if (!VerifyPublicKeyPartial(basePoint))
			throw new IllegalStateException("Base point is not set");
		int[] h = hashElement(hash);
		int ln = order.bitLength();
		BigInteger r, s;
		do {
			BigInteger e = GeneratePrivateKey();
			int[] fe = ScalarMul(e, basePoint).x;
			if (BaseField.IsZero(fe))
				continue;
			r = truncate(field.mul(h, fe), ln - 1);
			if (r.signum() == 0)
				continue;
			s = e.add(d.multiply(r)).mod(order);
			if (s.signum() != 0)
				break;
		} while (true);
		byte[] sign = new byte[SignSize];
		putLE(r, sign, 0, SignSize / 2);
		putLE(s, sign, SignSize / 2, SignSize / 2);
		return sign;
	}

	/**
	 * Проверка подписи ДСТУ 4145.
	 *
	 * @param q открытый ключ (Q = -dG)
	 * @param hash хэш (младший байт первый)
	 * @param sign r || s, половины младшим байтом вперёд
	 */
	public boolean Check(EcPoint q, byte[] hash, byte[] sign) {
		try {
			if (sign == null || sign.length < 2 || (sign.length & 1) != 0 || !VerifyPublicKeyPartial(q))
				return false;
			int half = sign.length / 2;
			byte[] rb = new byte[half], sb = new byte[half];
			for (int i = 0; i < half; i++) {
				rb[half - 1 - i] = sign[i];
				sb[half - 1 - i] = sign[half + i];
			}
			BigInteger r = new BigInteger(1, rb), s = new BigInteger(1, sb);
			if (r.signum() == 0 || s.signum() == 0 || r.compareTo(order) >= 0 || s.compareTo(order) >= 0)
				return false;
			EcPoint p = ScalarMul(s, basePoint);
			AfSum(p, ScalarMul(r, q));
			if (p.isInfinity())
				return false;
			return truncate(field.mul(hashElement(hash), p.x), order.bitLength() - 1).equals(r);
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
