/*
 * Checked exception with a message only; resizePdf throws it once the unchanged copy is already in
 * place.
 */
package com.valdador.pdfutils.exception;

/**
 * Obraz w pliku PDF, ktorego nie mozna odczytac lub zapisac ponownie.
 */
public class NotSupportedImageException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotSupportedImageException(String sMessage) {
		super(sMessage);
	}
}
