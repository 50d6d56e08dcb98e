/*
 * Produces random integers in an inclusive min-to-max range from a given or new generator.
 */
package com.fenmera.elocker.console.core.util;

import java.util.Random;

public class RandomUtil {

	private int min;
	private int max;
	private Random random;

	public RandomUtil(int min, int max) {
		this.min = min;
		this.max = max;
		this.random = new Random();
	}

	public RandomUtil(int min, int max, Random random) {
		this(min, max);
		if(null == random) {
			this.random = new Random();
		} else {
			this.random = random;
		}
	}

	public int random() {
		// The plus one includes max: min 3, max 5 gives nextInt(3)+3, so 3 to 5.
		return this.random.nextInt((this.max - this.min) + 1) + this.min;
	}
}
