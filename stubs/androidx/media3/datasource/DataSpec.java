/*
 * Stands in for androidx.media3.datasource.DataSpec of AndroidX Media3, which no registry serves
 * here. The range of a resource a transfer reads; only its type is used (TransferListener).
 */
package androidx.media3.datasource;

public final class DataSpec
{
	private DataSpec()
	{
	}
}
