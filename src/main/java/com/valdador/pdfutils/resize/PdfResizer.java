/*
 * Wraps the three AffineTransformOp interpolation types in an enum; resizePdf reads
 * getInterpolation from the chosen constant when it builds its scaling operation.
 */
package com.valdador.pdfutils.resize;

import java.awt.image.AffineTransformOp;

public class PdfResizer {

	/**
	 * Interpolacja przy skalowaniu obrazow ([ResizeFiles] Method).
	 */
	public enum ResizeMethod {
		NEAREST_NEIGHBOR(AffineTransformOp.TYPE_NEAREST_NEIGHBOR),
		BILINEAR(AffineTransformOp.TYPE_BILINEAR),
		BICUBIC(AffineTransformOp.TYPE_BICUBIC);

		private final int nInterpolation;

		ResizeMethod(int nInterpolation) {
			this.nInterpolation = nInterpolation;
		}

		public int getInterpolation() {
			return nInterpolation;
		}
	}
}
