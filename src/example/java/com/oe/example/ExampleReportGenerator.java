/*
 * Builds Word and PDF reports of an ExampleDocument. The registered instance works as a factory:
 * createGenerator returns a new generator holding the file paths, the document and the report
 * type, and generate on that generator writes both files. The Word package is built in memory,
 * saved, then converted to PDF.
 */
package com.oe.example;

import com.oe.common.model.IClientDocument;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.ReportType;
import com.oe.common.reports.WordStyle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.docx4j.Docx4J;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the example document's name and text into a Word file and turns it into a PDF.
 */
public class ExampleReportGenerator implements IReportGenerator {

	private static final Logger log = LoggerFactory.getLogger(ExampleReportGenerator.class);

	private String wordFile;
	private String pdfFile;
	private ExampleDocument document;
	private ReportType reportType;

	@Override
	public IReportGenerator createGenerator(String wordFile, String pdfOutputFile, IClientDocument doc, ReportType reportType) {
		ExampleReportGenerator generator = new ExampleReportGenerator();
		generator.wordFile = wordFile;
		generator.pdfFile = pdfOutputFile;
		// Throws ClassCastException for any document that is not an ExampleDocument.
		generator.document = (ExampleDocument) doc;
		generator.reportType = reportType;
		return generator;
	}

	@Override
	public void generate() throws Exception {
		WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
		MainDocumentPart main = word.getMainDocumentPart();
		main.addStyledParagraphOfText(WordStyle.TITLE, document.documentGetName());
		// The report type's toString output is the second paragraph, under the title.
		main.addParagraphOfText(reportType.toString());
		// With a limit of -1, split keeps trailing empty strings, so "a\n" gives two paragraphs,
		// "a" and "". Null text becomes one empty paragraph.
		for (String line : Objects.toString(document.getText(), "").split("\n", -1)) {
			main.addParagraphOfText(line);
		}
		// The .docx is saved before the PDF is made; if the conversion fails, the Word file is
		// already on disk.
		word.save(new File(wordFile));
		// try-with-resources closes the PDF stream even when toPDF throws, and the exception still
		// reaches the caller.
		try (OutputStream out = new FileOutputStream(pdfFile)) {
			Docx4J.toPDF(word, out);
		}
		log.info("Generated " + wordFile + " and " + pdfFile);
	}
}
