/*
 * Builds Word and PDF reports for a client document and keeps them in a "reports" folder under the
 * app temp directory. Each file name is an MD5 hash of the report type text plus the document XML,
 * so a repeat request for unchanged content reuses the existing pair. A generator from ServiceUtil
 * makes the pair only when a file is missing. cleanup trims the folder to a configured size. init
 * sets up docx4j fonts and warms up PDF conversion in the background.
 */
package com.oe.common.reports;

import com.oe.common.framework.DocumentManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.docx4j.Docx4J;
import org.docx4j.fonts.PhysicalFonts;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.ObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReportService implements IReportService {
	
	private static final Logger log = LoggerFactory.getLogger(DefaultReportService.class);

	/**
	 * Cache folder shared by generate and cleanup; every cached name comes from createBaseName.
	 */
	private File reportTmp;
	private int maxReports = 10;

	public DefaultReportService() {
		this.reportTmp = new File(OsUtil.getAppTmp(), "reports");
		if (reportTmp.exists())
			return;
		// A failed mkdirs is only logged, so construction still succeeds.
		if (!reportTmp.mkdirs()) {
			log.error("Could not create temporary directory for reports: " + reportTmp.getAbsolutePath());
		}
	}

	@Override
	public void init() {

		String regex;
		// docx4j's PhysicalFonts registers only fonts matching this pattern. On Windows it matches
		// lowercase font file name fragments; elsewhere it matches family names.
		if (OsUtil.isWindows()) {
			regex = ".*(calibri|cour|arial|times|comic|georgia|LSANS|pala|tahoma|trebuc|verdana|symbol|webdings|wingding).*";
		} else {
			regex = ".*(Courier New|Arial|Times New Roman|Comic Sans|Georgia|Impact|Lucida Console|Lucida Sans Unicode|" +
				"Palatino Linotype|Tahoma|Trebuchet|Verdana|Symbol|Webdings|Wingdings|MS Sans Serif|MS Serif).*";
		}
		PhysicalFonts.setRegex(regex);
		
		// A JVM-wide property that selects the Java 2D colour management provider by class name.
		System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");

		// The preload runs as a task, so init returns without waiting for it.
		TaskUtil.start(new PreloadTask());
	}

	@Override
	public List<File> generate(ReportType reportType, ClientDocumentId id) throws Exception {

		String xml = DocumentManager.inst().asXml(id);
		String baseName = createBaseName(xml, reportType);

		File wordFile = createWordFile(baseName);
		File pdfFile = createPdfFile(baseName);

		// If either file is missing, both are regenerated at the same paths. createGenerator acts
		// as a factory that binds the paths, document and type to a new generator.
		if (!wordFile.exists() || !pdfFile.exists()) {
			IReportGenerator generatorFromService = ServiceUtil.get(IReportGenerator.class);
			IReportGenerator generator = generatorFromService.createGenerator(wordFile.getAbsolutePath(),
					pdfFile.getAbsolutePath(), DocumentManager.inst().get(id).get(), reportType);
			generator.generate();
		}

		// The order must match IReportService.WORD_INDEX (0) and PDF_INDEX (1), which callers use
		// to index this list.
		List<File> results = new ArrayList<>();
		results.add(wordFile);
		results.add(pdfFile);
		return results;
	}

	@Override
	public void cleanup() {

		IPropertyService prop = ServiceUtil.get(IPropertyService.class);
		// A missing or non-numeric value makes parseInt throw, and the default of 20 is used. A
		// negative value turns cleanup off. Zero empties the whole folder.
		String cacheSizeStr = prop.get("report.service.cache.size");
		int cacheSize;
		try {
			cacheSize = Integer.parseInt(cacheSizeStr);
		} catch (Exception ex) {
			cacheSize = 20;
		}
		
		if (cacheSize < 0) {
			return;
		}
		
		if (cacheSize == 0) {
			try {
				FileUtils.cleanDirectory(reportTmp);
			} catch (IOException iox) {
				log.error(iox.getMessage(), iox);
			}
			return;
		}
		
		List<File> files = new ArrayList<>();
		// listFiles returns null if the directory is missing or unreadable; there is then nothing
		// to clean.
		File allFiles[] = reportTmp.listFiles();
		if (allFiles == null) {
			return;
		}
		// Only .docx and .pdf files count, so the limit is in files, not reports: with 20, each
		// report pair uses two slots.
		for (File f: allFiles) {
			if (f.getName().endsWith(".docx") || f.getName().endsWith(".pdf")) 
				files.add(f);
		}
		if (files.size() < cacheSize) {
		}
		// The list is sorted newest first, so indexes below cacheSize are kept. Example: 25 files
		// with cacheSize 20 deletes indexes 20 to 24, the five oldest; with 15 files the loop does
		// not run.
		Collections.sort(files, new FileDateComparator());
		
		// Start at i=cacheSize.  Delete files that aren't as new as the cacheSize latest report files.
		for (int i=cacheSize; i < files.size(); i++) {
			log.info("Deleting report cache file: " + files.get(i).getName());
			// The result of delete is ignored, so a file that could not be deleted waits for a
			// later cleanup.
			files.get(i).delete();
		}
	}

	/**
	 * ReportType.toString returns localized resource text, so the hash also depends on that text.
	 * It yields 32 hex characters.
	 */
	protected String createBaseName(String xml, ReportType reportType) throws Exception {

		byte[] reportTypeBytes = reportType.toString().getBytes();
		byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(reportTypeBytes.length + xmlBytes.length);
		buf.put(reportTypeBytes);
		buf.put(xmlBytes);
		
		try (InputStream stream = new ByteArrayInputStream(buf.array())) {
			return DigestUtils.md5Hex(stream);			
		} catch (Exception ex) {
			throw ex;
		}
	}

	protected File createWordFile(String baseName) {
		return new File(reportTmp, baseName + ".docx");
	}
	
	protected File createPdfFile(String baseName) {
		return new File(reportTmp, baseName + ".pdf");
	}

	/**
	 * The arguments are compared in reverse order, which gives a descending lastModified order
	 * (newest first).
	 */
	protected class FileDateComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			return Long.compare(o2.lastModified(), o1.lastModified());
		}
	}

	/**
	 * Converts a document holding one empty paragraph to PDF in memory and discards the output, so
	 * docx4j conversion runs once before a real report needs it. Only a Docx4JException is caught;
	 * other exceptions reach the task.
	 */
	protected class PreloadTask extends CommonTask<Void> {
		public PreloadTask() {
			super("PreloadTask", "preload");
		}

		@Override
		protected Void call() throws Exception {
			try (BufferedOutputStream outPdfStream = new BufferedOutputStream(new ByteArrayOutputStream())) {
				WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
				MainDocumentPart main = word.getMainDocumentPart();
				ObjectFactory factory = Context.getWmlObjectFactory();
				main.getContent().add(factory.createP());
				Docx4J.toPDF(word, outPdfStream);
				
			} catch (Docx4JException ex) {
				log.error("Safe to ignore this error.  It doesn't matter if docx4j pre-loading fails.");
				log.error(ex.getMessage(), ex);
			}
			return null;
		}
	}
}
