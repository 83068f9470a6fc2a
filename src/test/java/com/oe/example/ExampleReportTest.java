/*
 * Generates reports for example documents through the registered report service. It checks the
 * Word and PDF output, their reuse while the content is unchanged, the pruning of the report
 * folder and the rendering of PDF pages to images. Documents are written to the temporary folder
 * and loaded through DocumentManager so the service can find them by client document id. PDF text
 * is extracted with PDFBox to check what was rendered.
 */
package com.oe.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.oe.common.TestEnvironment;
import com.oe.common.framework.DocumentManager;
import com.oe.common.framework.IO;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.reports.IReportService;
import com.oe.common.reports.ReportType;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.PdfUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reports of an open example document through DefaultReportService and the example's generator.
 */
public class ExampleReportTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static IPropertyService settings;

	@BeforeClass
	public static void setUp() throws Exception {
		settings = TestEnvironment.settings(tmp.getRoot(), 0);
	}

	@AfterClass
	public static void tearDown() {
		DocumentManager.inst().list().forEach(doc -> DocumentManager.inst().remove(doc.getClientDocumentId()));
	}

	private static ExampleDocument open(String fileName, String text) throws Exception {
		ExampleDocument doc = new ExampleDocument();
		doc.setName(fileName);
		doc.setText(text);
		File file = new File(tmp.getRoot(), fileName + ".exdoc");
		IO.write(doc, file.getPath());
		// Loading through DocumentManager, not just writing the file, is what gives the document
		// the client document id the report service looks up.
		return (ExampleDocument) DocumentManager.inst().load(file, ExampleDocument.class);
	}

	private static String pdfText(File pdf) throws Exception {
		// try-with-resources closes the PDDocument even when text extraction fails.
		try (PDDocument document = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	@Test
	public void generateWritesWordAndPdfAndCachesThemPerContent() throws Exception {
		ExampleDocument doc = open("reportDoc", "First line of the report\nSecond line");
		ClientDocumentId id = doc.getClientDocumentId();
		IReportService reports = ServiceUtil.get(IReportService.class);

		List<File> files = reports.generate(ReportType.COMPREHENSIVE, id);
		File word = files.get(IReportService.WORD_INDEX);
		File pdf = files.get(IReportService.PDF_INDEX);
		assertTrue(word.getName().endsWith(".docx") && word.length() > 0);
		String text = pdfText(pdf);
		assertTrue(text, text.contains("reportDoc") && text.contains("First line of the report") && text.contains("Second line"));

		long written = pdf.lastModified();
		// With the same content, the same files come back and the PDF is not written again, since
		// its modification time is unchanged.
		assertEquals(files, reports.generate(ReportType.COMPREHENSIVE, id));
		assertEquals(written, pdf.lastModified());

		doc.setText("Changed text");
		List<File> changed = reports.generate(ReportType.COMPREHENSIVE, id);
		// Changed text yields a different PDF file, so reuse depends on the content and not only
		// on the document id.
		assertNotEquals(pdf, changed.get(IReportService.PDF_INDEX));
		assertTrue(pdfText(changed.get(IReportService.PDF_INDEX)).contains("Changed text"));
		assertTrue(changed.get(IReportService.WORD_INDEX).exists());
	}

	@Test
	public void cleanupKeepsTheNewestFilesUpToTheCacheSize() throws Exception {
		ExampleDocument doc = open("cleanupDoc", "cleanup");
		// This report is generated only to find the report folder as the parent of its first file.
		File dir = ServiceUtil.get(IReportService.class).generate(ReportType.SUMMARY, doc.getClientDocumentId()).get(0).getParentFile();
		long now = System.currentTimeMillis();
		File oldest = new File(dir, "cleanup-a.pdf");
		File middle = new File(dir, "cleanup-b.docx");
		File newest = new File(dir, "cleanup-c.pdf");
		File other = new File(dir, "cleanup-d.txt");
		for (File f : new File[] { oldest, middle, newest, other }) {
			f.createNewFile();
		}
		// All three times lie in the future, so these files are newer than any report already in
		// the folder. With a cache size of 2, cleanup keeps b (now+20s) and c (now+30s) and
		// deletes a and every older .docx or .pdf. The .txt file is not counted and stays.
		oldest.setLastModified(now + 10_000);
		middle.setLastModified(now + 20_000);
		newest.setLastModified(now + 30_000);

		settings.put("report.service.cache.size", "2");
		ServiceUtil.get(IReportService.class).cleanup();

		List<String> reports = Arrays.stream(dir.list()).filter(n -> n.endsWith(".docx") || n.endsWith(".pdf"))
			.sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("cleanup-b.docx", "cleanup-c.pdf"), reports);
		// Deletes the leftover files. && stops at the first false, so a file that is already gone
		// fails the assertion.
		assertTrue(other.delete() && middle.delete() && newest.delete());
	}

	@Test
	public void pdfPagesRenderAsImagesUpToTheMaximum() throws Exception {
		StringBuilder text = new StringBuilder();
		// 120 short lines make enough text for the PDF to reach at least three pages.
		for (int i = 1; i <= 120; i++) {
			text.append("Line ").append(i).append('\n');
		}
		ExampleDocument doc = open("pagesDoc", text.toString());
		File pdf = ServiceUtil.get(IReportService.class).generate(ReportType.COMPREHENSIVE, doc.getClientDocumentId()).get(IReportService.PDF_INDEX);

		SimpleIntegerProperty pages = new SimpleIntegerProperty();
		// pages receives the PDF's page count, while the last argument caps the returned views at
		// 2. The width check shows the first page really rendered.
		List<ImageView> images = PdfUtil.pdfToImageViews(pages, pdf, 50f, 2);
		assertTrue(pages.get() >= 3);
		assertEquals(2, images.size());
		assertFalse(images.get(0).getImage().isError());
		assertTrue(images.get(0).getImage().getWidth() > 300);
	}
}
