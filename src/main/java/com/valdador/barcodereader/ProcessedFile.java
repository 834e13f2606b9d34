/*
 * Wraps one PDF file and turns its pages into classified barcodes. ReadBarcodes loads the file
 * through PDFBox, renders each page to an image and decodes every barcode on it with ZXing. It
 * then matches each decoded text against per-format regular expressions to pick a class key. The
 * results accumulate in the barcode list with zero-based page numbers, and the page count is
 * stored at the end. Settings come from the INI map given to the constructor: the temp directory
 * and, for each directory key, which unclassified cases to record. The two static comparators
 * order files by name or by date.
 */
package com.valdador.barcodereader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.valdador.barcodereader.exceptions.FileLocked;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class ProcessedFile {
	
	private Logger log = Logger.getLogger(ProcessedFile.class);
	
	/**
	 * Section name to key to value; the sections read are TempDir and the directory key followed
	 * by _Unclassified.
	 */
	private final LinkedHashMap<String, LinkedHashMap<String, String>> mmINIFile;
	private String sFileName;
	private Long 	oFileDate;
	private File	fFile;
	/**
	 * Stays 0 until ReadBarcodes has walked every page; a read that fails partway leaves the old
	 * value.
	 */
	private Integer nPagesNumber = 0;
	/**
	 * ReadBarcodes appends here without clearing, so entries from an earlier call stay.
	 */
	private List<RecognizedBarcode> aBarcodes = new ArrayList<RecognizedBarcode>();
	
	public ProcessedFile(LinkedHashMap<String, LinkedHashMap<String, String>> mmINIFile) {
		this.mmINIFile = mmINIFile;
	}
	
	public static int GetBufferedImageType(String sType)
	{
		// Names match case-insensitively; any name not listed below, such as TYPE_INT_RGB, yields
		// -1.
		int nType = -1;
		if (sType.equalsIgnoreCase("TYPE_BYTE_BINARY"))
			nType=BufferedImage.TYPE_BYTE_BINARY;
		else if (sType.equalsIgnoreCase("TYPE_BYTE_GRAY"))
			nType=BufferedImage.TYPE_BYTE_GRAY;
		else if (sType.equalsIgnoreCase("TYPE_3BYTE_BGR"))
			nType=BufferedImage.TYPE_3BYTE_BGR;
		else if (sType.equalsIgnoreCase("TYPE_4BYTE_ABGR"))
			nType=BufferedImage.TYPE_4BYTE_ABGR;
		else if (sType.equalsIgnoreCase("TYPE_4BYTE_ABGR_PRE"))
			nType=BufferedImage.TYPE_4BYTE_ABGR_PRE;
		else if (sType.equalsIgnoreCase("TYPE_BYTE_INDEXED"))
			nType=BufferedImage.TYPE_BYTE_INDEXED;
		else if (sType.equalsIgnoreCase("TYPE_CUSTOM"))
			nType=BufferedImage.TYPE_CUSTOM;
		else if (sType.equalsIgnoreCase("TYPE_INT_ARGB"))
			nType=BufferedImage.TYPE_INT_ARGB;
		else if (sType.equalsIgnoreCase("TYPE_INT_ARGB_PRE"))
			nType=BufferedImage.TYPE_INT_ARGB_PRE;
		else if (sType.equalsIgnoreCase("TYPE_INT_BGR"))
			nType=BufferedImage.TYPE_INT_BGR;
		else if (sType.equalsIgnoreCase("TYPE_USHORT_555_RGB"))
			nType=BufferedImage.TYPE_USHORT_555_RGB;
		else if (sType.equalsIgnoreCase("TYPE_USHORT_565_RGB"))
			nType=BufferedImage.TYPE_USHORT_565_RGB;
		else if (sType.equalsIgnoreCase("TYPE_USHORT_GRAY"))
			nType=BufferedImage.TYPE_USHORT_GRAY;				
		
		return nType;
	}

	/**
	 * Keys of mBarcodeTypes are ZXing format names, each mapping a class key to a regex. The
	 * pseudo-format NONE turns on recording of unclassified pages instead of adding a format. Any
	 * other key that is not a BarcodeFormat name makes valueOf throw before the file is opened.
	 * FileLocked is thrown when a page fails to render twice or when the document has no pages.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	public void ReadBarcodes(Map<String, Map<String, String>> mBarcodeTypes, int nImageType, int nImageDPI, String sDirKey) throws Exception
	{
		InputStream is = null;
		PDDocument pdf =  null;
		File tempFile = null;
		RandomAccess oBuffer = null;
		boolean manageUnclassified = false;
		List<String> unclassifiedTypes = new ArrayList<String>();
		try
		{
			List<BarcodeFormat> lBarcodes = new ArrayList<BarcodeFormat>();
			for (String sBarcodeType : mBarcodeTypes.keySet())
			{
				if ("NONE".equals(sBarcodeType)) {
					manageUnclassified = true;
					Map<String, String> mUnclassified = mmINIFile.get(sDirKey.concat("_").concat("Unclassified"));
					// UnclassifiedTypes is a semicolon-separated list, e.g.
					// NO_BARCODE;UNRECOGNIZED_BARCODE; when it is absent or empty, both cases are
					// recorded.
					String types = (mUnclassified != null) ? mUnclassified.get("UnclassifiedTypes") : null;
					if (types != null && !"".equals(types)) {
						unclassifiedTypes = Arrays.asList(types.split(";"));
					}
				} else {
					lBarcodes.add(BarcodeFormat.valueOf(sBarcodeType));
				}
			}
			
			Map mDecodeHints = new HashMap();
			mDecodeHints.put(DecodeHintType.POSSIBLE_FORMATS, lBarcodes);
			// TRY_HARDER makes ZXing search each page more thoroughly at the cost of speed.
			mDecodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			MultiFormatReader oReader = new MultiFormatReader();
			oReader.setHints(mDecodeHints);
			GenericMultipleBarcodeReader oMultiReader = new GenericMultipleBarcodeReader(oReader);

			// Zero-based page index stored in each barcode; log messages add one to it.
			Integer nPage = 0;
			
			String tempFilePath;
			tempFilePath = (mmINIFile.get("TempDir")!=null)?mmINIFile.get("TempDir").get("tempDirectory"):null;
			
			// Without a TempDir setting, or when the directory cannot be created, PDFBox keeps its
			// scratch data in memory instead of in a temp file.
			if(tempFilePath != null){
				File file = new File(tempFilePath);
				boolean result = true;
				if(!file.exists()){
					result = file.mkdirs();
				}
				if(result) {
					tempFile = File.createTempFile( "pdfbox-", ".tmp", file);
				}
			}
			
			oBuffer = (tempFile != null)? new RandomAccessFile(tempFile, "rw"):new RandomAccessBuffer();
			
			is = new FileInputStream(fFile);
			// The scratch buffer must exist before loading; it is closed and the temp file deleted
			// in the finally block.
			pdf = PDDocument.load(is, oBuffer, true);
			@SuppressWarnings("deprecation")
			List<PDPage> pages = pdf.getDocumentCatalog().getAllPages();
			if(pages !=null && !pages.isEmpty()){
				for (PDPage page : pages) 
				{
					BufferedImage oBuffImage = null;
					try {
						// A failed render is retried once after a forced garbage collection; a
						// second failure is reported as FileLocked.
						oBuffImage = page.convertToImage(nImageType, nImageDPI);
					} catch(Exception e) {
						// Po wystąpieniu problemu ręcznie wywołaj GC i powtórz próbę. Jeśli nie pomoże uznaj dokument
						// za uszkodzony
						log.warn("Error in converting to image. Invoking gc.");
						System.gc();
						
						try {
							oBuffImage = page.convertToImage(nImageType, nImageDPI);
						} catch (Exception e1){
							log.error("Error in converting pdf.");
							throw new FileLocked("PDF is broken. Problably not finished.");
						}
					}
					
					// Renders below 300 DPI are doubled with bicubic interpolation before
					// decoding, e.g. a 1000x1400 render becomes 2000x2800; at 300 DPI and above
					// the render is used as it is.
					if (nImageDPI < 300) 
					{
						Double nScaleFactor = 2.0;
						BufferedImage oBuffImageScale = new BufferedImage((int) (oBuffImage.getWidth() * nScaleFactor), (int) (oBuffImage.getHeight() * nScaleFactor), nImageType);

						AffineTransform oAT = new AffineTransform();
						oAT.scale(nScaleFactor, nScaleFactor);
						AffineTransformOp oScaleOP = new AffineTransformOp(oAT, AffineTransformOp.TYPE_BICUBIC);
						oBuffImageScale = oScaleOP.filter(oBuffImage, oBuffImageScale);
						oBuffImage = oBuffImageScale;
					}
					
					LuminanceSource oSource = new BufferedImageLuminanceSource(oBuffImage);
					// GlobalHistogramBinarizer picks one black-and-white threshold for the whole
					// page.
					BinaryBitmap oBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(oSource));

					Result[] aResult = null;
					try
					{
						// decodeMultiple throws when the page holds no barcode, so the catch below
						// is the path for pages without a code.
						aResult = oMultiReader.decodeMultiple(oBitmap, mDecodeHints);
					}
					catch(Exception e)
					{
						// A NONE entry is recorded only for the first page; later pages without
						// codes add nothing.
						if (manageUnclassified && (unclassifiedTypes.isEmpty() || unclassifiedTypes.contains("NO_BARCODE")) && nPage == 0) {
							RecognizedBarcode oBarcode = new RecognizedBarcode();
							oBarcode.setBarcode("NONE");
							oBarcode.setPage(nPage);
							oBarcode.setBarcodeKey("Unclassified");
							this.aBarcodes.add(oBarcode);
						}
						log.trace("Brak kodu na stronie " + (nPage + 1) + " w pliku " + this.sFileName);
					}
	
					if ((aResult != null) && (aResult.length > 0))
					{
						for(Result oResult : aResult)
						{
							String sBarcode = oResult.getText();
							String sBarcodeType = oResult.getBarcodeFormat().toString();

							log.debug("Rozpozano kod " + sBarcodeType + ": '" + sBarcode + "' na stronie " + (nPage + 1) + " w pliku " + this.sFileName);
	
							if (sBarcode != null && sBarcode.length() > 0)
							{
								Map<String, String> mTypes = mBarcodeTypes.get(sBarcodeType);
								// with NONE alone every format is decoded; an unlisted format matches no class
								if (mTypes == null)
									mTypes = new HashMap<String, String>();
	
								boolean bMatch = false;
								// The first class whose pattern finds a match anywhere in the text
								// wins, so "FV .+" also matches "XFV 1"; the iteration order of
								// the supplied map decides between several matching classes, and
								// each code yields at most one entry.
								for (String sClass : mTypes.keySet()) 
								{
									String sBarcodeRegExp = mTypes.get(sClass);
									Pattern myPattern = Pattern.compile(sBarcodeRegExp, Pattern.CANON_EQ); //np. "FV .+"
									Matcher myMatcher = myPattern.matcher(sBarcode);
	
									if (myMatcher.find()) 
									{
										bMatch = true;
										RecognizedBarcode oBarcode = new RecognizedBarcode();
										oBarcode.setBarcode(sBarcode);
										oBarcode.setPage(nPage);
										oBarcode.setBarcodeKey(sClass);
	
										this.aBarcodes.add(oBarcode);
	
										break;
									}
								}
								if (bMatch)
								{
									log.debug("Kod '" +  sBarcode + "' dopasowany do wzorca");
	
								}
								else
								{
									// An unmatched code is kept under Unclassified with its text
									// only when NONE was requested and the allowed list is empty
									// or names UNRECOGNIZED_BARCODE.
									if (manageUnclassified && (unclassifiedTypes.isEmpty() || unclassifiedTypes.contains("UNRECOGNIZED_BARCODE"))) {
										RecognizedBarcode oBarcode = new RecognizedBarcode();
										oBarcode.setBarcode(sBarcode);
										oBarcode.setPage(nPage);
										oBarcode.setBarcodeKey("Unclassified");
										this.aBarcodes.add(oBarcode);
										log.debug("Kod pasujący do niesklasyfikowanych plików");
									} else {
										log.debug("Kod '" + sBarcode + "' nie dopasowany do wzorca");
									}
								}
							}
						}
					}
					nPage = nPage + 1;
				}
				// Set only after every page has been read, so it equals the number of rendered
				// pages.
				this.setPagesNumber(nPage);
			}else{
				throw new FileLocked("PDF is empty. Probably not finished.");
			}
		} finally {
			// Runs on every exit path; the temp file is deleted only after the buffer that writes
			// to it has been closed.
			if (pdf != null)
				pdf.close();
			if (is != null)
				is.close();
			if (oBuffer != null)
				oBuffer.close();
			if(tempFile != null){
				tempFile.delete();
			}
		}
	}

	
	public static Comparator<ProcessedFile> FileNameComparator = new Comparator<ProcessedFile>() 
	{
		@Override
		public int compare(ProcessedFile oFile1, ProcessedFile oFile2) 
		{
			// Upper-casing both names makes the order ignore case, e.g. a.pdf sorts before B.pdf,
			// while a plain compare would put it after.
			String sName1 = oFile1.getFileName().toUpperCase();
			String sName2 = oFile2.getFileName().toUpperCase();
			return sName1.compareTo(sName2);
		}
	};	

	public static Comparator<ProcessedFile> FileDateComparator = new Comparator<ProcessedFile>() 
	{
		@Override
		public int compare(ProcessedFile oFile1, ProcessedFile oFile2) 
		{
			Long oDate1 = oFile1.getFileDate();
			Long oDate2 = oFile2.getFileDate();
			// The long difference is clamped to the int range before narrowing; a gap of
			// 3,000,000,000 would otherwise become -1294967296 and reverse the order.
			Long oDiff = oDate1 - oDate2;
			if (oDiff > Integer.MAX_VALUE) 
			{
				oDiff = Long.valueOf(Integer.MAX_VALUE);
			} 
			else if (oDiff < Integer.MIN_VALUE) 
			{
				oDiff = Long.valueOf(Integer.MIN_VALUE);
			}
			return oDiff.intValue();
		}
	};

	public File getFile() {
		return fFile;
	}


	public void setFile(File fFile) {
		this.fFile = fFile;
	}


	public String getFileName() {
		return sFileName;
	}


	public void setFileName(String fileName) {
		sFileName = fileName;
	}


	public Long getFileDate() {
		return oFileDate;
	}


	public void setFileDate(Long fileDate) {
		oFileDate = fileDate;
	}


	public List<RecognizedBarcode> getBarcodes() {
		return aBarcodes;
	}


	public void setBarcodes(List<RecognizedBarcode> aBarcodes) {
		this.aBarcodes = aBarcodes;
	}

	public Integer getPagesNumber() {
		return nPagesNumber;
	}

	public void setPagesNumber(Integer nPagesNumber) {
		this.nPagesNumber = nPagesNumber;
	}
	
}
