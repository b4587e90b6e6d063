package ua.jalnedex.author.cryptolib;

/**
 * Класс точки на эллиптической кривой с методами сравнения и нулевой точки.
 *
 */
public class EcPoint {

	/** x - координата точки на кривой */
	public int[] x;
	/** y - координата точки на кривой */
	public int[] y;

	/**
	 * Конструктор для создания экземпляра класса {@code EcPoint}.
	 * Координаты точки изначально равны 0x0, при этом точка
	 * может не принадлежать кривой.
	 */
	public EcPoint() {
		// Coordinates here are always 16 ints; update, newCopy and equals all work on exactly 16.
		x = new int[16];
		y = new int[16];
	}

	/**
	 * Конструктор для создания экземпляра класса точки на основе
	 * строковых представлений координат.
	 *
	 * @param sx строка x-координаты
	 * @param sy строка y-координаты
	 */
	public EcPoint(String sx, String sy) {
		x = BaseField.getElement(sx);
		y = BaseField.getElement(sy);
	}

	/**
	 * Конструктор для создания экземпляра класса точки на основе
	 * MSB-массивов байтов координат.
	 *
	 * @param xx массив-представление x-координаты
	 * @param yy массив-представление y-координаты
	 */
	public EcPoint(byte[] xx, byte[] yy) {
		x = BaseField.getElement(xx, xx.length);
		y = BaseField.getElement(yy, yy.length);
	}

	/**
	 * Конструктор для создания экземпляра класса точки на основе
	 * массивов-представлений координат.
	 *
	 * @param nx x-координата
	 * @param ny y-координата
	 */
	public EcPoint(int[] nx, int[] ny) {
		// this() gives the point its own arrays, so update copies nx and ny instead of keeping
		// references to them.
		this();
		update(nx, ny);
	}

	/**
	 * Изменение координат точки.
	 *
	 * @param nx x-координата
	 * @param ny y-координата
	 */
	public void update(int[] nx, int[] ny) {
		// Both inputs need at least 16 ints; words past 16 are ignored.
		System.arraycopy(nx, 0, x, 0, 16);
		System.arraycopy(ny, 0, y, 0, 16);
	}

	/**
	 * Клонирование точки на кривой.
	 *
	 * @return копию точки кривой
	 */
	public EcPoint newCopy() {
		EcPoint p = new EcPoint();
		System.arraycopy(x, 0, p.x, 0, 16);
		System.arraycopy(y, 0, p.y, 0, 16);
		return p;
	}

	public boolean isInfinity() {
		// The point at infinity is stored as (0, 0).
		return BaseField.IsZero(x) && BaseField.IsZero(y);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EcPoint))
			return false;
		for (int i = 0; i < 16; i++)
			if (((EcPoint)obj).x[i] != x[i])
				return false;
		for (int i = 0; i < 16; i++)
			if (((EcPoint)obj).y[i] != y[i])
				return false;
		return true;
	}

}
