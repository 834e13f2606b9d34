/*
 * Checked exception holding only a message text; no cause is chained, so callers can report it
 * only by its message.
 */
package com.valdador.barcodereader.exceptions;

/**
 * Plik jest uzywany przez inny proces lub nie zostal jeszcze zapisany do konca - pomijamy go.
 */
public class FileLocked extends Exception {

	private static final long serialVersionUID = 1L;

	public FileLocked(String sMessage) {
		super(sMessage);
	}
}
