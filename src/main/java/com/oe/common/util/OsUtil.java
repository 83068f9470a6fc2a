/*
 * Detects the host operating system once, from the os.name property, and uses it to choose
 * temporary and application-data directories and how to open a URL. Detection runs in the static
 * initializer, so each later query is a plain comparison.
 */
package com.oe.common.util;

import com.oe.common.services.IConstService;
import com.oe.common.ui.dialogs.WebViewDialog;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class OsUtil {
	public enum OsEnum {
		WINDOWS, LINUX, MAC, SOLARIS
	}

	private static String operatingSystem = System.getProperty("os.name").toLowerCase();
	private static OsEnum os;

	static {
		if (operatingSystem.indexOf("win") >= 0) {
			os = OsEnum.WINDOWS;
		} else if (operatingSystem.indexOf("mac") >= 0) {
			os = OsEnum.MAC;
		} else if (operatingSystem.indexOf("nix") >= 0 || operatingSystem.indexOf("nux") >= 0
				|| operatingSystem.indexOf("aix") >= 0) {
			os = OsEnum.LINUX;
		} else if (operatingSystem.indexOf("sunos") >= 0) {
			os = OsEnum.SOLARIS;
		}
	}

	public static boolean isWindows() {
		return os == OsEnum.WINDOWS;
	}

	public static boolean isMac() {
		return os == OsEnum.MAC;
	}

	public static boolean isLinux() {
		return os == OsEnum.LINUX;
	}

	public static boolean isSolaris() {
		return os == OsEnum.SOLARIS;
	}

	public static String getTmp() {
		return (os == OsEnum.WINDOWS) ? "C:\\Temp" : "/tmp";
	}

	/**
	 * The base is the program-data path, or the temp directory when that is null or empty. Under
	 * it go a vendor folder and the app short name from IConstService, or a fixed name without
	 * that service. A folder that is missing and cannot be created falls back to the bare temp
	 * directory.
	 */
	public static File getAppTmp() {
		String programData = getProgramDataPath();
		File fileProgramData;
		if (programData == null || programData.isEmpty()) {
			fileProgramData = new File(OsUtil.getTmp());
		} else {
			fileProgramData = new File(programData);
		}
		IConstService constService = ServiceUtil.get(IConstService.class);
		String pathUnderTmp;
		if (constService == null) {
			pathUnderTmp = "SampleVendor/Trajectories/tmp";
		} else {
			pathUnderTmp = "SampleVendor/" + constService.getAppShortName() + "/tmp";
		}
		File appTmp = new File(fileProgramData, pathUnderTmp);
		if (!appTmp.exists()) {
			if (!appTmp.mkdirs()) {
				appTmp = new File(OsUtil.getTmp());
			}
		}
		return appTmp;
	}

	/**
	 * Windows uses the ProgramData environment variable, which may be null. Mac uses
	 * /Library/Application Support, and every other system, undetected ones included, uses the
	 * user's home directory.
	 */
	public static String getProgramDataPath() {
		String programData = null;
		if (OsUtil.isWindows()) {
			programData = System.getenv("ProgramData");
		} else if (OsUtil.isMac()) {
			programData = File.separator + "Library" + File.separator + "Application Support";
		} else {
			programData = System.getProperty("user.home");
		}
		return programData;
	}

	public static void openBrowser(String url) {
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if ((desktop != null) && desktop.isSupported(Desktop.Action.BROWSE)) {
			// Browsing runs on a daemon thread so the caller does not wait and the thread cannot
			// keep the JVM alive; failures are only printed.
			Thread thread = new Thread(() -> {
				try {
					desktop.browse(new URI(url));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
			thread.setDaemon(true);
			thread.start();
		} else {
			// Without desktop browse support, the page opens in the application's own
			// WebViewDialog.
			WebViewDialog webView = new WebViewDialog();
			webView.navigate(url);
			webView.show();
		}
	}

}
