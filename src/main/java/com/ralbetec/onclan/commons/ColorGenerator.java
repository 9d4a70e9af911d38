package com.ralbetec.onclan.commons;

/** Picks a stable colour for a key (e.g. a name) from a fixed palette. */
public class ColorGenerator {

	public static ColorGenerator DEFAULT = new ColorGenerator(new int[] { 0xfff16364, 0xfff58559, 0xfff9a43e,
			0xffe4c62e, 0xff67bf74, 0xff59a2be, 0xff2093cd, 0xffad62a7, 0xff805781 });

	private final int[] mColors;

	private ColorGenerator(int[] colors) {
		mColors = colors;
	}

	public int getColor(Object key) {
		return mColors[Math.abs(key.hashCode() % mColors.length)];
	}
}
