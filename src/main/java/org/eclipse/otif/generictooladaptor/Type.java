package org.eclipse.otif.generictooladaptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

public class Type {
	
	public String type;
	public static Type[] ta_types;

	/** Constructor **/
	Type(String type) {
		this.type = type;
	}
	
	/** Paint contents of static instance in table */
	static void fillTable() {
		// With no array, existing table rows are left as they are.
		if (ta_types == null)
			return;
		
		// Cleared first so repeated calls replace the rows instead of appending duplicates.
		Layout.ta_types_table.removeAll();
		for (int i = 0; i < ta_types.length; i++) {
			TableItem tableItem = new TableItem(Layout.ta_types_table,SWT.NONE);
			String[] strs={ta_types[i].type};
			tableItem.setText(strs);
		}
	}
	
	/** Clears the types array and frees up memory */
	static void removeAll() {
		if (ta_types == null)
			return;
		
		for (int i = 0; i < ta_types.length; i++) {
			ta_types[i] = null;
		}
		ta_types = null;
	}

}
