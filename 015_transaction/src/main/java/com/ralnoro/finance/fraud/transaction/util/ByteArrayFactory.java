package com.ralnoro.finance.fraud.transaction.util;

import java.util.Arrays;

/**
 *  Manufacturing and recycling of working memory 
 * <p>
 * The base implementation allocates a new array for every request and
 * does not recycle; derived classes may override the allocation, fill
 * and recycle points.
 */
public class ByteArrayFactory {
	/**
	 * No recycling
	 */
	public static final ByteArrayFactory ALLOCATING = new ByteArrayFactory();
	/**
	 * Get a new byte[] array of the specified size
	 * @param len magnitude of the array
	 * @return freshly instantiated array
	 */
	public byte[] getByteArray(final int len) { return new byte[len];	}
	/**
	 * delegation point for derived clients to fill the area being allocated
	 * @param bytes array
	 * @param len magnitude of the array
	 * @param fill if not 0b, then the fill value to use.
	 */
	protected void fill(final byte[] bytes, final int len, final byte fill) { if (fill != 0x0) Arrays.fill(bytes, 0, len, fill); }
	/**
	 * Get a new byte[] array of the specified size
	 * @param len magnitude of the array
	 * @param fill if not 0b, then the fill value to use.
	 * @return freshly instantiated array
	 */
	public byte[] getByteArray(final int len, final byte fill) { 
		// Fill runs after allocation so that an override of getByteArray(int) still gets the fill
		// applied.
		byte[] rv = getByteArray(len);
		// A zero fill is skipped because new Java arrays are already zeroed. A recycling override
		// that returns a reused array will therefore keep its old contents when fill is 0.
		fill(rv, len, fill);
		return rv; 
	}
	/**
	 *  Recycle a byte array obtained from a previous call to {@link #getByteArray(int)}
	 *  <p>
	 *  This is a no-op for immutable implementations like {@link #ALLOCATING}, but 
	 *  enables preservation of free-list invariants for recycler implementations.<br> 
	 *  Derived client should not mutate inbound array {@code array}. 
	 *
	 * @param array to be recycled
	 */
	public void recycle( final byte[] array ) {			}
}
