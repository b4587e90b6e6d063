package ua.jalnedex.author.cryptolib;

/**
 * Поле GF(2^m) в полиномиальном базисе с неприводимым многочленом
 * x^m + x^k1 + x^k2 + x^k3 + 1 (трином: k2 = k3 = 0).
 * Элемент поля - массив int[16], x[0] содержит биты 0..31; элементы всегда
 * приведены, неиспользуемые слова равны нулю.
 * Статические методы - преобразования элементов; арифметика используется классом {@link Ecc4145}.
 */
public class BaseField {

	/** Число слов элемента. */
	static final int N = 16;

	/** Степень поля. */
	final int m;
	/** Показатели многочлена по убыванию: {m, k1, k2, k3}. */
	final int[] poly;
	/** Ненулевые средние показатели и 0 (отводы при приведении). */
	private final int[] taps;
	/** Число слов, занятых элементом. */
	private final int w;

	/**
	 * @param m степень поля, 2 < m < 512
	 * @param k1 показатель, k1 > k2 > k3 (трином: k2 = k3 = 0)
	 */
	BaseField(int m, int k1, int k2, int k3) {
		this.m = m;
		poly = new int[]{m, k1, k2, k3};
		taps = k2 == 0 ? new int[]{k1, 0} : new int[]{k1, k2, k3, 0};
		w = (m + 31) >>> 5;
	}

	/** Элемент из шестнадцатеричной строки (старшие разряды слева). */
	public static int[] getElement(String s) {
		int[] r = new int[N];
		for (int i = 0, l = s.length(); i < l; i++) {
			int d = Character.digit(s.charAt(l - 1 - i), 16);
			if (d < 0)
				throw new NumberFormatException(s);
			if (i < N * 8)
				r[i >>> 3] |= d << ((i & 7) << 2);
		}
		return r;
	}

	/** Элемент из первых len байтов массива, старший байт первый. */
	public static int[] getElement(byte[] a, int len) {
		int[] r = new int[N];
		for (int i = 0; i < len && i < N * 4; i++)
			r[i >>> 2] |= (a[len - 1 - i] & 0xFF) << ((i & 3) << 3);
		return r;
	}

	/** Элемент из массива байтов, младший байт первый. */
	public static int[] getElementLSB(byte[] a) {
		int[] r = new int[N];
		for (int i = 0; i < a.length && i < N * 4; i++)
			r[i >>> 2] |= (a[i] & 0xFF) << ((i & 3) << 3);
		return r;
	}

