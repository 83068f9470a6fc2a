/*
 * Report service contract; generate returns files at the WORD_INDEX and PDF_INDEX positions.
 */
package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;

import java.io.File;
import java.util.List;

public interface IReportService {

	public static final int WORD_INDEX = 0;
	public static final int PDF_INDEX = 1;
	
	void init();
	
	List<File> generate(ReportType reportType, ClientDocumentId id) throws Exception;
	
	void cleanup();
	
}
