/*
 * Describes a typed span of pages, identified by its class type and its start and stop pages,
 * along with its index strings and barcodes, and records the batches it belongs to.
 * Batch.FindBatches calls AddBatch on each member with the batch name and the member list, so
 * every member of one batch holds the same list object under that name. Equality and hashing rest
 * only on the type and the page span.
 */
package com.valdador.barcodereader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ClassFile
{
	private String sClassType;
	private List<String> aIndicies = new ArrayList<String>();
	private List<RecognizedBarcode> aBarcodes = new ArrayList<RecognizedBarcode>();
	/**
	 * Maps a batch name to its member list; a second AddBatch under the same name replaces the
	 * earlier list, because this is a plain HashMap put.
	 */
	private Map<String, List<ClassFile>> mBatch = new HashMap<String, List<ClassFile>>();
	/**
	 * Kept apart from mBatch and filled only through addBatch; AddBatch never touches it.
	 */
	private List<ClassFile> aBatches = new ArrayList<ClassFile>();
	/**
	 * Both bounds start at 0, so two unset fragments of the same type compare equal.
	 */
	private Integer nStartPage = 0;
	private Integer nStopPage = 0;

	/**
	 * Indices, barcodes and batch links are ignored, so two fragments of the same type that cover
	 * the same pages are equal even when their barcodes differ.
	 */
	@Override
	public boolean equals(Object innyObiekt) 
	{
	    //Type checks and casting
	    if (this == innyObiekt)
	        return true;
	    if (!this.getClass().equals(innyObiekt.getClass()))
	    	return false;

	    ClassFile oClass = (ClassFile)innyObiekt;
	    if ((this.getClassType() == null ? oClass.getClassType() == null : this.getClassType().equals(oClass.getClassType())) &&
	    	(this.getStartPage() == null ? oClass.getStartPage() == null : this.getStartPage().equals(oClass.getStartPage())) &&
	    	(this.getStopPage() == null ? oClass.getStopPage() == null : this.getStopPage().equals(oClass.getStopPage()))
	    )
	    	return true;
	    else
	    	return false;
	}

	/**
	 * Built from the same fields as equals, so equal fragments share a hash.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(this.getClassType(), this.getStartPage(), this.getStopPage());
	}

	public void addBatch(ClassFile oBatch)
	{
		aBatches.add(oBatch);
	}
	
	public List<ClassFile> getBatches()
	{
		return aBatches;
	}
	
	public Integer getStartPage() 
	{
		return this.nStartPage;
	}

	public Integer getStopPage() 
	{
		return this.nStopPage;
	}
	
	public void setStartPage(Integer nPage)
	{
		this.nStartPage = nPage;
	}
	
	public void setStopPage(Integer nPage)
	{
		this.nStopPage = nPage;
	}
	
	public List<String> getIndicies() 
	{
		return aIndicies;
	}

	public void setIndicies(List<String> aIndicies) 
	{
		this.aIndicies = aIndicies;
	}
	
	public Map<String, List<ClassFile>> getBatch() 
	{
		return mBatch;
	}

	public void setBatch(Map<String, List<ClassFile>> mBatch) 
	{
		this.mBatch = mBatch;
	}
	
	public List<RecognizedBarcode> getBarcodes() 
	{
		return this.aBarcodes;
	}
	
	public void setBarcodes(List<RecognizedBarcode> aBarcodes) 
	{
		this.aBarcodes = aBarcodes;
	}
	
	public String getClassType() {
		return sClassType;
	}

	public void setClassType(String sClassType) {
		this.sClassType = sClassType;
	}
	
	public void AddBatch(String sBatch, List<ClassFile> aBatch)
	{
		this.mBatch.put(sBatch, aBatch);
	}
	
	/**
	 * Returns null when the fragment was never put in a batch of that name.
	 */
	public List<ClassFile> GetBatch(String sBatch)
	{
		return this.mBatch.get(sBatch);
	}
}
