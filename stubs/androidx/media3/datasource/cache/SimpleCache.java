/*
 * Stands in for androidx.media3.datasource.cache.SimpleCache of AndroidX Media3, which no registry
 * serves here. A Cache kept in one directory: each cached span is a file named
 * <id>.<position>.span, where id is a SHA-1 of the resource key (spans carry this id as their
 * key); <id>.len holds the resource's full length once known. The index is rebuilt from the
 * directory when the cache is created.
 */
package androidx.media3.datasource.cache;

import androidx.media3.common.C;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class SimpleCache implements Cache
{
	private static final String SPAN_SUFFIX = ".span";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final String LENGTH_SUFFIX = ".len";

	private final File cacheDir;
	private final CacheEvictor evictor;
	private final Map<String, TreeMap<Long, CacheSpan>> spans = new HashMap<String, TreeMap<Long, CacheSpan>>();
	private final Map<String, Long> contentLengths = new HashMap<String, Long>();
	private final Set<String> lockedIds = new HashSet<String>();
	private long totalSpace;

	public SimpleCache(File cacheDir, CacheEvictor evictor)
	{
		this.cacheDir = cacheDir;
		this.evictor = evictor;
		cacheDir.mkdirs();
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		synchronized (this)
		{
			for (File file : files)
			{
				String name = file.getName();
				if (name.endsWith(TEMP_SUFFIX))
					file.delete();
				else if (name.endsWith(LENGTH_SUFFIX))
					readContentLength(file);
				else if (name.endsWith(SPAN_SUFFIX))
				{
					String[] parts = name.split("\\.");
					if (parts.length != 3)
						continue;
					addSpan(new CacheSpan(parts[0], Long.parseLong(parts[1]), file.length(), file.lastModified(), file));
				}
			}
		}
	}

	@Override
	public synchronized CacheSpan startReadWrite(String key, long position, long length) throws InterruptedException
	{
		while (true)
		{
			CacheSpan span = startReadWriteNonBlocking(key, position, length);
			if (span != null)
				return span;
			wait();
		}
	}

	@Override
	public synchronized CacheSpan startReadWriteNonBlocking(String key, long position, long length)
	{
		String id = id(key);
		TreeMap<Long, CacheSpan> keySpans = spans.get(id);
		if (keySpans != null)
		{
			Map.Entry<Long, CacheSpan> floor = keySpans.floorEntry(position);
			if (floor != null && position < floor.getValue().position + floor.getValue().length)
			{
				CacheSpan old = floor.getValue();
				long now = System.currentTimeMillis();
				old.file.setLastModified(now);
				CacheSpan touched = new CacheSpan(id, old.position, old.length, now, old.file);
				keySpans.put(old.position, touched);
				evictor.onSpanTouched(this, old, touched);
				return touched;
			}
		}
		if (lockedIds.contains(id))
			return null;
		lockedIds.add(id);
		Long next = keySpans == null ? null : keySpans.higherKey(position);
		return new CacheSpan(id, position, next == null ? C.LENGTH_UNSET : next - position, System.currentTimeMillis(), null);
	}

	@Override
	public synchronized void releaseHoleSpan(CacheSpan holeSpan)
	{
		lockedIds.remove(holeSpan.key);
		notifyAll();
	}

	@Override
	public synchronized File startFile(String key, long position, long length)
	{
		String id = id(key);
		evictor.onStartFile(this, id, position, length);
		cacheDir.mkdirs();
		return new File(cacheDir, id + "." + position + "." + System.nanoTime() + TEMP_SUFFIX);
	}

	@Override
	public synchronized void commitFile(File file, long length)
	{
		if (length <= 0)
		{
			file.delete();
			return;
		}
		String[] parts = file.getName().split("\\.");
		String id = parts[0];
		long position = Long.parseLong(parts[1]);
		File spanFile = new File(cacheDir, id + "." + position + SPAN_SUFFIX);
		TreeMap<Long, CacheSpan> keySpans = spans.get(id);
		if (keySpans != null && keySpans.containsKey(position))
			removeSpan(keySpans.get(position));
		if (!file.renameTo(spanFile))
		{
			file.delete();
			return;
		}
		CacheSpan span = new CacheSpan(id, position, length, System.currentTimeMillis(), spanFile);
		addSpan(span);
	}

	private void addSpan(CacheSpan span)
	{
		TreeMap<Long, CacheSpan> keySpans = spans.get(span.key);
		if (keySpans == null)
		{
			keySpans = new TreeMap<Long, CacheSpan>();
			spans.put(span.key, keySpans);
		}
		keySpans.put(span.position, span);
		totalSpace += span.length;
		evictor.onSpanAdded(this, span);
	}

	@Override
	public synchronized void removeSpan(CacheSpan span)
	{
		TreeMap<Long, CacheSpan> keySpans = spans.get(span.key);
		if (keySpans == null || keySpans.get(span.position) == null)
			return;
		CacheSpan current = keySpans.remove(span.position);
		if (keySpans.isEmpty())
			spans.remove(span.key);
		totalSpace -= current.length;
		current.file.delete();
		evictor.onSpanRemoved(this, current);
	}

	@Override
	public synchronized long getContentLength(String key)
	{
		Long length = contentLengths.get(id(key));
		return length == null ? C.LENGTH_UNSET : length;
	}

	@Override
	public synchronized void setContentLength(String key, long length)
	{
		String id = id(key);
		Long old = contentLengths.put(id, length);
		if (old != null && old == length)
			return;
		try (OutputStream out = new FileOutputStream(new File(cacheDir, id + LENGTH_SUFFIX)))
		{
			out.write(Long.toString(length).getBytes(StandardCharsets.US_ASCII));
		}
		catch (IOException e)
		{
			// The length then stays known for this process only.
		}
	}

	@Override
	public synchronized long getCacheSpace()
	{
		return totalSpace;
	}

	private void readContentLength(File file)
	{
		String name = file.getName();
		try
		{
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
			contentLengths.put(name.substring(0, name.length() - LENGTH_SUFFIX.length()), Long.parseLong(text));
		}
		catch (IOException | NumberFormatException e)
		{
			file.delete();
		}
	}

	private static String id(String key)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