	/** Ровно len байтов элемента, младший байт первый, дополненных нулями. */
	public static byte[] toByteArrayLSB(int[] h, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len && i < N * 4; i++)
			b[i] = (byte)(h[i >>> 2] >>> ((i & 3) << 3));
		return b;
	}

	/** Ровно len байтов элемента, старший байт первый. */
	static byte[] toByteArrayMSB(int[] h, int len) {
		byte[] b = toByteArrayLSB(h, len);
		for (int i = 0, j = len - 1; i < j; i++, j--) {
			byte t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
		return b;
	}

	public static boolean IsZero(int[] a) {
		for (int v : a)
			if (v != 0)
				return false;
		return true;
	}

	/** Степень многочлена a (-1 для нуля). */
	static int degree(int[] a) {
		for (int i = a.length - 1; i >= 0; i--)
			if (a[i] != 0)
				return (i << 5) + 31 - Integer.numberOfLeadingZeros(a[i]);
		return -1;
	}

	/** true, если a - приведённый элемент (степень меньше m). */
	boolean isReduced(int[] a) {
		return a.length >= N && degree(a) < m;
	}

	/** Единица поля. */
	static int[] one() {
		int[] r = new int[N];
		r[0] = 1;
		return r;
	}

	static int[] add(int[] a, int[] b) {
		int[] r = new int[N];
		for (int i = 0; i < N; i++)
			r[i] = a[i] ^ b[i];
		return r;
	}

	/** Приведение многочлена t по модулю многочлена поля в новый элемент. */
	private int[] reduce(int[] t) {
		for (int p = degree(t); p >= m; p--)
			if ((t[p >>> 5] >>> p & 1) != 0) {
				t[p >>> 5] ^= 1 << p;
				for (int k : taps) {
					int q = p - m + k;
					t[q >>> 5] ^= 1 << q;
				}
			}
		int[] r = new int[N];
		System.arraycopy(t, 0, r, 0, w);
		return r;
	}

	/** Приведение произвольного многочлена из 16 слов. */
	int[] mod(int[] a) {
		return reduce(a.clone());
	}

	int[] mul(int[] a, int[] b) {
		int[] t = new int[2 * w];
		for (int k = 31; k >= 0; k--) {
			for (int i = 0; i < w; i++)
				if ((a[i] >>> k & 1) != 0)
					for (int j = 0; j < w; j++)
						t[i + j] ^= b[j];
			if (k > 0) {
				for (int i = 2 * w - 1; i > 0; i--)
					t[i] = t[i] << 1 | t[i - 1] >>> 31;
				t[0] <<= 1;
			}
		}
		return reduce(t);
	}

	int[] sqr(int[] a) {
		return mul(a, a);
	}

	/** dst ^= src * x^j (биты за пределами dst отбрасываются). */
	private static void xorShifted(int[] dst, int[] src, int j) {
		int ws = j >>> 5, bs = j & 31;
		for (int i = dst.length - 1; i >= ws; i--) {
			int v = src[i - ws] << bs;
			if (bs != 0 && i - ws > 0)
				v |= src[i - ws - 1] >>> (32 - bs);
			dst[i] ^= v;
		}
	}

	/**
	 * Обратный элемент (расширенный алгоритм Евклида).
	 *
	 * @throws ArithmeticException если a не обратим (a = 0 или многочлен приводим)
	 */
	int[] inv(int[] a) {
		int[] u = a.clone(), v = new int[N], g1 = one(), g2 = new int[N];
		v[m >>> 5] = 1 << m;
		for (int k : taps)
			v[k >>> 5] ^= 1 << k;
		int du = degree(u), dv = m;
		while (du > 0) {
			int j = du - dv;
			if (j < 0) {
				int[] t = u; u = v; v = t;
				t = g1; g1 = g2; g2 = t;
				int d = du; du = dv; dv = d;
				j = -j;
			}
			xorShifted(u, v, j);
			xorShifted(g1, g2, j);
			du = degree(u);
		}
		if (du < 0)
			throw new ArithmeticException("Element is not invertible");
		return g1;
	}

	/** След элемента: 0 или 1. */
	int trace(int[] a) {
		int[] t = a;
		for (int i = 1; i < m; i++)
			t = add(sqr(t), a);
		return t[0] & 1;
	}

	/** Полуслед (для нечётного m): z^2 + z = a + Tr(a). */
	int[] halfTrace(int[] a) {
		int[] t = a;
		for (int i = 1; i <= (m - 1) / 2; i++)
			t = add(sqr(sqr(t)), a);
		return t;
	}

	/** Квадратный корень: a^(2^(m-1)). */
	int[] sqrt(int[] a) {
		int[] t = a;
		for (int i = 1; i < m; i++)
			t = sqr(t);
		return t;
	}

	/** Неприводимость многочлена поля (тест Рабина). */
	boolean isIrreducible() {
		int[] x = new int[N];
		x[0] = 2;
		int[] t = x;
		for (int i = 1; i <= m; i++) {
			t = sqr(t);	// x^(2^i)
			// при i = m/p, p | m простое, x^(2^i) - x должен быть взаимно прост с f
			if (i < m && m % i == 0 && java.math.BigInteger.valueOf(m / i).isProbablePrime(30))
				try {
					inv(add(t, x));
				} catch (ArithmeticException ex) {
					return false;
				}
		}
		return java.util.Arrays.equals(t, x);
	}
}
