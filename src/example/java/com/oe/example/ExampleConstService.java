/*
 * Supplies the library's document constants for the example: the file suffix, the XmlVersion
 * range, the app's short name and the user data folder.
 */
package com.oe.example;

import com.oe.common.services.IConstService;

import java.io.File;

/**
 * The example's constants: its documents end in ".exdoc" and carry XmlVersion 1.
 */
public class ExampleConstService implements IConstService {

	public static final int DOC_VERSION = 1;

	@Override
	public String getDocSuffix() {
		return ".exdoc";
	}

	@Override
	public int getDocVersionCurrent() {
		return DOC_VERSION;
	}

	@Override
	public int getDocVersionMin() {
		// The minimum, current and maximum versions are all 1, so only version 1 is in range;
		// DocumentManagerTest shows version 99 refused.
		return DOC_VERSION;
	}

	@Override
	public int getDocVersionMax() {
		return DOC_VERSION;
	}

	@Override
	public String getAppShortName() {
		return "Example";
	}

	@Override
	public String getUserDataPath() {
		// For example, with a home of /home/u this gives /home/u/Example, using the platform
		// separator.
		return System.getProperty("user.home") + File.separator + "Example";
	}
}
