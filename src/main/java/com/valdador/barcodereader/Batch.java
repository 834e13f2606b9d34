package com.valdador.barcodereader;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Splits an ordered list of classified files into batches that follow the configured class
 * sequence. aClasses, aMin and aMax are parallel lists indexed by class position.
 */
public class Batch
{
	private static Logger log = Logger.getLogger(Batch.class);
	
	private List<List<ClassFile>> aBatches = new ArrayList<List<ClassFile>>();
	private String sBatchName;
	private Boolean bKeepOrder;
	private Boolean bInterweave;
	private Integer nClasses;
	private List<String> aClasses = new ArrayList<String>();
	private List<Integer> aMin = new ArrayList<Integer>();
	private List<Integer> aMax = new ArrayList<Integer>();

	public String getBatchName() 
	{
		return sBatchName;
	}

	public void setBatchName(String sBatchName) 
	{
		this.sBatchName = sBatchName;
	}
	
	public Boolean getKeepOrder() 
	{
		return bKeepOrder;
	}

	public void setKeepOrder(Boolean bKeepOrder) 
	{
		this.bKeepOrder = bKeepOrder;
	}
	
	public Boolean getIntereweave() 
	{
		return bInterweave;
	}

	public void setIntereweave(Boolean bIntereweave) 
	{
		this.bInterweave = bIntereweave;
	}
	
	public List<String> getClasses() 
	{
		return aClasses;
	}

	public void setClasses(List<String> aClasses) 
	{
		this.aClasses = aClasses;
	}
	
	public List<Integer> getMin() 
	{
		return aMin;
	}

	public void setMin(List<Integer> aMin) 
	{
		this.aMin = aMin;
	}
	
	public List<Integer> getMax() 
	{
		return aMax;
	}

	public void setMax(List<Integer> aMax) 
	{
		this.aMax = aMax;
	}
	
	public Integer getClassesNumber() 
	{
		return nClasses;
	}

	public void setClassesNumber(Integer nClasses) 
	{
		this.nClasses = nClasses;
	}
	
	/**
	 * Only keep-order without interleave is handled; other flag combinations find nothing. Both
	 * flags must be non-null. Any exception is logged, and batches found before it stay in
	 * aBatches.
	 */
	public void FindBatches(List<ClassFile> aFiles)
	{
		try
		{
			if (this.bKeepOrder == true && this.bInterweave == false)
			{
				List<ClassFile> oTempBatch = new ArrayList<ClassFile>();
				Integer nCurrentClassId = 0;
				Integer nCurrentClassQuantity = 0;
				Integer nCurrentFile = 0;

				while (nCurrentFile < aFiles.size())
				{
					ClassFile oFile = aFiles.get(nCurrentFile);
					Boolean bBatchOpen = !oTempBatch.isEmpty();
					Integer nFile = nCurrentFile;

					if (oFile.getClassType().equalsIgnoreCase(this.aClasses.get(nCurrentClassId)))
					{
						// True while quantity is below max, so the file fits: with max 3, files
						// are taken at quantity 0, 1 and 2.
						if (nCurrentClassQuantity <= this.aMax.get(nCurrentClassId) - 1)
						{
							oTempBatch.add(oFile);
							nCurrentClassQuantity = nCurrentClassQuantity + 1;
							nCurrentFile = nCurrentFile + 1;
						}
						else
						{
							// Za długo sprawdzamy tę klasę - zerujemy wyszukiwanie
							oTempBatch.clear();
							// The file is not consumed, so it is tried again as the start of a new
							// batch.
							nCurrentClassId = 0;
							nCurrentClassQuantity = 0;
						}
					}
					else if ((nCurrentClassQuantity >= this.aMin.get(nCurrentClassId)) && (nCurrentClassId < this.aClasses.size() - 1) && (oFile.getClassType().equalsIgnoreCase(this.aClasses.get(nCurrentClassId + 1))))
					{
						// The current class holds at least min files and this file is the next
						// class in sequence, so the batch moves on to it.
						oTempBatch.add(oFile);
						nCurrentClassId = nCurrentClassId + 1;
						nCurrentClassQuantity = 1;
						nCurrentFile = nCurrentFile + 1;
					}
					else if (nCurrentClassId == this.aClasses.size() - 1)// Dotarliśmy do ostatniej klasy. Batch zakończony.
					{
						// Accepted only when the last class holds between min and max files and the
						// batch is not empty. Either way the file is not consumed and is retried
						// from class 0.
						if (!oTempBatch.isEmpty() && (this.aMax.get(nCurrentClassId) >= nCurrentClassQuantity) && (this.aMin.get(nCurrentClassId) <= nCurrentClassQuantity))
						{
							this.aBatches.add(oTempBatch);
							for (ClassFile oTempFile : oTempBatch)
							{
								oTempFile.AddBatch(this.sBatchName, oTempBatch);
							}
							// Must be a new list, not clear(): the committed list is shared by
							// aBatches and by every member file's batch map.
							oTempBatch = new ArrayList<ClassFile>();
							nCurrentClassId = 0;
							nCurrentClassQuantity = 0;

						}
						else// lista się nie przydała zerujemy i zaczynamy od 0
						{
							oTempBatch.clear();
							nCurrentClassId = 0;
							nCurrentClassQuantity = 0;
						}
					}
					else if (nCurrentClassQuantity >= this.aMin.get(nCurrentClassId))
					{
						Boolean bFind = false;
						while (nCurrentClassId < this.aClasses.size() - 1)
						{

							// A next class with min 0 is optional: it is skipped and the file is
							// tried against the class after it.
							if (this.aMin.get(nCurrentClassId + 1) == 0)
							{
								nCurrentClassId = nCurrentClassId + 1;
								if ((nCurrentClassId < this.aClasses.size() - 1) && (oFile.getClassType().equalsIgnoreCase(this.aClasses.get(nCurrentClassId + 1))))
								{
									oTempBatch.add(oFile);
									nCurrentClassId = nCurrentClassId + 1;
									nCurrentClassQuantity = 1;
									bFind = true;
									nCurrentFile = nCurrentFile + 1;
									break;
								}
							}
							else
							{
								oTempBatch.clear();
								nCurrentClassId = 0;
								nCurrentClassQuantity = 0;
								break;
							}
						}

						// No optional class led to a match: the partial batch is dropped and the
						// file is retried from class 0.
						if (bFind == false)
						{
							oTempBatch.clear();
							nCurrentClassId = 0;
							nCurrentClassQuantity = 0;

						}
					}
					else
					{
						// A file that fits nowhere while the current class is still below its
						// minimum is skipped.
						nCurrentFile = nCurrentFile + 1;
					}
					// A file that fits nowhere when no batch is open is skipped.
					if (!bBatchOpen && nFile.equals(nCurrentFile))
					{
						nCurrentFile = nCurrentFile + 1;
					}
				}
				// Closes a batch still open when input ends, only at its last class and with the
				// same tests as the last-class branch.
				if (!oTempBatch.isEmpty() && (nCurrentClassId == this.aClasses.size() - 1) && (this.aMax.get(nCurrentClassId) >= nCurrentClassQuantity) && (this.aMin.get(nCurrentClassId) <= nCurrentClassQuantity))
				{
					this.aBatches.add(oTempBatch);
					for (ClassFile oTempFile : oTempBatch)
					{
						oTempFile.AddBatch(this.sBatchName, oTempBatch);
					}
				}

			}
		}
		catch (Exception e)
		{
			log.error(e.getLocalizedMessage(), e);
		}
	}
}
