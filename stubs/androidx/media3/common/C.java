/*
 * Stands in for androidx.media3.common.C of AndroidX Media3, which no registry serves here. Only
 * the constants the data sources below use.
 */
package androidx.media3.common;

public final class C
{
	/** A length that is not known. */
	public static final int LENGTH_UNSET = -1;

	/** What a read returns at the end of the data. */
	public static final int RESULT_END_OF_INPUT = -1;

	private C()
	{
	}
}
