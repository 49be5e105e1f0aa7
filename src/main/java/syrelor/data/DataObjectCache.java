package syrelor.data;

import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;

import java.util.ArrayList;
import java.util.List;

//###############################################################################
///
//###############################################################################
public class DataObjectCache
{
	//=============================================================================
	private List<RecordSearch> searches = new ArrayList<RecordSearch>();
	/**
	 * Parallel to searches: searchResults.get(i) holds the IDs for searches.get(i), so both lists
	 * must only ever grow together.
	 */
	private List<List<RecordID>> searchResults = new ArrayList<List<RecordID>>();
	private List<Record> records = new ArrayList<Record>();
	
	//=============================================================================
	///
	/// \brief The central method in this class.  Adds the given recordSearch
	///        to the list of searches that the user has done.  Also adds the List<RecordID>
	///        search results to the list of results for the search
	///
	public void addRecordSearch(RecordSearch search, List<RecordID> results)
	{
		// Lookup uses equals, which for data objects compares stored values only. A repeated
		// search keeps its first results, and the new ones are dropped.
		if (!searches.contains(search))
		{
			searches.add((RecordSearch)search.duplicate());
			// A copy of the list, so later changes to the caller's list are not seen; the RecordID
			// elements themselves are shared.
			searchResults.add(new ArrayList(results));
		}
	}
	
	//=============================================================================
	///
	/// \brief Adds a new record to the cache of records
	///
	public void addRecord(Record record)
	{
		// Also compared by values only, so an equal record already cached is not replaced.
		if (!records.contains(record))
			records.add((Record)record.duplicate());
	}

	//=============================================================================
	///
	/// \brief Checks to see whether the cache contains a search for the given
	///        type (any search when type is null)
	///
	public boolean hasSearch(Type type)
	{
		for(RecordSearch search : searches)
			if (type == null || search.getType().equals(type))
				return true;
			
		return false;
	}
	
	//=============================================================================
	///
	/// \brief Returns the number of records cached
	///
	public int getRecordCount()
	{
		return records.size();
	}
	
	//=============================================================================
	///
	/// \brief Returns the number of record searches cached
	///
	public int getRecordSearchCount()
	{
		return searches.size();
	}
	
	//=============================================================================
	///
	/// \brief Gets the record search at the given spot
	///
	public RecordSearch getRecordSearch(int index)
	{
		return (RecordSearch)searches.get(index).duplicate();
	}

	//=============================================================================
	///
	/// \brief Gets the list of recordID's stored with the given record search index
	///
	public List<RecordID> getSearchResults(int index)
	{
		// Returns a new list each time; changing it leaves the cache unchanged.
		return new ArrayList(searchResults.get(index));
	}
	
	//=============================================================================
	///
	/// \brief Gets the record at the given index in the cache
	///
	public Record getRecord(int index)
	{
		return (Record)records.get(index).duplicate();
	}
}
