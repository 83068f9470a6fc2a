/*
 * Opens the system print dialog and, if the user confirms, loads the PDF with PDFBox and prints
 * it. Cancelling still returns true. A load or print failure returns false and keeps its message
 * for getErrorMessage.
 */
package com.oe.common.reports;

import com.oe.common.tasks.CommonTask;

import java.awt.print.PrinterJob;
import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;

public class PrintPdfTask extends CommonTask<Boolean> {

	private File pdfFile;
	private String errorMessage;
	
	public PrintPdfTask(File pdfFile) {
		super("PrintPdfTask", "print", pdfFile.getName());
		this.pdfFile = pdfFile;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
    @Override
	protected Boolean call() throws Exception {
		PrinterJob job = PrinterJob.getPrinterJob();
		if (job.printDialog()) {
			// try-with-resources closes the document after printing or on failure.
			try (PDDocument document = PDDocument.load(pdfFile)) {
				job.setPrintable(new PDFPrintable(document));
				job.print();
			} catch (Exception ex) {
				errorMessage = ex.getMessage();
				return false;
			}
		}
        return true;
    }
	

}
