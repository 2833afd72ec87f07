/*
 * Loads parsed class patches from zip archives. A directory walk takes each regular file, in
 * sorted order, as an archive. In each archive, every entry ending in .classpatch is read whole,
 * parsed by ClassPatch.parse and wrapped in a PatchDescription that carries the archive's name.
 * Progress and failures go to a MultiPatchLoadSensor for the directory and to a
 * PatchArchiveLoadSensor for each archive. An IOException on one entry ends that archive but not
 * the directory walk.
 */
package valvirel.core.patch.cg.patchfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import valvirel.core.patch.cg.bytes.ByteSequence;

/**
 * Loads patch bodies from the classpatch archives. Does the archive decompression
 * transparently.
 */
public class ClassPatchLoader {
	private static final String PATCH_SUFFIX = ".classpatch";

	public static Collection<PatchDescription> loadPatchesFromDirectory(final File directory, final MultiPatchLoadSensor sensor) {
		final Collection<PatchDescription> result = new ArrayList<>();

		sensor.loadingStarted(directory);
		try {
			final File[] content = directory.listFiles(new FileFilter() {				
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile();
				}
			});
			// listFiles gives null when the path is not a directory or cannot be read. The
			// exception thrown here is caught below, so the sensor sees loadingFailed and then
			// loadingFinished with zero.
			if (content == null) {
				throw new FileNotFoundException("not a readable directory");
			}
			// Sorting by path makes the load order, and so the order of the result, independent of
			// the order listFiles happens to return.
			Arrays.sort(content);
			// An archive that throws IOException does not end the loop, so later archives in the
			// directory still load; patches already collected are kept.
			for (final File patchFile: content) {
				final PatchArchiveLoadSensor archiveSensor = sensor.patchArchiveFound(patchFile);
				try {
					loadPatchesFromArchiveInto(result, patchFile.getName(), patchFile, archiveSensor);
				}
				catch (IOException e) {
					// already reported to the archive's sensor
				}
			}
		}
		catch (IOException e) {
			sensor.loadingFailed(e);
		}
		// Runs after both success and failure. The count passed is the number of patch
		// descriptions collected, not the number of archives.
		sensor.loadingFinished(result.size());

		return result;
	}

	/**
	 * Unlike the directory walk, this lets the IOException reach the caller after the sensor has
	 * been told.
	 */
	public static Collection<PatchDescription> loadPatchesFromArchive(final String name, final File archive, final PatchArchiveLoadSensor sensor) throws IOException {
		final Collection<PatchDescription> result = new ArrayList<>();
		loadPatchesFromArchiveInto(result, name, archive, sensor);
		
		return result;
	}

	private static void loadPatchesFromArchiveInto(final Collection<PatchDescription> target, final String name, final File archive, final PatchArchiveLoadSensor sensor) throws IOException {
		final FileInputStream fis = new FileInputStream(archive);
		try {
			final BufferedInputStream bis = new BufferedInputStream(fis);
			try {
				loadPatchesFromArchiveStreamInto(target, name, bis, sensor);
			}
			finally {
				bis.close();
			}
		}
		catch (IOException e) {
			sensor.archiveLoadFailure(e);
			throw e;
		}
		finally {
			fis.close();
		}
	}

	private static void loadPatchesFromArchiveStreamInto(final Collection<PatchDescription> target, final String name, final InputStream is, final PatchArchiveLoadSensor sensor) throws IOException {
		final ZipInputStream zis = new ZipInputStream(is);
		try {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}

				final String fileName = entry.getName();
				if (!fileName.endsWith(PATCH_SUFFIX)) {
					sensor.nonPatchEntry(entry.getName());
					continue;
				}
				
				// Strips the suffix, so an entry a/b/C.classpatch is reported under the class name
				// a/b/C.
				final String classNameSlashed = fileName.substring(0, fileName.length() - PATCH_SUFFIX.length());
				sensor.loadingPatch(fileName, classNameSlashed);
				try {
					final byte[] patchBytes = loadBytes(zis, (int) entry.getSize());
					final ClassPatch patch = ClassPatch.parse(new ByteSequence(patchBytes));
					PatchDescription description = new PatchDescription(name, patch);
					target.add(description);
					sensor.loadSuccess(name, classNameSlashed, description);
				}
				catch (IOException e) {
					// The failure is reported here for the entry and, through the rethrow, again
					// for the whole archive by loadPatchesFromArchiveInto.
					sensor.loadFailure(name, classNameSlashed, e);
					throw e;
				}
			}
		}
		finally {
			zis.close();
		}
	}

	private static byte[] loadBytes(final InputStream is, final int sizeHint) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// On a ZipInputStream, read returns -1 at the end of the current entry, so this collects
		// exactly one entry's bytes in 4096-byte chunks.
		for (int rd = is.read(buffer); rd >= 0; rd = is.read(buffer)) {
			baos.write(buffer, 0, rd);
		}

		return baos.toByteArray();
	}
}
