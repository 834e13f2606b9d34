/*
 * Checks Batch.FindBatches on short lists of typed files, turning each batch found into a
 * bracketed string of its members' class types.
 */
package com.valdador.barcodereader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BatchTest {

	/**
	 * Values are not trimmed, so "1, 1" would throw NumberFormatException.
	 */
	static List<Integer> numbers(String sList) {
		List<Integer> aNumbers = new ArrayList<Integer>();
		for (String sNumber : sList.split(",")) {
			aNumbers.add(Integer.valueOf(sNumber));
		}
		return aNumbers;
	}

	/** The batches FindBatches gives the files of these types, each as its member files return it. */
	static String batches(String sClasses, String sMin, String sMax, String sFiles) {
		Batch oBatch = new Batch();
		oBatch.setBatchName("Batch");
		oBatch.setClasses(List.of(sClasses.split(",")));
		oBatch.setMin(numbers(sMin));
		oBatch.setMax(numbers(sMax));
		oBatch.setKeepOrder(true);
		oBatch.setIntereweave(false);
		List<ClassFile> aFiles = new ArrayList<ClassFile>();
		for (String sType : sFiles.split(",")) {
			ClassFile oFile = new ClassFile();
			oFile.setClassType(sType);
			aFiles.add(oFile);
		}
		oBatch.FindBatches(aFiles);
		String sBatches = "";
		List<ClassFile> aPrevious = null;
		for (ClassFile oFile : aFiles) {
			List<ClassFile> aBatch = oFile.GetBatch("Batch");
			// Members of one batch return the same list, so comparing by identity with the
			// previous list prints each batch once; files in no batch give null.
			if (aBatch != null && aBatch != aPrevious) {
				String sTypes = "";
				for (ClassFile oMember : aBatch) {
					sTypes += oMember.getClassType();
				}
				sBatches += "[" + sTypes + "]";
				aPrevious = aBatch;
			}
		}
		return sBatches;
	}

	@Test(timeout = 10000)
	public void groupsFilesByClassSequenceWithinMinAndMax() {
		// In A,B,B,B,A the last A has no B after it and forms no batch; a minimum of 2 for A with
		// only one A gives nothing; a one-class batch with maximum 2 splits A,A,C,A into [AA][A].
		assertEquals("[AB][AB]", batches("A,B", "1,1", "1,1", "A,B,A,B"));
		assertEquals("[AB][AB]", batches("A,B", "1,1", "3,3", "A,B,C,A,B"));
		assertEquals("[AB]", batches("A,B", "0,1", "1,1", "C,A,B"));
		assertEquals("[ABBB]", batches("A,B", "1,1", "3,3", "A,B,B,B,A"));
		assertEquals("", batches("A,B", "2,1", "3,3", "A,B"));
		assertEquals("", batches("A,B", "1,1", "3,3", "A"));
		assertEquals("[AA][A]", batches("A", "1", "2", "A,A,C,A"));
	}
}
