/*
 * Reads an INI configuration into a map of sections, then for each enabled directory it can turn
 * images into PDFs, read barcodes from the source files and split their pages into classes and
 * batches. Classes and batches are bounded by configured Start and Stop barcodes. Index values are
 * cut from the barcodes with regular expressions and used to name the PDF written for each class,
 * which may be resized through a temporary directory. Source files are then copied, moved or
 * deleted according to OnSuccess or OnError, and a shell command or Java method can run
 * afterwards. The shared state is mmINIFile, which startup fills before ProcessAll runs. Every
 * other method reads it by section keys of the form "<dirKey>_<Section>". Calls run in this order:
 * startup, ReadINIFile, ProcessAll, ProcessDir, ProcessFiles, then FindClasses and
 * AssignBatchToClass, then PDF output and resizePdf.
 */
package com.valdador.barcodereader;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.codec.TiffImage;
import com.valdador.barcodereader.exceptions.FileLocked;
import com.valdador.barcodereader.exceptions.UnclassifiedPages;
import com.valdador.ini.INIFile;
import com.valdador.pdfutils.PdfUtils;
import com.valdador.pdfutils.exception.NotSupportedImageException;
import com.valdador.pdfutils.resize.PdfResizer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PlusBarcodeReader {
	
	private static Logger log = Logger.getLogger(PlusBarcodeReader.class);
	/**
	 * Maps each section name to that section's property name and value pairs, kept in the order
	 * ReadINIFile inserts them, so the Directories_IDs, _Barcodes and _Classes sections are
	 * iterated in that order; it stays null until startup runs.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> mmINIFile = null;

	/**
	 * Odczytanie pliku konfiguracyjnego .ini
	 * @param sFile sciezka przekazana jako parametr
	 * @return obiekt typu File lub null, gdy plik nie istnieje
	 * @throws Exception
	 */
	private File GetINIFile(String sFile) throws Exception {
		File fFile = null;			
		fFile = new File(sFile);
		// Returning null for a missing path makes startup skip the log4j configuration step;
		// ReadINIFile then decides what happens to the missing file.
		if (fFile.exists()) {
			return fFile;
		} else {
			return null;
		}
	}

	/**
	 * Wczytanie wszystkich sekcji pliku .ini do mapy
	 * @param sINIFile
	 * @param mmINIFile
	 * @return
	 */
	private LinkedHashMap<String, LinkedHashMap<String, String>> ReadINIFile(
			String sINIFile, LinkedHashMap<String, LinkedHashMap<String, String>> mmINIFile) throws Exception {
		log.trace("Reading config file: " + sINIFile);
		File f = new File(sINIFile);
		INIFile oINIFile = null;
		// Each section gets its own fresh map filled with every property, and put replaces any map
		// already stored under the same section name, including one present in the map passed in.
		if (f.exists()) {
			oINIFile = new INIFile(sINIFile);
			String[] asSections = oINIFile.getAllSectionNames();
			for (int i = 0; i < asSections.length; i++) {
				String[] asProp = oINIFile.getPropertyNames(asSections[i]);
				LinkedHashMap<String, String> mSection = new LinkedHashMap<String, String>();
				for (int j = 0; j < asProp.length; j++) {
					mSection.put(asProp[j],
							oINIFile.getStringProperty(asSections[i], asProp[j]));
				}
				mmINIFile.put(asSections[i], mSection);
				log.trace(asSections[i] + " - " + mSection);
			}
		} else {
			log.fatal("!!! Can not find INI file: " + sINIFile + " !!!");
			// The JVM ends with status 1 here instead of throwing, so no catch block in startup or
			// main sees a missing configuration file.
			System.exit(1);
		}
		log.trace("File " + sINIFile + " loaded");
		return mmINIFile;
	}

	/**
	 * Strony wskazane wpisami Start/Stop oddzielonymi ';': klucz kodu kreskowego albo sPageKey
	 * (first_page, last_page - strona nKeyPage), z przesunieciem +N/-N.
	 */
	private List<Integer> FindPages(String sEntries, String sPageKey, Integer nKeyPage,
			List<RecognizedBarcode> aBarcodes) {
		List<Integer> aPages = new ArrayList<Integer>();
		// Entries are separated by ';' and each has the form KEY, KEY+N or KEY-N; for example
		// "first_page;B1+1" with nKeyPage 0 and barcode B1 on pages 3 and 7 gives [0, 4, 8], all
		// zero-based page numbers.
		for (String sEntry : sEntries.split(";")) {
			// The '+' split is tried first and the '-' split only when no '+' is present, so
			// "last_page-1" ends with key "last_page" and shift -1.
			String[] aParse = sEntry.split("\\+");
			Integer nShift = 0; // shift from found page
			if (aParse.length > 1) {
				// Integer.decode also accepts hexadecimal "0x" and leading-zero octal forms, so a
				// shift written "010" counts as 8.
				nShift = Integer.decode(aParse[1]);
			} else {
				aParse = sEntry.split("-");
				if (aParse.length > 1) {
					nShift = Integer.decode("-" + aParse[1]);
				}
			}
			// Keys compare case-insensitively; a barcode key found on several pages adds one page
			// per occurrence, and a key with no recognised barcode adds nothing.
			if (!aParse[0].equalsIgnoreCase(sPageKey)) {
				for (RecognizedBarcode oBarcode : aBarcodes) {
					if (oBarcode.getBarcodeKey().equalsIgnoreCase(aParse[0])) {
						aPages.add(oBarcode.getPage() + nShift);
					}
				}
			} else {
				// The special key takes the page number the caller supplies: FindClasses passes 0
				// for first_page and the total page count for last_page, which is one past the
				// last zero-based page.
				aPages.add(nKeyPage + nShift);
			}
		}
		return aPages;
	}

	/**
	 * Klasyfikacja plików przy uzyciu kodow kreskowych - przy uzyciu kodu kreskowego rozdzielamy podzbiory plikow.
	 * @param sKey
	 * @param aBarcodes
	 * @param nPagesNumber
	 * @return
	 * @throws Exception
	 * List<ClassFile>
	 */
	private List<ClassFile> FindClasses(String sKey,
			List<RecognizedBarcode> aBarcodes, Integer nPagesNumber)
			throws Exception {
		List<ClassFile> aClassFiles = new ArrayList<ClassFile>();
		// Find Code
		Map<String, String> mClass = mmINIFile.get(sKey);

		// Find Start page - we need to search 'Start' element
		List<Integer> aStartPage = FindPages(mClass.get("Start"), "first_page", 0, aBarcodes);
		// Find Stop page
		List<Integer> aStopPage = FindPages(mClass.get("Stop"), "last_page", nPagesNumber, aBarcodes);
		// Both lists are sorted ascending so that each start can be paired with the first stop
		// lying after it.
		Collections.sort(aStartPage);
		Collections.sort(aStopPage);
		Integer nStartInd = 0;
		Integer nStopInd = 0;
		// With no start page or no stop page the class yields no entries at all.
		if ((aStartPage.size() > 0) && (aStopPage.size() > 0)) {
			// For each start the stop index restarts at 0, so the first stop strictly greater than
			// the start is taken, or the last stop when none is greater; with starts [0,5] and
			// stops [5,10], start 0 gives pages 0..4 and start 5 skips stop 5 and gives 5..9.
			while (nStartInd < aStartPage.size()) {
				Integer nStartPage = aStartPage.get(nStartInd);
				Integer nStopPage = aStopPage.get(nStopInd);
				while ((nStopInd < (aStopPage.size() - 1))
						&& (nStopPage <= nStartPage)) {
					nStopInd++;
					nStopPage = aStopPage.get(nStopInd);
				}
				ClassFile oClassFile = new ClassFile();
				// The stop page is exclusive, hence the -1; when no stop lies beyond the start the
				// setters are skipped and the ClassFile keeps whatever start and stop its
				// constructor gives.
				if (nStopPage > nStartPage) {
					oClassFile.setStartPage(nStartPage);
					oClassFile.setStopPage(nStopPage - 1);
				}
				List<RecognizedBarcode> aTempBarcodes = new ArrayList<RecognizedBarcode>();
				// Only barcodes whose page lies in the inclusive range from the start to the
				// stored stop page are attached to this class.
				for (RecognizedBarcode oBarcode : aBarcodes) {
					if ((oBarcode.getPage() >= nStartPage)
							&& (oBarcode.getPage() <= oClassFile.getStopPage())) {
						aTempBarcodes.add(oBarcode);
					}
				}
				oClassFile.setBarcodes(aTempBarcodes);
				// The class name is the section key with its first '_' segment removed, so
				// "D1_Invoice_A" becomes "Invoice_A"; a key without '_' would make aKeys[1] throw
				// ArrayIndexOutOfBoundsException.
				String[] aKeys = sKey.split("_");
				String sClassName = aKeys[1];
				for (int i = 2; i < aKeys.length; i++) {
					sClassName += "_" + aKeys[i];
				}
				oClassFile.setClassType(sClassName);
				aClassFiles.add(oClassFile);
				nStartInd++;
				nStopInd = 0;
				// The logged page numbers are shifted by one to be one-based for readers of the
				// log.
				Integer nStart = oClassFile.getStartPage() + 1;
				Integer nStop = oClassFile.getStopPage() + 1;
				log.debug("Znaleziono '" + sClassName + "' od " + nStart
						+ " do " + nStop + " strony");
			}
		}

		return aClassFiles;
	}

	/**
	 * Konwersja do pliku PDF
	 * @param mConf
	 * @throws Exception
	 */
	private void ConvertToPDF(Map<String, String> mConf) throws Exception {
		log.debug("Converting to PDF");
		String sDestDir = mConf.get("DestinationDirectory");
		new File(sDestDir).mkdirs();
		// listFiles returns null for a missing or non-directory path, which the loop guard turns
		// into zero iterations.
		File[] afFiles = new File(mConf.get("SourceDirectory")).listFiles();
		for (int i = 0; (afFiles != null) && (i < afFiles.length); i++) {
			File fFile = afFiles[i];
			List<Image> aImages = new ArrayList<Image>();
			try {
				// Any file that Image.getInstance cannot load is treated as not an image and left
				// untouched in the source directory.
				aImages.add(Image.getInstance(fFile.getAbsolutePath()));
			} catch (Exception e) {
				log.info("Plik: " + fFile + " nie jest obrazem. Pomijam konwersje.");
				continue;
			}
			// wielostronicowy TIFF - strona PDF na kazda strone
			if (aImages.get(0).getOriginalType() == Image.ORIGINAL_TIFF) {
				// Image.getInstance already loaded the first TIFF page, and TiffImage numbers
				// pages from 1, so only pages 2 to nPages are appended here.
				RandomAccessFileOrArray oTiff = new RandomAccessFileOrArray(fFile.getAbsolutePath());
				int nPages = TiffImage.getNumberOfPages(oTiff);
				for (int nPage = 2; nPage <= nPages; nPage++) {
					aImages.add(TiffImage.getTiffImage(oTiff, nPage));
				}
				oTiff.close();
			}
			String sPdf = sDestDir + FilenameUtils.getBaseName(fFile.getName()) + ".pdf";
			Document oDocument = new Document();
			// Zero margins, together with a page size equal to each image's scaled size, make
			// every image fill its page exactly.
			oDocument.setMargins(0, 0, 0, 0);
			PdfWriter.getInstance(oDocument, new FileOutputStream(sPdf));
			for (Image oImage : aImages) {
				oDocument.setPageSize(new Rectangle(oImage.getScaledWidth(), oImage.getScaledHeight()));
				// The page size must be set before open for the first page and before newPage for
				// later pages, which is why setPageSize comes first in every iteration.
				if (oDocument.isOpen()) {
					oDocument.newPage();
				} else {
					oDocument.open();
				}
				oDocument.add(oImage);
			}
			oDocument.close();
			// The source image is deleted only after the PDF document has been closed.
			fFile.delete();
			log.debug("Zapisano plik: " + sPdf);
		}
	}

	/**
	 * Funkcja sprawdzająca, czy plik jest zablokowany przez jakiś proces
	 * @param sFile
	 * @return
	 * @throws Exception
	 */
	private Boolean IsFileLocked(String sFile) throws Exception {
		Boolean bIsFileLocked = false;
		String sOs = System.getProperty("os.name");
		// On systems whose os.name does not start with "Windows", fuser is run through sudo, and
		// any text it prints to standard output is taken to mean that a process holds the file.
		if ((sOs != null) && (!sOs.startsWith("Windows"))) {
			File fFile = new File(sFile);
			String sCmd = "sudo fuser " + fFile.getCanonicalPath();
			log.trace("Run: " + sCmd);
			// The array form of exec passes the canonical path as one argument even when it
			// contains spaces.
			Process oProcess = Runtime.getRuntime().exec(new String[] {"sudo", "fuser", fFile.getCanonicalPath()});
			// The process is awaited before its output is read, and all output is gathered into
			// one string in 1024-byte chunks.
			oProcess.waitFor();
			byte[] contents = new byte[1024];
			BufferedInputStream oIn = new BufferedInputStream(
					oProcess.getInputStream());
			int bytesRead = 0;
			String sLine = "";
			while ((bytesRead = oIn.read(contents)) != -1) {
				sLine += new String(contents, 0, bytesRead);
			}
			oProcess.destroy();
			log.trace("Out:'" + sLine + "'");
			if ((sLine != null) && (!sLine.isEmpty())) {
				bIsFileLocked = true;
				log.warn("Plik jest uzywany przez proces: " + sLine);
			}			
		} else {
			// On Windows, or when os.name is unset, the file is renamed to its own path, and a
			// failed rename is counted as a lock.
			File fFile1 = new File(sFile);
			File fFile2 = new File(sFile);
			if (!fFile1.renameTo(fFile2)) {
				bIsFileLocked = true;
				log.warn("Nie mozna zmienic nazwy pliku: " + sFile);
			} else {
				log.trace("File not locked.");
			}
		}

		return bIsFileLocked;
	}

	/**
	 * Glowna funkcja przetwarzająca
	 * @param lFiles
	 * @param sDirKey
	 * @param sSubDirectory
	 * @throws InvalidPdfException 
	 * @throws Exception
	 */
	private void ProcessFiles(List<ProcessedFile> lFiles, String sDirKey, String sSubDirectory) throws InvalidPdfException, Exception {
		// Read all barcodes types from all barcodes sections
		Map<String, Map<String, String>> mBarcodeTypes = new HashMap<String, Map<String, String>>();
		// The <dirKey>_Barcodes section maps each barcode key to a flag, and only keys set to
		// "true" are read further.
		Map<String, String> mBarcodes = mmINIFile.get(sDirKey + "_Barcodes");
		for (Map.Entry<String, String> oBarKey : mBarcodes.entrySet()) {
			String sBarKey = oBarKey.getValue();
			if (sBarKey.equalsIgnoreCase("true")) {
				// Each enabled key has its own section <dirKey>_<key> holding a ';'-separated
				// BarcodeTypes list and a BarcodePattern.
				String sTemp = (sDirKey + "_" + oBarKey.getKey());
				Map<String, String> mBarcode = mmINIFile.get(sTemp);
				String sBarcodeTypes = mBarcode.get("BarcodeTypes");
				String[] aBarcodeTypes = sBarcodeTypes.split(";");
				String sBarcodePattern = mBarcode.get("BarcodePattern");
				String sBarcodeKey = oBarKey.getKey();
				// The result maps barcode type to (barcode key to pattern); keys A with types
				// "T1;T2" and B with "T2" give {T1:{A:pA}, T2:{A:pA, B:pB}}.
				for (String sBarcodeType : aBarcodeTypes) {
					Map<String, String> mTypes = new HashMap<String, String>();
					if (mBarcodeTypes.containsKey(sBarcodeType)) {
						mTypes = mBarcodeTypes.get(sBarcodeType);
					}
					mTypes.put(sBarcodeKey, sBarcodePattern);
					mBarcodeTypes.put(sBarcodeType, mTypes);
				}
			}
		}

		for (ProcessedFile oFile : lFiles) {
			// ImageType and ImageDPI come from <dirKey>_ProcessDirectory and are the same for
			// every file; ReadBarcodes fills each file's barcode list with pages counted within
			// that file.
			int nImageType = ProcessedFile.GetBufferedImageType((mmINIFile.get(sDirKey + "_" + "ProcessDirectory")).get("ImageType"));
			int nImageDPI = Integer.valueOf((mmINIFile.get(sDirKey + "_" + "ProcessDirectory")).get("ImageDPI"));
			oFile.ReadBarcodes(mBarcodeTypes, nImageType, nImageDPI, sDirKey);
		}

		// Sort the files
		String sOrderBy = (mmINIFile.get(sDirKey + "_"+ "ProcessDirectory")).get("OrderBy");
		// Any OrderBy value other than "FileName" sorts by file date, and the chosen order fixes
		// the global page numbering built below.
		if (sOrderBy.equalsIgnoreCase("FileName"))
			Collections.sort(lFiles, ProcessedFile.FileNameComparator);
		else
			Collections.sort(lFiles, ProcessedFile.FileDateComparator);
		// Create one list with barcodes coordinates
		List<RecognizedBarcode> aBarcodes = new ArrayList<RecognizedBarcode>();
		Integer nPages = 0;
		// Both lists are indexed by global page: for files of 2 and 3 pages, global page 3 maps to
		// the second file and its internal page 1.
		List<Integer> lInternalPage = new ArrayList<Integer>();
		List<ProcessedFile> lProcessedFile = new ArrayList<ProcessedFile>();
		for (ProcessedFile oFile : lFiles) {
			for (RecognizedBarcode oBarcode : oFile.getBarcodes()) {
				// Each barcode's page is offset by the pages of all earlier files, turning it into
				// a global page number.
				oBarcode.setPage(oBarcode.getPage() + nPages);
				aBarcodes.add(oBarcode);
			}
			for (int i=0; i<oFile.getPagesNumber(); i++) {
				lInternalPage.add(i);
				lProcessedFile.add(oFile);
			}
			nPages = nPages + oFile.getPagesNumber();
		}
		// Remove duplicates
		if (!aBarcodes.isEmpty()) {
			for (Map.Entry<String, String> oBarKey : mBarcodes.entrySet()) {
				String sBarKey = oBarKey.getValue();
				if (sBarKey.equalsIgnoreCase("true")) {
					String sTemp = (sDirKey + "_" + oBarKey.getKey());
					Map<String, String> mBarcode = mmINIFile.get(sTemp);
					if (mBarcode.containsKey("SkipNextIdenticalBarcode")) {
						String sSkipBarcode = mBarcode.get("SkipNextIdenticalBarcode");
						if (sSkipBarcode.equalsIgnoreCase("true")) {
								String sBarcodeKey = aBarcodes.get(0).getBarcodeKey();
								String sBarcodeValue = aBarcodes.get(0).getBarcode();
								Integer nBarcodePage = aBarcodes.get(0).getPage() + 1;
								for (int i=1; i<aBarcodes.size(); i++) {
									RecognizedBarcode oBarcode = aBarcodes.get(i);
									if ((oBarKey.getKey().equalsIgnoreCase(oBarcode.getBarcodeKey())) && (sBarcodeKey.equalsIgnoreCase(oBarcode.getBarcodeKey())) && (sBarcodeValue.equalsIgnoreCase(oBarcode.getBarcode()))) {
										Integer nNextBarcodePage = oBarcode.getPage() + 1;
										log.debug("Kod typu: " + sBarcodeKey + " o wartosci: " + sBarcodeValue + " ze strony: " + nNextBarcodePage + " identyczny z kodem ze strony: " +  nBarcodePage + ". Zostaje usuniety.");
										// The decrement makes the element shifted into slot i be
										// examined next, and the comparison baseline stays on the
										// last kept barcode.
										aBarcodes.remove(i);
										i--;
									} else {
										sBarcodeKey = oBarcode.getBarcodeKey();
										sBarcodeValue = oBarcode.getBarcode();
										nBarcodePage = oBarcode.getPage() + 1;
									}
								}
						}
					}
				}
			}
		}
		
		// Classify files
		log.debug("Wyszukiwanie klas");
		List<ClassFile> aClassFiles = new ArrayList<ClassFile>();
		LinkedHashMap<String, String> mClasses = mmINIFile.get(sDirKey + "_Classes");
		// Each enabled class key has its own section <dirKey>_<key>; FindClasses strips the
		// "<dirKey>_" prefix again, so the class type equals the key.
		for (Map.Entry<String, String> oClass : mClasses.entrySet()) {
			if (oClass.getValue().equalsIgnoreCase("true")) {
				aClassFiles.addAll(FindClasses(sDirKey + "_" + oClass.getKey(), aBarcodes, nPages));
			}
		}
		// jesli zaznaczono warunek, aby kazda strona musiala 
		// miec możliwosc przetworzenia tylko i wylacznie jednej klasy
		// to zaczynam analizowac liste znalezionych klas w poszukiwaniu powtorzen
		String sEachPageInOnlyOneClass = (mmINIFile.get(sDirKey + "_"+ "ProcessDirectory")).get("EachPageInOnlyOneClass"); 
		// An absent or empty EachPageInOnlyOneClass setting counts as "false".
		if (sEachPageInOnlyOneClass==null || sEachPageInOnlyOneClass.isEmpty()) {
			sEachPageInOnlyOneClass = "false";
		}
		if (sEachPageInOnlyOneClass.equalsIgnoreCase("true")) {
			// tworzę mapę wszystkich klas wg klucza, czyli numeru strony startowej JESLI nie bylo powtornego startu 
			Map<Integer, ClassFile> mStartStop = new TreeMap<Integer, ClassFile>();
			// Iteration runs over a copy so that removing from aClassFiles is allowed; the first
			// class met with a given start page wins and later ones with the same start are
			// dropped.
			for (ClassFile oClassFile : new ArrayList<ClassFile>(aClassFiles)) {
				Integer nStart = oClassFile.getStartPage();
				if (!mStartStop.containsKey(nStart)) {
					mStartStop.put(nStart, oClassFile);
				} else {	// klasa zaczynajaca sie na tej samej stronie co inna tez jest usuwana
					aClassFiles.remove(oClassFile);
				}
			}			
			// po czym analizuję, czy nie ma powtorzen w klasach
			// (tzn. czy pomiedzy stroną startową następnej klasy i stroną startową poprzedniej nie ma ich powtorzen)
			Integer nStopPage = -1;
			// The TreeMap yields classes by ascending start, and a class is kept only if it starts
			// after the stop page of the last kept class; ranges 0..4, 3..6 and 5..9 keep the
			// first and third.
			for (Map.Entry<Integer, ClassFile> oClass : mStartStop.entrySet()) {
				if (oClass.getValue().getStartPage()>nStopPage) {
					nStopPage = oClass.getValue().getStopPage();
				} else {	// jak jest powtorzenie klasy to usuwam ja
					ClassFile oTempClassFile = oClass.getValue();
					log.debug("Klasa: " + oTempClassFile.getClassType() + " od strony: " + (oTempClassFile.getStartPage()+1) + " do strony: " + (oTempClassFile.getStopPage()+1) + " pokrywa sie z inna klasa. Zostaje usunieta.");
					aClassFiles.remove(oClass.getValue());
				}
			}
		}
		// next, process batches
		log.debug("Wyszukiwanie wsadow");
		// Batches use the same Start/Stop logic from section <dirKey>_Batch, and their class type
		// becomes "Batch".
		List<ClassFile> aBatches = FindClasses(sDirKey + "_"+ "Batch", aBarcodes, nPages);
		AssignBatchToClass(aClassFiles, aBatches);
		String sClassifiedAllPages = (mmINIFile.get(sDirKey + "_"	+ "ProcessDirectory")).get("ClassifiedAllPages");
		if (sClassifiedAllPages == null || sClassifiedAllPages.isEmpty()) {
			sClassifiedAllPages = "false";
		}
		// When ClassifiedAllPages is true, every zero-based page from 0 to nPages-1 must fall
		// inside some kept class range, or UnclassifiedPages lists the pages left over.
		if (sClassifiedAllPages.equalsIgnoreCase("true")) {
			Vector<Integer> vPages = new Vector<Integer>();
			for (int i = 0; i < nPages; i++) {
				vPages.add(i);
			}
			for (ClassFile oClass : aClassFiles) {
				Integer nStart = oClass.getStartPage();
				Integer nStop = oClass.getStopPage();
				for (int j = nStart; j <= nStop; j++) {
					if (vPages.contains(j)) {
						// removeElement takes an Object, so j is boxed and the value j is removed,
						// not the element at index j.
						vPages.removeElement(j);
					}
				}
			}
			if (!vPages.isEmpty()) {
				throw new UnclassifiedPages("Nieprzypisano stron "
						+ vPages.toString());
			}
		}

		// find indicies in classes
		for (ClassFile oClass : aClassFiles) {
			String sType = oClass.getClassType();
			Map<String, String> mClass = mmINIFile.get(sDirKey + "_" + sType);
			Integer nIndicies = Integer.decode(mClass.get("Indicies"));
			List<String> aIndicies = new ArrayList<String>();

			// For each Index<i>, its setting names a barcode key, Index<i>Range chooses "Class"
			// (the class's own barcodes) or "Batch" (barcodes of attached batches), and
			// MultipleValue "false" takes the first match while any other value gathers all
			// matches.
			for (int i = 1; i <= nIndicies; i++) {
				// find index value
				String sRange = mClass.get("Index" + i + "Range");
				String sMultiValue = mClass.get("Index" + i + "MultipleValue");
				String sIndexValue = null;
				if (sRange.equalsIgnoreCase("Class")) {
					for (RecognizedBarcode oBarcode : oClass.getBarcodes()) {
						if (oBarcode.getBarcodeKey().equalsIgnoreCase(
								mClass.get("Index" + i))) {
							if (sMultiValue.equalsIgnoreCase("false")) {
								sIndexValue = oBarcode.getBarcode();
								break;
							} else {
								// Multiple values are joined with a trailing ';', so barcodes "12"
								// and "34" give "12;34;".
								sIndexValue = (sIndexValue == null ? "" : sIndexValue) + oBarcode.getBarcode() + ";";
							}
						}
					}
				} else if (sRange.equalsIgnoreCase("Batch")) {
					List<ClassFile> aBatchList = oClass.getBatches();
					for (ClassFile oFile : aBatchList) {
						for (RecognizedBarcode oBarcode : oFile.getBarcodes()) {
							if (oBarcode.getBarcodeKey().equalsIgnoreCase(
									mClass.get("Index" + i))) {
								if (sMultiValue.equalsIgnoreCase("false")) {
									sIndexValue = oBarcode.getBarcode();
									break;
								} else {
									sIndexValue = (sIndexValue == null ? "" : sIndexValue) + oBarcode.getBarcode() + ";";
								}
							}
						}
					}
				}
				if (sIndexValue != null) {
					String sRegExp = mClass.get("Index" + i + "RegExp");
					String sMask = mClass.get("Index" + i + "RegMask");
					if (sRegExp == null
							|| sRegExp.compareToIgnoreCase("") == 0) {
						// The default pattern's group 1 greedily captures the whole string,
						// leaving the value unchanged.
						sRegExp = "(.*)(?:.*)";
					}
					if (sMultiValue.equalsIgnoreCase("false")) {
						Pattern myPattern = Pattern.compile(sRegExp,
								Pattern.CANON_EQ);
						Matcher myMatcher = myPattern.matcher(sIndexValue);
						if (myMatcher.find()) {
							// Group 1 is used when the pattern has groups, otherwise the whole
							// match; with no match at all the value becomes empty.
							if (myMatcher.groupCount() > 0) {
								sIndexValue = myMatcher.group(1);
							} else {
								sIndexValue = myMatcher.group();
							}
						} else {
							sIndexValue = "";
						}
						// With a mask, replaceAll rewrites every match in the original value, with
						// $1 and the like referring to groups, and this replaces the group result;
						// pattern "(\d{4})(\d{2})" with mask "$1-$2" turns "123456" into
						// "1234-56".
						if ((sMask != null)
								&& (sRegExp.compareToIgnoreCase("") != 0)) {
							sIndexValue = myMatcher.replaceAll(sMask);
						}
					} else {
						// split drops trailing empty strings, so "12;34;" yields two parts; each
						// part is matched and masked like a single value, and the rejoined string
						// loses its final ';'.
						String[] asIndexValues = sIndexValue.split(";");
						String sTempIndex = "";
						for (String sTempInd : asIndexValues) {
							Pattern myPattern = Pattern.compile(sRegExp,
									Pattern.CANON_EQ);
							Matcher myMatcher = myPattern.matcher(sTempInd);
							if (myMatcher.find()) {
								if (myMatcher.groupCount() > 0) {
									sTempInd = myMatcher.group(1);
								} else {
									sTempInd = myMatcher.group();
								}
							} else {
								sTempInd = "";
							}

							if ((sMask != null)
									&& (sRegExp.compareToIgnoreCase("") != 0)) {
								sTempInd = myMatcher.replaceAll(sMask);
							}
							sTempIndex += sTempInd + ";";
						}
						sIndexValue = sTempIndex;
						if (sIndexValue.endsWith(";")) {
							sIndexValue = sIndexValue.substring(0,
									sIndexValue.length() - 1);
						}
					}
				}
				// A missing index is stored as null so that index positions stay aligned with
				// their numbers; the file name then receives "NULL" for it.
				if (sIndexValue == null) {
					log.warn("Brak indeksu: '" + sIndexValue
							+ "' w klasie: " + oClass.getClassType());
					aIndicies.add(null);
				} else {
					aIndicies.add(sIndexValue);
					log.debug("Znaleziono indeks: '" + sIndexValue
							+ "' w klasie: " + oClass.getClassType());
				}
			}
			oClass.setIndicies(aIndicies);

			String sDir = mClass.get("DestinationDirectory") + sSubDirectory;
			File fDir = new File(sDir);
			fDir.mkdirs();
			// The FileName template takes $Index<i>$, $OrgFileName$ (the masked name of the first
			// sorted file) and $Num$; "$Index1$_$Num$.pdf" with index "A7" becomes "A7_1.pdf".
			String sFile = mClass.get("FileName");
			for (int i = 1; i <= nIndicies; i++) {
				if (sFile.contains("$Index" + i + "$")) {
					if (aIndicies.get(i - 1) != null) {
						sFile = sFile.replace("$Index" + i + "$",
								aIndicies.get(i - 1));
					} else {
						sFile = sFile.replace("$Index" + i + "$", "NULL");
					}
				}
			}
			if (sFile.contains("$OrgFileName$")) {
				sFile = sFile.replace("$OrgFileName$", lFiles.get(0)
						.getFileName());
			}
			// The template before $Num$ is replaced is kept so that higher numbers can be
			// substituted when a name is already taken.
			String sOrgFile = sFile;
			if (sFile.contains("$Num$")) {
				sFile = sFile.replace("$Num$", "1");
			}
			// FileNameRegExp and FileNameRegMask shape the whole file name in the same way as the
			// index values.
			String sRegExp = mClass.get("FileNameRegExp");
			String sMask = mClass.get("FileNameRegMask");
			if (sRegExp == null || sRegExp.compareToIgnoreCase("") == 0) {
				sRegExp = "(.*)(?:.*)";
			}
			Pattern myPattern = Pattern.compile(sRegExp, Pattern.CANON_EQ);
			Matcher myMatcher = myPattern.matcher(sFile);

			if (myMatcher.find()) {
				if (myMatcher.groupCount() > 0) {
					sFile = myMatcher.group(1);
				} else {
					sFile = myMatcher.group();
				}
			} else {
				sFile = "";
			}
			if ((sMask != null) && (sRegExp.compareToIgnoreCase("") != 0)) {
				sFile = myMatcher.replaceAll(sMask);
			}

			if (mClass.get("SplitEachPage").equalsIgnoreCase("true")) {
				// The temporary directory is chosen from the first sorted source file: it is the
				// resize temp directory only when that file is a PDF and resizing on success is
				// enabled, otherwise it is sDir itself.
				String tempFilePath = getTemporaryFilePath(sDir, lFiles.get(0).getFile().getAbsolutePath(), true);
				String sPageFile = sFile;
				for (int i = oClass.getStartPage(); i <= oClass.getStopPage(); i++) {
					// Save each page as separate file
					File fOutFile = new File(sDir + "/" + sFile);
					// Starting at 2, $Num$ is raised until no file of that name exists; sFile
					// carries over from the previous page, so after "A7_1.pdf" is written the next
					// page finds it taken and moves on to "A7_2.pdf".
					if (sOrgFile.contains("$Num$")) {
						Integer nInd = 2;
						while (fOutFile.exists()) {
							sFile = sOrgFile.replace("$Num$", nInd.toString());
							if ((sRegExp != null)
									&& (sRegExp.compareToIgnoreCase("") != 0)) {
								myPattern = Pattern.compile(sRegExp,
										Pattern.CANON_EQ);
								myMatcher = myPattern.matcher(sFile);
								if (myMatcher.find()) {
									if (myMatcher.groupCount() > 0) {
										sFile = myMatcher.group(1);
									} else {
										sFile = myMatcher.group();
									}
								} else {
									sFile = "";
								}
								if ((sMask != null)
										&& (sRegExp.compareToIgnoreCase("") != 0)) {
									sFile = myMatcher.replaceAll(sMask);
								}
							}
							fOutFile = new File(sDir + "/" + sFile);
							nInd++;
						}
					} else if (i > oClass.getStartPage()) {	// bez $Num$ kolejne strony nie nadpisuja pierwszej
						sFile = new File(getNotOverridePath(sDir + sPageFile)).getName();
					}
					// The check runs before any output stream is opened, so a name that resolves
					// outside sDir aborts the whole ProcessFiles call with an IOException.
					checkFileInDirectory(sDir, sFile);
					ProcessedFile oFile = lProcessedFile.get(i);
					Integer nInternalPage = lInternalPage.get(i);
					Document document = new Document();
					// When no resizing applies, the temporary path equals sDir and the page is
					// written straight to its final place; PdfReader numbers pages from 1, hence
					// the +1.
					PdfCopy copy = new PdfCopy(document, new FileOutputStream(tempFilePath + sFile));
					document.open();
					PdfReader reader = new PdfReader(oFile.getFile().getAbsolutePath());
					copy.addPage(copy.getImportedPage(reader, nInternalPage + 1));
					copy.freeReader(reader);
					reader.close();

					document.close();
					copy.close();

					// resize if needed
					resizePdf(tempFilePath + sFile, sDir + sFile, true);

					log.debug("Zapisano plik: " + sDir + sFile);
				}
			} else {
				// put all pages of the class in one PDF file
				File fOutFile = new File(sDir + "/" + sFile);
				if (sOrgFile.contains("$Num$")) {
					Integer nInd = 2;
					while (fOutFile.exists()) {
						sFile = sOrgFile.replace("$Num$", nInd.toString());
						if ((sRegExp != null)
								&& (sRegExp.compareToIgnoreCase("") != 0)) {
							myPattern = Pattern.compile(sRegExp,
									Pattern.CANON_EQ);
							myMatcher = myPattern.matcher(sFile);
							if (myMatcher.find()) {
								if (myMatcher.groupCount() > 0) {
									sFile = myMatcher.group(1);
								} else {
									sFile = myMatcher.group();
								}
							} else {
								sFile = "";
							}
							if ((sMask != null)
									&& (sRegExp.compareToIgnoreCase("") != 0)) {
								sFile = myMatcher.replaceAll(sMask);
							}
						}
						fOutFile = new File(sDir + "/" + sFile);
						nInd++;
					}
				}
				checkFileInDirectory(sDir, sFile);
				String tempFilePath = getTemporaryFilePath(sDir, lFiles.get(0).getFile().getAbsolutePath(), true);
				Document document = new Document();
				PdfCopy copy = new PdfCopy(document, new FileOutputStream(tempFilePath + sFile));
				document.open();
				// Every page in the class range is appended in order, and a new PdfReader is
				// opened for each page's source file.
				for (int i = oClass.getStartPage(); i <= oClass.getStopPage(); i++) {
					ProcessedFile oFile = lProcessedFile.get(i);
					Integer nInternalPage = lInternalPage.get(i);
					PdfReader reader = new PdfReader(oFile.getFile().getAbsolutePath());
					copy.addPage(copy.getImportedPage(reader, nInternalPage + 1));
					copy.freeReader(reader);
					reader.close();
				}
				// The document is closed before the copy, which completes the PDF in the output
				// stream; resizePdf then moves or scales it from the temporary path.
				document.close();
				copy.close();
				
				// resize if needed
				resizePdf(tempFilePath + sFile, sDir + sFile, true);
				
				log.debug("Zapisano plik: " + sDir + sFile);
			}
		}
	}
	
	private void checkFileInDirectory(String sDir, String sFile) throws IOException {
		// Canonical paths resolve ".." and links, and the added trailing separator stops a sibling
		// such as "/out/ab" from passing as inside "/out/a".
		String sBase = new File(sDir).getCanonicalPath();
		if (!sBase.endsWith(File.separator)) {
			sBase += File.separator;
		}
		String sOut = new File(sDir + "/" + sFile).getCanonicalPath();
		if (!sOut.startsWith(sBase)) {
			throw new IOException("Nazwa pliku wychodzi poza katalog docelowy: " + sFile);
		}
	}
	
	private String getTemporaryFilePath(String sDir, String sourcePath, boolean success) {
		// The temporary directory is the target directory itself unless resizing will run for this
		// source file.
		String tempFilePath = sDir;
		if (shouldResizePdf(success, sourcePath)) {
			// A missing TempDir section or tempDirectory key falls back to sDir.
			tempFilePath = mmINIFile.get("TempDir")!=null ? mmINIFile.get("TempDir").get("tempDirectory") : null;
			if (tempFilePath==null) {
				tempFilePath = sDir;
			}
			new File(tempFilePath).mkdirs();
		}
		// normalize removes duplicate separators and ".." steps and keeps a trailing separator, so
		// "out/a/../b" becomes "out/b/", ready for concatenation with a file name.
		tempFilePath = FilenameUtils.normalize(tempFilePath + File.separator);
		return tempFilePath;
	}
	
	private void resizePdf(String sourcePath, String destinationPath, boolean success) throws COSVisitorException, IOException {
		// Whether to act is recomputed from the source file; when resizing is off, the file was
		// already written to its destination and nothing is done.
		boolean execute = shouldResizePdf(success, sourcePath);
		LinkedHashMap<String, String> resizeFiles = mmINIFile.get("ResizeFiles");
		if (execute) {
			// A new name is chosen for the destination so that an existing file is never
			// overwritten.
			destinationPath = getNotOverridePath(destinationPath);
			Double scale = resizeFiles.get("Scale") != null ? Double.valueOf(resizeFiles.get("Scale")):null;
			Float compression = resizeFiles.get("Compression") != null ? Float.valueOf(resizeFiles.get("Compression")):null;
			// Method is upper-cased to match a PdfResizer.ResizeMethod constant name, and an
			// unknown name makes valueOf throw IllegalArgumentException.
			PdfResizer.ResizeMethod method = resizeFiles.get("Method")!=null ? PdfResizer.ResizeMethod.valueOf(resizeFiles.get("Method").toUpperCase()):null;
			// Without Scale, the file moves unchanged from the temporary directory to the
			// destination, and no move is made when both share a parent directory.
			if (scale==null) {
				log.error("Skala dla zmiany rozmiaru pliku musi być podana. Pomijam zmianę rozmiaru.");
				// plik z katalogu tymczasowego trafia do katalogu docelowego bez zmian
				File fSource = new File(sourcePath).getCanonicalFile();
				if (!fSource.getParentFile().equals(new File(destinationPath).getCanonicalFile().getParentFile())) {
					FileUtils.moveFile(fSource, new File(destinationPath));
				}
				return;
			}
			try {
				log.debug("Rozpoczynam skalowanie pliku pdf.");
				PdfUtils.resizePdf(sourcePath, destinationPath, scale, compression, true, method);
				log.debug("Skalowanie pliku zakończone.");
			} catch (NotSupportedImageException e) {
				log.info(e.getMessage());
			}
		}		
	}
	
	private boolean shouldResizePdf(boolean success, String sourcePath) {
		// The result is true only when the file loads as a PDF, the ResizeFiles section exists,
		// and OnSuccess or OnError (picked by success) parses as true.
		boolean execute = false;
		if (isFilePdf(sourcePath)) {
			LinkedHashMap<String, String> resizeFiles = mmINIFile.get("ResizeFiles");
			if (resizeFiles != null) {
				if (success) {
					execute = resizeFiles.get("OnSuccess")!=null ? Boolean.valueOf(resizeFiles.get("OnSuccess")) : false;
				}
				else {
					execute = resizeFiles.get("OnError")!=null ? Boolean.valueOf(resizeFiles.get("OnError")) : false;
				}
			}
		}
		return execute;
	}
	
	private boolean isFilePdf(String filePath) {
		PDDocument document = null;
		try {
			// The whole document is loaded with PDFBox and closed at once; a missing or unreadable
			// file gives false.
			document = PDDocument.load(filePath);
			document.close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	private List<String> ProcessDir(String sDirKey, String sSubDirectory)
			throws Exception {
		// The returned list holds the files that were taken up and not dropped by a later failure.
		List<String> aSuccFiles = new ArrayList<String>();
		Map<String, String> mDirectory = mmINIFile.get(sDirKey
				+ "_ProcessDirectory");
		String sDirectory = mDirectory.get("SourceDirectory") + sSubDirectory;
		log.debug("Directory: " + sDirectory);
		// With ProcessFilesSeparetly true, each file is processed and has its success or error
		// actions applied here; otherwise matching files pile up in oFiles and are processed
		// together after the loop, and ProcessAll applies the actions.
		String sProcessFilesSeparetly = (mmINIFile.get(sDirKey + "_"
				+ "ProcessDirectory")).get("ProcessFilesSeparetly");
		if (sProcessFilesSeparetly == null || sProcessFilesSeparetly.isEmpty()) {
			sProcessFilesSeparetly = "false";
		}

		File fFile = new File(sDirectory);
		if ((fFile.exists()) && (fFile.isDirectory())) {
			String[] asFiles = fFile.list();
			List<ProcessedFile> oFiles = new ArrayList<ProcessedFile>();
			for (int i = 0; i < asFiles.length; i++) {
				String sTempFile = fFile.getAbsolutePath() + File.separator
						+ asFiles[i];
				File fTempFile = new File(sTempFile);
				if (fTempFile.isFile()) {
					List<String> lFiles = new ArrayList<String>();
					lFiles.add(fTempFile.getAbsolutePath());
					try {
						log.debug("File in directory: " + sTempFile);
						// Locked files are skipped without entering the returned list and stay in
						// the source directory.
						if (IsFileLocked(sTempFile)) {
							log.warn("Plik: " + sTempFile
									+ " zablokowany przez inny proces. Pomijam przetwarzanie.");
						} else {
							// The file is added at once and removed again on every failure path
							// below.
							aSuccFiles.add(sTempFile);
							// sprawdzenie czy plik wejsciowy nalezy
							// przetwarzac
							String sFileRegExp = mDirectory
									.get("OrgFileNamePattern");
							if ((sFileRegExp == null)
									|| (sFileRegExp.compareToIgnoreCase("") == 0)) {
								sFileRegExp = "(.*)(?:.*)";
							}
							if ((sFileRegExp != null)
									&& (sFileRegExp.compareToIgnoreCase("") != 0)) {
								Pattern myPattern = Pattern.compile(sFileRegExp,
										Pattern.CANON_EQ);
								Matcher myMatcher = myPattern.matcher(fTempFile
										.getName());
								if (myMatcher.find()) {
									String sMask = mDirectory
											.get("OrgFileNameMask");
									String sFileName = fTempFile.getName();
									// A mask rewrites every match in the name; otherwise group 1
									// or the whole match is used, so pattern "(.*)\.pdf" turns
									// "scan.pdf" into "scan".
									if (sMask != null && !sMask.isEmpty()) {
										sFileName = myMatcher.replaceAll(sMask);
									} else {
										if (myMatcher.groupCount() > 0) {
											sFileName = myMatcher.group(1);
										} else {
											sFileName = myMatcher.group();
										}
									}
									ProcessedFile oFile = new ProcessedFile(
											mmINIFile);
									Long oFileDate = fTempFile.lastModified();
									oFile.setFileDate(oFileDate);
									oFile.setFile(fTempFile);
									oFile.setFileName(sFileName);
									oFiles.add(oFile);
								} else {
									log.error("Plik: "
											+ sTempFile
											+ " nie dopasowany do wzorca.");

									Map<String, String> mDir = mmINIFile.get(sDirKey
											+ "_ProcessDirectory");
									String sOnError = mDir.get("OnError");
									String sDirError = mDir
											.get("ErrorDirectory");
									// Move is done as copy then delete; error copies go through
									// getTemporaryFilePath and resizePdf with success=false.
									if (sOnError.equalsIgnoreCase("Copy")
											|| sOnError.equalsIgnoreCase("Move")) {
										CopyFiles(lFiles, sDirError,
												mDir.get("SourceDirectory"), true);
									}
									if (sOnError.equalsIgnoreCase("Move")
											|| sOnError.equalsIgnoreCase("Delete")) {
										DeleteFiles(lFiles);
									}
									aSuccFiles.remove(sTempFile);
									continue;
								}
							}

							if (sProcessFilesSeparetly.equalsIgnoreCase("true")) {
								// oFiles holds only this file here, because the finally block
								// empties it after each file in this mode.
								ProcessFiles(oFiles, sDirKey, sSubDirectory);

								String sOnSuccess = mDirectory
										.get("OnSuccess");
								String sDirSuccess = mDirectory
										.get("SuccessDirectory");
								String sRefDirectory = mDirectory
										.get("SourceDirectory");
								if (sOnSuccess.equalsIgnoreCase("Copy")
										|| sOnSuccess.equalsIgnoreCase("Move")) {
									CopyFiles(lFiles, sDirSuccess,
											sRefDirectory, false);
								}
								if (sOnSuccess.equalsIgnoreCase("Move")
										|| sOnSuccess.equalsIgnoreCase("Delete")) {
									DeleteFiles(lFiles);
								}
							}
						}
					} catch (FileLocked e) {
						log.warn(e.getLocalizedMessage());
						log.warn("File: " + sTempFile + " skiped.");
						aSuccFiles.remove(sTempFile);
					} catch (InvalidPdfException ipe) {
						log.warn("Cannot read the file. File is probably locked. File: " + sTempFile + " skiped.");
						log.warn(ipe.getLocalizedMessage(),ipe);
						aSuccFiles.remove(sTempFile);
					} catch (Exception e) {
						// In separate mode an error only affects this file and the loop goes on;
						// in batch mode the exception goes to ProcessAll, which applies OnError to
						// the whole directory.
						if (sProcessFilesSeparetly.equalsIgnoreCase("true")) {
							log.error("Blad przy przetwarzaniu pliku: "
									+ sTempFile);
							log.error(e.getLocalizedMessage(), e);

							String sOnError = mDirectory.get("OnError");
							String sDirError = mDirectory
									.get("ErrorDirectory");
							String sRefDirectory = mDirectory
									.get("SourceDirectory");
							if (sOnError.equalsIgnoreCase("Copy")
									|| sOnError.equalsIgnoreCase("Move")) {
								CopyFiles(lFiles, sDirError, sRefDirectory,
										true);
							}
							if (sOnError.equalsIgnoreCase("Move")
									|| sOnError.equalsIgnoreCase("Delete")) {
								DeleteFiles(lFiles);
							}
							aSuccFiles.remove(sTempFile);
						} else {
							log.error("Wyjatek przy przetwarzaniu: "
									+ sTempFile);
							throw e;
						}
					} finally {
						if (sProcessFilesSeparetly.equalsIgnoreCase("true")) {
							oFiles.clear();
						}
					}
				} else if (fTempFile.isDirectory()) {
					// Each subdirectory is handled by its own ProcessDir call, so in batch mode
					// its files form their own ProcessFiles run and their pages are never combined
					// with the parent's.
					if (mDirectory.get("ReadSubDirectories").equalsIgnoreCase("true")) {
						String sDir = fTempFile.getName() + "/";
						aSuccFiles.addAll(ProcessDir(sDirKey, sSubDirectory
								+ sDir));
					}
				}
			}
			if (sProcessFilesSeparetly.equalsIgnoreCase("false")) {
				ProcessFiles(oFiles, sDirKey, sSubDirectory);
			}
		}
		return aSuccFiles;
	}

	private void AssignBatchToClass(List<ClassFile> aClassFiles,
			List<ClassFile> aBatches) throws Exception {
		// A class gets every batch whose inclusive range contains its own range, so a class inside
		// nested batches gets several.
		for (ClassFile oBatch : aBatches) {
			Integer nBatchStart = oBatch.getStartPage();
			Integer nBatchStop = oBatch.getStopPage();
			for (ClassFile oClass : aClassFiles) {
				if ((oClass.getStartPage() >= nBatchStart)
						&& (oClass.getStopPage() <= nBatchStop)) {
					oClass.addBatch(oBatch);
				}
			}
		}
	}

	private void RunApp(Map<String, String> mConf) throws Exception {
		log.debug("Run Application");
		String sType = mConf.get("Type");
		// exec starts the command and returns without waiting for it, so the log line follows the
		// start, not the end, of the command.
		if (sType.equalsIgnoreCase("Shell")) {
			Runtime oRun = Runtime.getRuntime();
			oRun.exec(mConf.get("Command"));
			log.debug("Shell application finished");
		} else if (sType.equalsIgnoreCase("Java")) {
			// The named class needs a public no-argument constructor and a public method taking
			// one String, which receives Param.
			Class<?> oClass = Class.forName(mConf.get("Class"));
			Method oMethod = oClass.getMethod(mConf.get("Method"),
					String.class);
			Object oObject = oClass.newInstance();
			oMethod.invoke(oObject, mConf.get("Param"));
			log.debug("Java application finished");
		}
	}

	private void ProcessAll() {
		try {
			log.debug("Processing directories.");
			// Directories_IDs maps each directory key to a flag, and only keys set to "true" are
			// processed.
			Map<String, String> mDirectories = mmINIFile.get("Directories_IDs");
			for (Map.Entry<String, String> oEntry : mDirectories.entrySet()) {
				String sDirKey = oEntry.getKey();
				String sBooleanDir = oEntry.getValue();
				if (sBooleanDir.compareToIgnoreCase("true") == 0) {
					Map<String, String> mDirectory = mmINIFile.get(sDirKey
							+ "_ProcessDirectory");
					String sProcessFilesSeparetly = (mmINIFile.get(sDirKey + "_"
							+ "ProcessDirectory")).get("ProcessFilesSeparetly");
					if (sProcessFilesSeparetly == null
							|| sProcessFilesSeparetly.isEmpty()) {
						sProcessFilesSeparetly = "false";
					}
					String sDirectory = mDirectory.get("SourceDirectory");
					List<String>  lFiles = null;
					// In batch mode the whole source tree is listed before any conversion or
					// processing; ProcessDir's result replaces this list when ProcessDirectory is
					// enabled.
					if (sProcessFilesSeparetly.equalsIgnoreCase("false")) {
						lFiles = ListFilesInDirectory(sDirectory);
					}
					try {
						// process each directory
						Map<String, String> mDir = mmINIFile.get(sDirKey);
						log.debug("Processing: " + sDirKey);
						String sBooleanConvertToPDF = mDir.get("ConvertToPDF");
						// ConvertToPDF deletes the images it converts, so listed image paths no
						// longer exist later and CopyFiles skips them.
						if (sBooleanConvertToPDF.equalsIgnoreCase("true")) {
							Map<String, String> mConvert = mmINIFile
									.get(sDirKey + "_ConvertToPDF");
							ConvertToPDF(mConvert);
						}
						String sBooleanProcessDir = mDir.get("ProcessDirectory");
						if (sBooleanProcessDir.equalsIgnoreCase("true")) {
							lFiles = ProcessDir(sDirKey,"");
							// Utworzone i poprawnie przetworzone pliki
							log.trace("Liczba plikow poprawnie przetworzonych: " + lFiles.size());
						}
						String sBooleanRunApp = mDir.get("RunAppAfterProcess");
						Map<String, String> mRunApp = mmINIFile.get(sDirKey	+ "_RunAppAfterProcess");
						// The <dirKey>_RunAppAfterProcess section is read even when the flag is
						// off, but RunApp runs only when it is on.
						if (sBooleanRunApp.equalsIgnoreCase("true")) {
							RunApp(mRunApp);
						}
						// Finished processing
						if (sProcessFilesSeparetly.equalsIgnoreCase("false")) {
							mDir = mmINIFile.get(sDirKey + "_ProcessDirectory");
							String sOnSuccess = mDir.get("OnSuccess");
							String sDirSuccess = mDir.get("SuccessDirectory");
							if (sOnSuccess.equalsIgnoreCase("Copy") || sOnSuccess.equalsIgnoreCase("Move")) {
								CopyFiles(lFiles, sDirSuccess, sDirectory, false);
							}
							if (sOnSuccess.equalsIgnoreCase("Move") || sOnSuccess.equalsIgnoreCase("Delete")) {
								DeleteFiles(lFiles);
							}
						}
						// let's go for next directory
					} catch (Exception e) {
						// If ProcessDir threw, lFiles still holds the list taken at the start, so
						// the OnError actions cover the whole directory.
						if (sProcessFilesSeparetly.equalsIgnoreCase("false")) {
							log.error("Blad przy przetwarzaniu katalogu: " + sDirKey);
							log.error(e.getLocalizedMessage(), e);
							Map<String, String> mDir = mmINIFile.get(sDirKey	+ "_ProcessDirectory");
							String sOnError = mDir.get("OnError");
							String sDirError = mDir.get("ErrorDirectory");
							if (sOnError.equalsIgnoreCase("Copy")	|| sOnError.equalsIgnoreCase("Move")) {
								CopyFiles(lFiles, sDirError, sDirectory, true);
							}
							if (sOnError.equalsIgnoreCase("Move") || sOnError.equalsIgnoreCase("Delete")) {
								DeleteFiles(lFiles);
							}
						} else {
							log.error("Wyjatek przy przetwarzaniu katalogu: " + sDirKey);
							// In separate mode the exception rethrown here reaches the outer
							// catch, which logs it and stops processing of all remaining
							// directories.
							throw e;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
	}

	public List<String> ListFilesInDirectory(String sDirectory) throws Exception {
		// Absolute file paths are gathered recursively through subdirectories, and a missing
		// directory gives an empty list.
		List<String> lFiles = new ArrayList<String>();
		File fFile = new File(sDirectory);
		if ((fFile.exists()) && (fFile.isDirectory())) {
			String[] asFiles = fFile.list();
			for (String sFile : asFiles) {
				String sAbsolutFile = fFile.getAbsolutePath() + File.separator
						+ sFile;
				File fTempFile = new File(sAbsolutFile);
				if ((fTempFile.exists()) && (fTempFile.isFile())) {
					lFiles.add(sAbsolutFile);
				} else if ((fTempFile.exists()) && (fTempFile.isDirectory())) {
					lFiles.addAll(ListFilesInDirectory(sAbsolutFile));
				}
			}
		}
		return lFiles;
	}

	public void DeleteFiles(List<String> lSource) {
		for (String sFile : lSource) {
			File fFile = new File(sFile);
			fFile.delete();
			log.debug("Usunieto plik: " + sFile);
		}
	}

	public void CopyFiles(List<String> lSource, String sDest, String sSourceDir, boolean error)
			throws Exception {
		// The source directory is reduced to forward slashes with a trailing '/' so that the
		// prefix test against each file's parent also works with Windows paths.
		sSourceDir = (new File(sSourceDir).getAbsolutePath() + "/").replace("\\", "/");
		FileInputStream is = null;
		FileOutputStream os = null;
		FileChannel source = null;
        FileChannel destination = null;
        try {
			for (String sFile : lSource) {
				File fSource = new File(sFile);
				if (fSource.exists()) {
					String sDir = fSource.getParent() + "/";
					sDir = sDir.replace("\\", "/");
					// Files outside the source directory are skipped, and the relative subpath is
					// kept: with source "/in/", file "/in/a/x.pdf" and dest "/err/", the target
					// directory is "/err/a/".
					if (sDir.startsWith(sSourceDir)) {
						sDir = sDir.substring(sSourceDir.length());
						sDir = sDest.concat(sDir);
						File fDir = new File(sDir);
						fDir.mkdirs();
						
						String tempFilePath = sDir;
						// Error copies go through the temporary directory when resizing on error
						// applies, and resizePdf then moves them into sDir.
						if (error) {
							tempFilePath = getTemporaryFilePath(sDir, sFile, false);
						}
						
						String sDestFile = tempFilePath + fSource.getName();
						sDestFile = getNotOverridePath(sDestFile);

						File fDest = new File(sDestFile);
						is = new FileInputStream(fSource);
						source = is.getChannel();
						os = new FileOutputStream(fDest);
						destination = os.getChannel();
						// transferFrom copies the whole file, from position 0 up to the source
						// size, into the new destination file.
						destination.transferFrom(source, 0, source.size());
						source.close();
						destination.close();
						
						// move source to dir and resize pdf if needed
						if (error) {
							resizePdf(tempFilePath + fDest.getName(), sDir + fSource.getName(), false);
						}
						
						log.debug("Skopiowano plik: " + sFile + " do: " + sDir + fDest.getName());
					}
				}
			}
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	/**
	 * Funkcja zmieniająca nazwę docelowego pliku wyjściowego, w celu nie nadpisywania istniejącego pliku.
	 * @param path
	 * @return
	 */
	private String getNotOverridePath(String path) {
		// A path that does not yet exist is returned unchanged.
		File file = new File(path);
		if (!file.exists()) {
			return path;
		}
		String sTempDestFile = path;
		Integer nIndexOfDot = 0;
		// Each pass moves one past the next dot, so nIndexOfDot ends one past the last dot; for
		// "/out/x.pdf" the base is "/out/x" and the extension ".pdf".
		while (sTempDestFile.contains(".")) {
			nIndexOfDot += sTempDestFile.indexOf(".") + 1;
			sTempDestFile = sTempDestFile.substring(sTempDestFile.indexOf(".") + 1);
		}
		// no extension - append the number at the end of the path
		if (nIndexOfDot == 0) {
			// With no dot, the number goes at the end, so "/out/x" becomes "/out/x_1".
			nIndexOfDot = path.length() + 1;
		}
		sTempDestFile = path.substring(0, nIndexOfDot-1);
		Integer nFileInd = 0;
		String sExt = path.substring(nIndexOfDot-1);
		// Counters start at 1 and rise until a free name is found: "/out/x_1.pdf", then
		// "/out/x_2.pdf", and so on.
		do {
			nFileInd++;
			path = sTempDestFile + "_" + nFileInd + sExt;
			file = new File(path);
		} while (file.exists());
		
		return path;
	}
	
	public static void main(String[] args) {
		try {
			log.info("PlusBarcodeReader - starting program");
			PlusBarcodeReader oBarcodeReader = new PlusBarcodeReader();
			// The first argument is the INI path, and any further arguments are ignored.
			if (args.length > 0) {
				log.debug("INIFile: " + args[0]);
				oBarcodeReader.startup(args[0]);
			} else {
				log.error("Nie podano pliku konfiguracyjnego");
			}
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
	}
	
	/*
	 * Method that reads parameters
	 * from ini file and starts main process. 
	 * This method is invoked from Java Runner 
	 * and from command line
	 * @param sIniFilePath, path to ini properties file
	 */
	public void startup(String sIniFilePath) {
		try {
			log.info("PlusBarcodeReader - starting program");
			File fINIFile = null;
			if ((sIniFilePath != null) && (sIniFilePath.length() > 0)) {
				fINIFile = GetINIFile(sIniFilePath);
			}
			mmINIFile = new LinkedHashMap<String, LinkedHashMap<String, String>>();
			if (fINIFile != null) {
				// log4j reads its settings from the same INI file, parsed as a properties file.
				PropertyConfigurator.configure(fINIFile.getAbsolutePath());
			}
			// A missing INI file ends the JVM inside ReadINIFile, so ProcessAll only runs with a
			// loaded configuration.
			mmINIFile = ReadINIFile(sIniFilePath, mmINIFile);
			String sOs = System.getProperty("os.name");
			log.trace("os.name: " + sOs);
			ProcessAll();
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
	}
	

}
