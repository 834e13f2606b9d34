/*
 * Reads the whole INI file once, in the constructor, into a map from section names to ordered
 * key-value maps. The three getters only look up that map and never reread the file. A failed open
 * or read throws IOException from the constructor, so no half-built instance is returned.
 */
package com.valdador.ini;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plik .ini: sekcje [Nazwa] i klucze Klucz=Wartosc, w kolejnosci z pliku. Linie przed pierwsza
 * sekcja (np. konfiguracja log4j) oraz komentarze ';' i '#' nie naleza do zadnej sekcji.
 * Wartoscia jest wszystko po pierwszym '=', bez zmian (wzorce zawieraja '=', ';', '\').
 */
public class INIFile {

	/**
	 * Both levels are LinkedHashMaps, so sections and keys come back in file order; a repeated key
	 * keeps its first position but takes its last value.
	 */
	private Map<String, Map<String, String>> mmSections = new LinkedHashMap<String, Map<String, String>>();

	public INIFile(String sPath) throws IOException {
		BufferedReader oReader = new BufferedReader(new FileReader(sPath));
		try {
			Map<String, String> mSection = null;
			String sLine;
			while ((sLine = oReader.readLine()) != null) {
				String sTrimmed = sLine.trim();
				if (sTrimmed.isEmpty() || sTrimmed.startsWith(";") || sTrimmed.startsWith("#")) {
					continue;
				}
				if (sTrimmed.startsWith("[") && sTrimmed.endsWith("]")) {
					String sSection = sTrimmed.substring(1, sTrimmed.length() - 1).trim();
					// A section named twice is merged into the one already stored rather than
					// replacing it.
					mSection = mmSections.get(sSection);
					if (mSection == null) {
						mSection = new LinkedHashMap<String, String>();
						mmSections.put(sSection, mSection);
					}
				} else if ((mSection != null) && (sLine.indexOf('=') > 0)) {
					int nEq = sLine.indexOf('=');
					// The key is trimmed but the value is not: "Key = v " stores key "Key" with
					// value " v ".
					mSection.put(sLine.substring(0, nEq).trim(), sLine.substring(nEq + 1));
				}
			}
		} finally {
			oReader.close();
		}
	}

	public String[] getAllSectionNames() {
		return mmSections.keySet().toArray(new String[0]);
	}

	public String[] getPropertyNames(String sSection) {
		Map<String, String> mSection = mmSections.get(sSection);
		// An unknown section gives an empty array, not null.
		return (mSection == null) ? new String[0] : mSection.keySet().toArray(new String[0]);
	}

	public String getStringProperty(String sSection, String sKey) {
		Map<String, String> mSection = mmSections.get(sSection);
		// Null means an unknown section or key; "Key=" gives an empty string instead.
		return (mSection == null) ? null : mSection.get(sKey);
	}
}
