/*
 * Rewrites the images of a PDF smaller. PDFBox decodes each image XObject on each page, Java2D
 * scales it, and a new JPEG replaces it under the same resource name; the whole document is then
 * saved to the destination. The first image that fails stops the rewrite. The source is then
 * copied unchanged and optionally deleted, and only after that is the error thrown.
 */
package com.valdador.pdfutils;

import com.valdador.pdfutils.exception.NotSupportedImageException;
import com.valdador.pdfutils.resize.PdfResizer.ResizeMethod;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

public class PdfUtils {

	/**
	 * Skaluje kazdy obraz na kazdej stronie pliku sSource o nScale (interpolacja oMethod, domyslnie
	 * BICUBIC) i zapisuje go ponownie jako JPEG o jakosci nCompression (brak - domyslna biblioteki).
	 * Wynik trafia do sDestination. Gdy obrazu nie mozna odczytac lub zapisac, plik trafia do
	 * sDestination bez zmian i zglaszany jest NotSupportedImageException.
	 * @param bDeleteSource usuwa sSource po zapisaniu sDestination
	 */
	public static void resizePdf(String sSource, String sDestination, Double nScale, Float nCompression,
			boolean bDeleteSource, ResizeMethod oMethod) throws NotSupportedImageException, COSVisitorException, IOException {
		if (oMethod == null) {
			oMethod = ResizeMethod.BICUBIC;
		}
		// Set by the first failure; it then makes the loop skip the remaining pages and also skips
		// the save below.
		String sError = null;
		PDDocument oDocument = PDDocument.load(sSource);
		try {
			@SuppressWarnings({"deprecation", "unchecked"})
			List<PDPage> aPages = oDocument.getDocumentCatalog().getAllPages();
			for (PDPage oPage : aPages) {
				PDResources oResources = oPage.findResources();
				if ((oResources == null) || (sError != null)) {
					continue;
				}
				Map<String, PDXObject> mXObjects = oResources.getXObjects();
				for (Map.Entry<String, PDXObject> oEntry : mXObjects.entrySet()) {
					if (oEntry.getValue() instanceof PDXObjectImage) {
						try {
							BufferedImage oImage = ((PDXObjectImage) oEntry.getValue()).getRGBImage();
							// Sizes are rounded and kept at least 1: a 500x60 image at scale 0.5
							// becomes 250x30, while a 1x1 image at 0.1 stays 1x1. A null nScale
							// fails here on unboxing and is handled like an unreadable image.
							int nWidth = Math.max(1, (int) Math.round(oImage.getWidth() * nScale));
							int nHeight = Math.max(1, (int) Math.round(oImage.getHeight() * nScale));
							BufferedImage oScaled = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
							// The factors come from the rounded sizes, not from nScale, so the
							// drawn image exactly fills the new raster.
							AffineTransform oAT = AffineTransform.getScaleInstance(
									(double) nWidth / oImage.getWidth(), (double) nHeight / oImage.getHeight());
							oScaled.createGraphics().drawImage(oImage, new AffineTransformOp(oAT, oMethod.getInterpolation()), 0, 0);
							// Only the pixels change; the page content still places the image by
							// its resource name, so it keeps its size on the page.
							oEntry.setValue((nCompression == null) ? new PDJpeg(oDocument, oScaled)
									: new PDJpeg(oDocument, oScaled, nCompression));
						} catch (Exception e) {
							sError = "Nie mozna przeskalowac obrazu " + oEntry.getKey() + " w pliku " + sSource
									+ " (" + e + "). Plik zapisany bez zmian.";
							break;
						}
					}
				}
				oResources.setXObjects(mXObjects);
			}
			if (sError == null) {
				oDocument.save(sDestination);
			}
		} finally {
			oDocument.close();
		}
		if (sError != null) {
			// On failure nothing was saved, so the destination receives a byte-for-byte copy of
			// the source.
			FileUtils.copyFile(new File(sSource), new File(sDestination));
		}
		if (bDeleteSource) {
			new File(sSource).delete();
		}
		if (sError != null) {
			// Thrown last, so the caller already has a complete destination file and, if asked,
			// the source is gone.
			throw new NotSupportedImageException(sError);
		}
	}
}
