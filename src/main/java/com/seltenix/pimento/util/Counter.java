/*
 * A mutable long count that can be raised by one or by any int or long amount, reset to zero, and
 * ordered by its current value.
 */
package com.seltenix.pimento.util;

/** A simple mutable counter **/
public class Counter implements Comparable<Counter> {
	private long count = 0L; 

	public Counter() {
		this.count = 0;
	}

	public Counter(int firstValue) {
		this.count = firstValue;
	}

	public long getCount() {
		return this.count; 
	}
	public void increment() { this.count++; }
	public void increase(int increaseValue) { this.count += increaseValue; }
	public void increase(long increaseValue) { this.count += increaseValue; }
	public void reset() { this.count = 0L; }

	@Override
	public int compareTo(Counter other) {
		// Only the sign of the difference is returned, as -1, 0 or 1.
		long diff = this.count - other.count;
		if (diff<0) {
			return -1;
		}
		if (diff>0) return 1;
		return 0;
	}
	
}
