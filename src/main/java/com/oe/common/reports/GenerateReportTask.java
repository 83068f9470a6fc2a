/*
 * Asks the report service for the Word and PDF files, then renders the PDF into ImageViews at
 * 100.0 for up to maxPages pages, passing pageResults along. Results go into the caller's lists.
 * Any exception gives false, with the message stored and logged.
 */
package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.PdfUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateReportTask extends CommonTask<Boolean> {

	private static final Logger log = LoggerFactory.getLogger(GenerateReportTask.class);

	private IntegerProperty pageResults;
	private List<File> resultFiles;
	private List<ImageView> resultImages;
	private ReportType reportType;
	private ClientDocumentId id;
	private String errorMessage;
	private int maxPages;
	
	public GenerateReportTask(IntegerProperty pageResults, List<File> resultFiles, List<ImageView> resultImages, 
			ReportType reportType, ClientDocumentId id, int maxPages) {
		super("GenerateReportTask", "generate");
		this.pageResults = pageResults;
		this.resultFiles = resultFiles;
		this.resultImages = resultImages;
		this.reportType = reportType;
		this.id = id;
		this.maxPages = maxPages;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	@Override
	protected Boolean call() throws Exception {
		try {
			IReportService reportService = ServiceUtil.get(IReportService.class);
			List<File> results = reportService.generate(reportType, id);
			// The caller's list is changed in place. Files are added before rendering, so they
			// stay in the list if rendering fails.
			resultFiles.addAll(results);
			// The PDF is picked by PDF_INDEX, which follows the order generate returns.
			List<ImageView> images = PdfUtil.pdfToImageViews(pageResults, results.get(IReportService.PDF_INDEX), 100.0F, maxPages);
			resultImages.addAll(images);
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			log.error(ex.getMessage(), ex);
			return false;
		}
		return true;
	}

}
