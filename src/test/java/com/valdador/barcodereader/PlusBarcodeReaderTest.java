/*
 * End-to-end tests that build scan PDFs or images holding Code 128 barcodes in a JUnit temporary
 * folder. Each writes a variant of example/config.ini whose folders point there and runs
 * PlusBarcodeReader.startup in this JVM, or main in a child JVM. It then checks the resulting
 * folders by file names, page counts and image sizes. The helpers chain from barcode into pdf,
 * from config into run, and then to names, pages and imageSize for checking.
 */
package com.valdador.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.oned.Code128Writer;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program through startup on example/config.ini, pointed at a temporary folder.
 */
public class PlusBarcodeReaderTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so tests share no
	 * files.
	 */
	@Rule
	public TemporaryFolder oTemp = new TemporaryFolder();

	/** Code 128 image of the text, 8-bit grey as a scanner writes it. */
	static BufferedImage barcode(String sText) {
		// Encoded at 500x60 pixels; the resize test expects exactly half of that, 250x30.
		BufferedImage oCode = MatrixToImageWriter.toBufferedImage(new Code128Writer().encode(sText, BarcodeFormat.CODE_128, 500, 60));
		BufferedImage oGrey = new BufferedImage(oCode.getWidth(), oCode.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		oGrey.createGraphics().drawImage(oCode, 0, 0, null);
		return oGrey;
	}

	/** One page per argument; codes on a page are separated by '|', "" is a page without one. */
	static File pdf(File fFile, String... asPages) throws Exception {
		fFile.getParentFile().mkdirs();
		Document oDocument = new Document(PageSize.A4);
		PdfWriter.getInstance(oDocument, new FileOutputStream(fFile));
		oDocument.open();
		for (String sPage : asPages) {
			oDocument.newPage();
			// iText skips a new page that has no content, so this paragraph keeps one PDF page per
			// argument, even for a page without codes.
			oDocument.add(new Paragraph("page"));
			// The pipe is escaped because split takes a regex; "" splits into one empty string,
			// which the check below skips.
			for (String sCode : sPage.split("\\|")) {
				if (!sCode.isEmpty()) {
					oDocument.add(Image.getInstance(barcode(sCode), null));
				}
			}
		}
		oDocument.close();
		return fFile;
	}

	static int pages(File fFile) throws Exception {
		PdfReader oReader = new PdfReader(fFile.getAbsolutePath());
		int nPages = oReader.getNumberOfPages();
		oReader.close();
		return nPages;
	}

	static String[] names(File fDir) {
		// list gives null for a missing folder, returned here as empty; sorting makes the
		// assertions independent of file system order.
		String[] asNames = fDir.list();
		if (asNames == null) {
			return new String[0];
		}
		Arrays.sort(asNames);
		return asNames;
	}

	/**
	 * example/config.ini with each (old, new) pair replaced, an odd last argument appended, and its
	 * folders moved under fBase.
	 */
	static String config(File fBase, String... asReplace) throws Exception {
		// Read relative to the working directory, so the tests expect to run from the project
		// root; logging drops to INFO to keep output short.
		String sIni = new String(Files.readAllBytes(new File("example/config.ini").toPath()), StandardCharsets.UTF_8)
				.replace("rootLogger=DEBUG", "rootLogger=INFO");
		for (int i = 0; i + 1 < asReplace.length; i += 2) {
			// Fails with the searched text as message when the example no longer contains it,
			// instead of running an unchanged config.
			assertTrue(asReplace[i], sIni.contains(asReplace[i]));
			sIni = sIni.replace(asReplace[i], asReplace[i + 1]);
		}
		if (asReplace.length % 2 == 1) {
			sIni += "\n" + asReplace[asReplace.length - 1] + "\n";
		}
		// Runs after appending, so paths in added sections move too: a tempDirectory under the
		// example base becomes fBase plus /temp/.
		sIni = sIni.replace("/tmp/PlusBarcodeReader/", fBase.getAbsolutePath() + "/");
		File fIni = new File(fBase, "config.ini");
		FileUtils.writeStringToFile(fIni, sIni, StandardCharsets.UTF_8);
		return fIni.getAbsolutePath();
	}

	static void run(String sIni) {
		new PlusBarcodeReader().startup(sIni);
	}

	@Test
	public void classifiesSplitsNamesAndMovesInput() throws Exception {
		File fBase = oTemp.getRoot();
		pdf(new File(fBase, "in/scan.pdf"), "FV 2024-001", "", "PZ 77", "", "FV 2024-002");
		run(config(fBase));
		File fOut = new File(fBase, "out");
		assertEquals("[Invoice_2024-001.pdf, Invoice_2024-002.pdf, Order_77.pdf]", Arrays.toString(names(fOut)));
		// The blank page after each code joins that document: the first invoice and the order have
		// 2 pages, the last invoice only its own.
		assertEquals(2, pages(new File(fOut, "Invoice_2024-001.pdf")));
		assertEquals(1, pages(new File(fOut, "Invoice_2024-002.pdf")));
		assertEquals(2, pages(new File(fOut, "Order_77.pdf")));
		// The input is expected to be emptied and the scan moved to success.
		assertEquals(0, names(new File(fBase, "in")).length);
		assertTrue(new File(fBase, "success/scan.pdf").isFile());
	}

	/** Runs main in a JVM of its own (ReadINIFile exits); returns the exit code and what it printed. */
	static String java(String... asArgs) throws Exception {
		// Uses the running JVM's java binary and class path, so the child sees the same classes.
		List<String> aCommand = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), PlusBarcodeReader.class.getName()));
		aCommand.addAll(Arrays.asList(asArgs));
		Process oProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String sOut = IOUtils.toString(oProcess.getInputStream(), StandardCharsets.UTF_8);
		return oProcess.waitFor() + " " + sOut;
	}

	/** Width x height of the first image on the first page. */
	static String imageSize(File fFile) throws Exception {
		PDDocument oDocument = PDDocument.load(fFile);
		try {
			PDPage oPage = (PDPage) oDocument.getDocumentCatalog().getAllPages().get(0);
			// First image of the first page; getSuffix tells whether it was rewritten as JPEG.
			PDXObjectImage oImage = oPage.findResources().getImages().values().iterator().next();
			return oImage.getWidth() + "x" + oImage.getHeight() + " " + oImage.getSuffix();
		} finally {
			oDocument.close();
		}
	}

	@Test
	public void startLogsMissingArgumentAndExitsOnMissingIni() throws Exception {
		// No argument is expected to log a message and exit 0; a missing INI file is expected to
		// exit 1.
		String sOut = java();
		assertTrue(sOut, sOut.startsWith("0 ") && sOut.contains("Nie podano pliku konfiguracyjnego"));
		sOut = java(new File(oTemp.getRoot(), "missing.ini").getPath());
		assertTrue(sOut, sOut.startsWith("1 ") && sOut.contains("Can not find INI file"));
	}

	@Test
	public void errorsGoToErrorDirectoryAndFilesInUseStay() throws Exception {
		File fBase = oTemp.getRoot();
		// A name already taken in error is expected to get the suffix _1, keeping the old file.
		FileUtils.writeStringToFile(new File(fBase, "in/notes.txt"), "new", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(fBase, "error/notes.txt"), "old", StandardCharsets.UTF_8);
		// Its first page has no code, which with ClassifiedAllPages=true leaves an unclassified
		// page, so the file is expected in error/sub with its subfolder kept.
		pdf(new File(fBase, "in/sub/gap.pdf"), "", "FV 2024-009");
		File fHeld = pdf(new File(fBase, "in/held copy.pdf"), "FV 2024-010");
		// The stream keeps held copy.pdf open during the run; the test expects it left in the
		// input folder.
		FileInputStream oHeld = new FileInputStream(fHeld);
		try {
			run(config(fBase, "ProcessFilesSeparetly=false", "ProcessFilesSeparetly=true",
					"ClassifiedAllPages=false", "ClassifiedAllPages=true"));
		} finally {
			oHeld.close();
		}
		assertEquals("[held copy.pdf, sub]", Arrays.toString(names(new File(fBase, "in"))));
		assertEquals(0, names(new File(fBase, "in/sub")).length);
		assertEquals("[notes.txt, notes_1.txt, sub]", Arrays.toString(names(new File(fBase, "error"))));
		assertEquals("new", FileUtils.readFileToString(new File(fBase, "error/notes_1.txt"), StandardCharsets.UTF_8));
		assertTrue(new File(fBase, "error/sub/gap.pdf").isFile());
		assertEquals(0, names(new File(fBase, "out")).length + names(new File(fBase, "out/sub")).length);
	}

	@Test
	public void resizesOutputsAndErrorCopiesThroughTempDirectory() throws Exception {
		File fBase = oTemp.getRoot();
		pdf(new File(fBase, "in/scan.pdf"), "FV 2024-001");
		pdf(new File(fBase, "in/bad.pdf"), "FV 2024-002");
		// Prefixing the pattern gives ^(?!bad)(.*)\.pdf$, which rejects bad.pdf, so it goes to
		// error and is resized there through OnError; Scale=0.5 turns each 500x60 barcode into a
		// 250x30 JPEG.
		run(config(fBase, "OrgFileNamePattern=", "OrgFileNamePattern=^(?!bad)",
				"[ResizeFiles]\nOnSuccess=true\nOnError=true\nScale=0.5\nCompression=0.5\nMethod=bilinear\n"
				+ "[TempDir]\ntempDirectory=/tmp/PlusBarcodeReader/temp/"));
		assertEquals("250x30 jpg", imageSize(new File(fBase, "out/Invoice_2024-001.pdf")));
		assertEquals("250x30 jpg", imageSize(new File(fBase, "error/bad.pdf")));
		assertTrue(new File(fBase, "success/scan.pdf").isFile());
		assertEquals(0, names(new File(fBase, "temp")).length);
		File fNoScale = oTemp.newFolder("noscale");
		pdf(new File(fNoScale, "in/scan.pdf"), "FV 2024-001");
		// A ResizeFiles section without Scale or OnError must still deliver the output and leave
		// temp empty.
		run(config(fNoScale, "[ResizeFiles]\nOnSuccess=true\n[TempDir]\ntempDirectory=/tmp/PlusBarcodeReader/temp/"));
		assertTrue(new File(fNoScale, "out/Invoice_2024-001.pdf").isFile());
		assertEquals(0, names(new File(fNoScale, "temp")).length);
	}

	@Test
	public void runsJavaAndShellApplicationsAfterProcessing() throws Exception {
		File fFirst = oTemp.newFolder("first");
		File fSecond = oTemp.newFolder("second");
		File fDone = new File(oTemp.getRoot(), "shell.done");
		pdf(new File(fFirst, "in/a.pdf"), "FV 2024-001");
		pdf(new File(fSecond, "in/b.pdf"), "PZ 78");
		// Built first so its path can be the Param of the first run's Java step, which calls
		// startup on it.
		String sSecond = config(fSecond, "RunAppAfterProcess=false", "RunAppAfterProcess=true",
				"[Scan_RunAppAfterProcess]\nType=Shell\nCommand=touch " + fDone.getAbsolutePath());
		run(config(fFirst, "RunAppAfterProcess=false", "RunAppAfterProcess=true",
				"[Scan_RunAppAfterProcess]\nType=Java\nClass=com.valdador.barcodereader.PlusBarcodeReader\n"
				+ "Method=startup\nParam=" + sSecond));
		assertTrue(new File(fFirst, "out/Invoice_2024-001.pdf").isFile());
		assertTrue(new File(fSecond, "out/Order_78.pdf").isFile());
		// Polls up to 50 times 100 ms, five seconds in all, since run may return before the shell
		// command has created the file.
		for (int i = 0; i < 50 && !fDone.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(fDone.exists());
	}

	@Test
	public void startAndStopWithShifts() throws Exception {
		File fBase = oTemp.getRoot();
		pdf(new File(fBase, "in/scan.pdf"), "FV 2024-001", "", "END 1", "", "FV 2024-002", "END 2");
		// Adds an END class next to PZ, replaces the Stop=FV;PZ;last_page rule with END+1, and
		// adds a Rest class beside Order.
		run(config(fBase, "PZ=true", "PZ=true\nEND=true", "Stop=FV;PZ;last_page", "Stop=END+1",
				"Order=true", "Order=true\nRest=true",
				"[Scan_END]\nBarcodeTypes=CODE_128\nBarcodePattern=^END\n[Scan_Rest]\nStart=first_page+1\nStop=last_page-1\n"
				+ "DestinationDirectory=/tmp/PlusBarcodeReader/out/\nFileName=Rest.pdf\nSplitEachPage=false\nIndicies=0"));
		assertEquals(3, pages(new File(fBase, "out/Invoice_2024-001.pdf")));
		assertEquals(2, pages(new File(fBase, "out/Invoice_2024-002.pdf")));
		// Rest runs from first_page+1 to last_page-1, pages 2 to 5 of 6, so 4 pages.
		assertEquals(4, pages(new File(fBase, "out/Rest.pdf")));
	}

	@Test
	public void skipsIdenticalCodesOfItsOwnKeyAndKeepsEachPageInOneClass() throws Exception {
		File fBase = oTemp.getRoot();
		pdf(new File(fBase, "in/scan.pdf"), "FV 2024-001", "FV 2024-001", "PZ 77", "PZ 77");
		// Only the PZ class skips a repeated identical code, and $Num$ numbers the invoice files.
		run(config(fBase, "BarcodePattern=^PZ .+", "BarcodePattern=^PZ .+\nSkipNextIdenticalBarcode=true",
				"EachPageInOnlyOneClass=false", "EachPageInOnlyOneClass=true", "Invoice_$Index1$", "Invoice_$Index1$_$Num$",
				"Order=true", "Order=true\nRest=true",
				"[Scan_Rest]\nStart=FV\nStop=last_page\nDestinationDirectory=/tmp/PlusBarcodeReader/out/\nFileName=Rest.pdf\nSplitEachPage=false\nIndicies=0"));
		// Both invoices are kept as numbered files while the second order code is skipped, giving
		// one 2-page order; with each page in one class, Rest.pdf is expected not to appear.
		assertEquals("[Invoice_2024-001_1.pdf, Invoice_2024-001_2.pdf, Order_77.pdf]", Arrays.toString(names(new File(fBase, "out"))));
		assertEquals(1, pages(new File(fBase, "out/Invoice_2024-001_1.pdf")));
		assertEquals(2, pages(new File(fBase, "out/Order_77.pdf")));
	}

	@Test
	public void processesEveryFileWithoutPatternFromARelativeSourceDirectory() throws Exception {
		File fBase = oTemp.getRoot();
		pdf(new File(fBase, "in/scan.pdf"), "FV 2024-001");
		// Path of fBase relative to the working directory; it holds no example base path, so
		// config leaves it relative.
		String sRelative = new File("").getAbsoluteFile().toPath().relativize(fBase.toPath()) + "/in/";
		// The first pair deletes the pattern line, so every file name is expected to be processed.
		run(config(fBase, "OrgFileNamePattern=(.*)\\.pdf$", "", "SourceDirectory=/tmp/PlusBarcodeReader/in/", "SourceDirectory=" + sRelative));
		assertTrue(new File(fBase, "out/Invoice_2024-001.pdf").isFile());
		assertTrue(new File(fBase, "success/scan.pdf").isFile());
	}

	@Test
	public void everyCodeOnAPageIsReadBesideAnUnclassifiedOne() throws Exception {
		File fBase = oTemp.getRoot();
		// Pages 1 and 3 each carry an invoice code beside an unrelated one, before or after it;
		// pages 2 and 4 are blank.
		pdf(new File(fBase, "in/scan.pdf"), "XYZ 1|FV 2024-001", "", "FV 2024-002|XYZ 2", "");
		run(config(fBase, "BarcodeTypes=CODE_128\nBarcodePattern=^FV", "BarcodeTypes=CODE_128;NONE\nBarcodePattern=^FV",
				"[Scan_Unclassified]\nUnclassifiedTypes=UNRECOGNIZED_BARCODE"));
		// Each invoice is expected with its following blank page, whichever order the codes have
		// on the page.
		assertEquals(2, pages(new File(fBase, "out/Invoice_2024-001.pdf")));
		assertEquals(2, pages(new File(fBase, "out/Invoice_2024-002.pdf")));
	}

	@Test
	public void convertsImagesToPdfBeforeProcessing() throws Exception {
		File fBase = oTemp.getRoot();
		File fScan = oTemp.newFolder("scan");
		ImageIO.write(barcode("FV 2024-003"), "png", new File(fScan, "invoice.png"));
		ImageWriter oWriter = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream oOut = ImageIO.createImageOutputStream(new File(fScan, "order.tif"));
		oWriter.setOutput(oOut);
		oWriter.prepareWriteSequence(null);
		oWriter.writeToSequence(new IIOImage(barcode("PZ 78"), null, null), null);
		oWriter.writeToSequence(new IIOImage(barcode("XYZ"), null, null), null);
		oWriter.endWriteSequence();
		oOut.close();
		pdf(new File(fScan, "left.pdf"), "FV 2024-004");
		// left.pdf is already a PDF and is expected to stay in scan, while the two images move to
		// success as PDFs.
		run(config(fBase, "ConvertToPDF=false", "ConvertToPDF=true"));
		assertEquals("[left.pdf]", Arrays.toString(names(fScan)));
		assertEquals("[invoice.pdf, order.pdf]", Arrays.toString(names(new File(fBase, "success"))));
		assertEquals(1, pages(new File(fBase, "out/Invoice_2024-003.pdf")));
		assertEquals(2, pages(new File(fBase, "out/Order_78.pdf")));
	}
}
