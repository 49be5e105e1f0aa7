/*
 * Abstract JList base that leaves every RecordListView method to concrete subclasses.
 */
package syrelor.client.view.widgets.list;

import javax.swing.JList;

public abstract class RecordList extends JList
    implements RecordListView
{

	public RecordList()
	{
	}

}
