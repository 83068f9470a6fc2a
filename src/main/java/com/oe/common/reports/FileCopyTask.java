/*
 * Copies srcFile to destFile through FileUtil, passing along the caller's LongProperty. An
 * IOException becomes a false result, with its message kept for getErrorMessage; other exceptions
 * propagate to the task.
 */
package com.oe.common.reports;

import com.oe.common.tasks.CommonTask;
import com.oe.common.util.FileUtil;

import java.io.File;
import java.io.IOException;

import javafx.beans.property.LongProperty;

public class FileCopyTask extends CommonTask<Boolean> {

	private LongProperty bytesProperty;
	private File srcFile;
	private File destFile;
	private String errorMessage;
	
	public FileCopyTask(LongProperty bytesProperty, File srcFile, File destFile) {
		super("FileCopyTask", "copy", srcFile.getName() + "_to_" + destFile.getName());
		this.bytesProperty = bytesProperty;
		this.srcFile = srcFile;
		this.destFile = destFile;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	protected Boolean call() throws Exception {
		try {
			FileUtil.copyFile(bytesProperty, srcFile, destFile);
		} catch (IOException iox) {
			errorMessage = iox.getMessage();
			return false;
		}
		return true;
	}

}
