/*
 * Copies a directory tree when passed to Files.walkFileTree, mapping each visited path to the same
 * relative path under target. For example, source /a and /a/b/c.txt give target/b/c.txt. Each
 * directory is created before its files are copied. Its time is set only after its children,
 * because copying into a directory changes its modification time.
 */
package com.oe.common.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies the tree under source to target, replacing files that exist there. With preserve, the
 * copies keep the attributes (such as the modification time) of their originals.
 */
public class TreeCopier extends SimpleFileVisitor<Path> {
	private final Path source;
	private final Path target;
	private final boolean preserve;

	public TreeCopier(Path source, Path target, boolean preserve) {
		this.source = source;
		this.target = target;
		this.preserve = preserve;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// createDirectories does not fail when the directory already exists, so copying into an
		// existing tree works.
		Files.createDirectories(target.resolve(source.relativize(dir)));
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
		if (e != null) {
			// Rethrowing an error from listing the directory ends the whole walk with that
			// exception.
			throw e;
		}
		if (preserve) {
			// Done after the children are copied, since copying them would otherwise overwrite the
			// copied time.
			Files.setLastModifiedTime(target.resolve(source.relativize(dir)), Files.getLastModifiedTime(dir));
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		Files.copy(file, target.resolve(source.relativize(file)), copyOptions());
		return FileVisitResult.CONTINUE;
	}

	private StandardCopyOption[] copyOptions() {
		// REPLACE_EXISTING overwrites files already at the target; COPY_ATTRIBUTES, only with
		// preserve, also carries over the file attributes.
		return preserve ? new StandardCopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES }
				: new StandardCopyOption[] { StandardCopyOption.REPLACE_EXISTING };
	}
}
