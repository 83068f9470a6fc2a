package com.oe.common.util;

import com.oe.common.services.IConstService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.util.Callback;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {
	/**
	 * Delete recursively a directory into a Path
	 *
	 * @param path path into we should to delete.
	 * @throws IOException On any error.
	 */
	public static void removeDirectory(Path path) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file,
							 BasicFileAttributes attrs)
				throws IOException
			{
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitDirectory(Path dir,
								  IOException e)
				throws IOException
			{
				// Directory is deleted after its contents; a failed listing is rethrown rather
				// than leaving a partial delete unreported.
				if (e == null) {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				} else {
					// directory iteration failed
					throw e;
				}
			}
		});
	}

	public static void copyDirectory(Path path, Path pathTo) throws IOException {
		// Symbolic links are followed, so linked content is copied rather than the link itself.
		EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
		TreeCopier copier = new TreeCopier(path, pathTo, false);
		Files.walkFileTree(path, opts, Integer.MAX_VALUE, copier);
	}

	public static String calcHash(File file) {
		try (InputStream inputStream = Files.newInputStream(Paths.get(file.getAbsolutePath()))) {
			return DigestUtils.md5Hex(inputStream);
		} catch (IOException e) {
			// Read errors give an empty hash instead of an exception; callers must treat "" as no
			// hash.
			return "";
		}
	}

	public static String calcHash(InputStream inputStream) {
		try {
			return DigestUtils.md5Hex(inputStream);
		} catch (IOException e) {
			return "";
		} finally {
			// This overload closes the caller's stream in every case.
			IOUtils.closeQuietly(inputStream);
		}
	}

	public static String extractNameWithoutSuffix(String path, String suffix) {
		// Empty segments are dropped, so a trailing separator does not yield an empty name; an
		// empty path throws on the index.
		String[] segments = StringUtils.split(path, File.separator);
		return StringUtils.removeEnd(segments[segments.length-1], suffix);
	}

	public static String extractDocumentName(String path) {
		IConstService constService = ServiceUtil.get(IConstService.class);
		String[] segments = StringUtils.split(path, File.separator);
		return StringUtils.removeEnd(segments[segments.length-1], constService.getDocSuffix());
	}

	public static String extractParentDirectoryName(String path) {
		String[] segments = StringUtils.split(path, File.separator);
		// Needs at least two segments, otherwise this throws ArrayIndexOutOfBoundsException.
		return segments[segments.length-2];
	}

	/**
	 * Copies a file to a destination. If there are the same names in the destination folder
	 * then they will be overwritten!
	 * @param bytesProperty Receives the number of copied bytes. Used for progress status.
	 * @param srcFile Source
	 * @param destFile Destination
	 * @throws IOException Could not copy the file
	 */
	public static void copyFile(LongProperty bytesProperty, File srcFile, File destFile) throws IOException {
		// Files over 1 GiB use a 1 MiB buffer, smaller ones 8196 bytes.
		int bufsize = srcFile.length() > (1024 * 1024 * 1024) ? 1024 * 1024 : 8196;
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}

		try (FileInputStream in = new FileInputStream(srcFile)) {
			try (FileOutputStream out = new FileOutputStream(destFile)) {
				copyStream(bytesProperty, in, out, bufsize);
			}
		} catch (IOException iox) {
			throw iox;
		}
	}

	public static void copyResourceToFile(ClassLoader loader, String resourcePath, File destFile) throws IOException {
		// getResourceAsStream gives null for a missing resource.
		try (InputStream in = loader.getResourceAsStream(resourcePath)) {
			try (FileOutputStream out = new FileOutputStream(destFile)) {
				LongProperty bytesProperty = new SimpleLongProperty(0);
				copyStream(bytesProperty, in, out, 8196);
			}
		} catch (IOException iox) {
			throw iox;
		}
	}

	private static void copyStream(LongProperty bytesProperty, InputStream in, OutputStream out, int bufsize) throws IOException {
		byte[] buffer = new byte[bufsize];
		try (BufferedInputStream from = new BufferedInputStream(in)) {
			try (BufferedOutputStream to = new BufferedOutputStream(out)) {
				int byteCount;
				while ((byteCount = from.read(buffer)) >= 0) {
					to.write(buffer, 0, byteCount);
					// Adds to the current value, so a shared property totals bytes across several
					// copies.
					bytesProperty.set(bytesProperty.getValue() + byteCount);
				}
			}
		} catch (IOException iox) {
			throw iox;
		}
	}

	/**
	 * Takes a file list and returns new list of existing files.
	 * @param originalList Possibly includes nonexisting files.
	 * @return New list with all existing files from originalList. Directories are not added.
	 */
	public static List<File> filterExistingFiles(List<File> originalList) {
		List<File> list = new ArrayList<>();
		for (File f: originalList) {
			if (f.exists() && ! f.isDirectory()) {
				list.add(f);
			}
		}
		return list;
	}

	/**
	 * Takes a list and returns a new list with new file paths.
	 * @param srcList source list with source file paths, should must exist
	 * @param destDir destination directory
	 * @return a new list of destination file paths
	 */
	public static List<File> createDestinationFileList(List<File> srcList, File destDir) {
		List<File> destList = new ArrayList<>();
		for (File src: srcList) {
			if (! src.isDirectory()) {
				destList.add(new File(destDir, src.getName()));
			}
		}
		return destList;
	}

	/**
	 * Returns sequential object name using divider and counter.
	 * {basename}{divider}{counter}{suffix} will be returned, if that name
	 * doesn't exist.
	 * callback parameter will be used to check for underlying object name.
	 * @param basename Basename of the object
	 * @param divider Usually a dash
	 * @param suffix End of the name without counter
	 * @param exists Will be called for each basename-counter object name
	 * @param start Start counter value
	 * @param maxTries Stop after the maximum number of tries has been made.
	 * @return First name that doesn't exist, empty if none was found.
	 */
	public static Optional<String> sequentialObjectName(String basename, String divider, String suffix, Callback<String, Boolean> exists, int start, int maxTries) {
		StringBuffer buf = new StringBuffer(basename.length() + divider.length() + suffix.length() + 16);
		// maxTries is an exclusive upper bound on the counter, not a count of tries: start 1,
		// maxTries 10000 checks 1 to 9999.
		for (int i = start; i < maxTries; i++) {
			buf.delete(0, buf.length());
			buf.append(basename);
			buf.append(divider);
			buf.append(i);
			buf.append(suffix);
			String name = buf.toString();
			if (! exists.call(name)) {
				return Optional.of(name);
			}
		}
		return Optional.empty();
	}

	/**
	 * Use this method to generate a sequential file name, if the suggested name {@code example }
	 * already exists.
	 * @param example Suggested name
	 * @param exists Lambda / callback, that will be called to check, if a name exists.
	 * @return Sequential suggested file name, like example-1, example-2, ..., example-x.
	 * Empty, if all file names have been checked and no name found.
	 */
	public static Optional<String> sequentialFileName(String example, Callback<String, Boolean> exists) {
		final String DIVIDER = "-";
		final String DOT = ".";

		String suffix = getFileSuffix(example);
		// "doc-3.txt" gives suffix ".txt" and basename "doc", so the next free name is tried from
		// "doc-1.txt" on; "my-report.txt" keeps its hyphen, as "report" is no counter.
		String fullname = StringUtils.substringBeforeLast(example, DOT); // Remove .suffix
		String basename = StringUtils.isNumeric(StringUtils.substringAfterLast(fullname, DIVIDER)) ? StringUtils.substringBeforeLast(fullname, DIVIDER) : fullname; // Remove -{sequential number}
		return sequentialObjectName(basename, DIVIDER, suffix, exists, 1, 10_000);
	}

	/**
	 * Returns the file's suffix that is on the last position, with dot.
	 * @param filename Name with at least one dot, xyz.suffix
	 * @return suffix, for example .xyz
	 */
	public static String getFileSuffix(String filename) {
		int index = filename.lastIndexOf(".");
		// A dot at index 0, as in ".hidden", or no dot gives no suffix.
		if (index < 1) {
			return "";
		}

		return filename.substring(index, filename.length());
	}

	/**
	 * Creates a call back, that will return true, if a file with the given filename
	 * in {@code dir} already exists.
	 * @param dir Directory where the existance should be tested.
	 * @return Callback returning true, if a file with given filename exists in {@code dir}
	 */
	public static Callback<String, Boolean> createFileExistsCallback(File dir) {
		return (String filename) -> {
			File f = new File(dir, filename);
			return f.exists();
		};
	}

	/**
	 * Creates a call back, that will return true, if a name is in the given name list
	 * @param names Names to check against
	 * @return Callback returning true, if the name exists in names
	 */
	public static Callback<String, Boolean> createNameExistsCallback(List<String> names) {
		return (String name) -> names.contains(name);
	}

	/**
	 * Removes the given directory and creates it again
	 * @param path Directory to be deleted
	 */
	public static void prepareDirectory(String path) {
		File dir = new File(path);
		prepareDirectory(dir);
	}

	/**
	 * Removes the given directory and creates it again
	 * @param dir Directory to be deleted
	 */
	public static void prepareDirectory(File dir) {
		if (dir.exists() && dir.isDirectory()) {
			try {
				// A failed delete is thrown, so no caller takes a directory with old content for fresh.
				FileUtils.deleteDirectory(dir);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		dir.mkdirs();
	}
}
