/*
 * createGenerator returns a generator bound to outputs, document and type; generate produces them.
 */
package com.oe.common.reports;

import com.oe.common.model.IClientDocument;

public interface IReportGenerator {

	IReportGenerator createGenerator(String wordFile, String pdfOutputFile, IClientDocument doc, ReportType reportType);
	
	void generate() throws Exception;
	
}
