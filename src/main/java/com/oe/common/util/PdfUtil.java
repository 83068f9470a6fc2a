/*
 * Renders the leading pages of a PDF file into JavaFX ImageViews with PDFBox, reporting the
 * document's full page count through a caller-supplied property.
 */
package com.oe.common.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfUtil {
	private static final Logger log = LoggerFactory.getLogger(PdfUtil.class);

	public static List<ImageView> pdfToImageViews(IntegerProperty pageResults, File pdfFile, float dpi, int maxPages) throws Exception {
		log.info("called pdfToImageViews()");
		List<ImageView> results = new ArrayList<>();
		// Try-with-resources closes the document, and errors propagate unchanged after the finally
		// block logs.
		try (PDDocument document = PDDocument.load(pdfFile)) {
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			// For a 10-page file with maxPages 3, pageResults is set to 10 and three views are
			// built; a maxPages of zero or less yields an empty list.
			int max = Math.min(maxPages, document.getNumberOfPages());
			pageResults.set(document.getNumberOfPages());
			for (int i = 0; i < max; i++) {
				log.info("processing page #" + i);
				// Pages are zero-based and rendered at the given dpi as RGB before conversion to
				// JavaFX images.
				BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
				Image image = SwingFXUtils.toFXImage(bufferedImage, null);
				ImageView imageView = new ImageView(image);
				results.add(imageView);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			log.info("finished pdfToImageViews()");
		}
		return results;
	}

}
