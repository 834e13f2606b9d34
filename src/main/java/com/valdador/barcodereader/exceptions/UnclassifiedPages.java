/*
 * Checked exception that carries just its message, passed straight to Exception with no cause
 * attached.
 */
package com.valdador.barcodereader.exceptions;

/**
 * Przy ClassifiedAllPages=true pozostaly strony nieprzypisane do zadnej klasy.
 */
public class UnclassifiedPages extends Exception {

	private static final long serialVersionUID = 1L;

	public UnclassifiedPages(String sMessage) {
		super(sMessage);
	}
}
