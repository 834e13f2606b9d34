/*
 * Holds one decoded barcode: its text, the zero-based page it was found on, and the class key it
 * matched, which ProcessedFile sets to Unclassified for unmatched or missing codes.
 */
package com.valdador.barcodereader;

public class RecognizedBarcode
{
	private String sBarcode;
	private Integer nPage;
	private String sBarcodeKey;
	
	public String getBarcodeKey()
	{
		return this.sBarcodeKey;
	}
	
	public void setBarcodeKey(String sBarcodeKey)
	{
		this.sBarcodeKey = sBarcodeKey;
	}
	
	public String getBarcode()
	{
		return this.sBarcode;
	}
	
	public void setBarcode(String sBarcode)
	{
		this.sBarcode = sBarcode;
	}
	
	public Integer getPage()
	{
		return this.nPage;
	}
	
	public void setPage(Integer nPage)
	{
		this.nPage = nPage;
	}
	
}
