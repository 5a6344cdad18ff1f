package org.eclipse.otif.generictooladaptor;

/** Class for the paradigms of the ToolAdaptor type logged in. The key is a hash code from the table item
 */
public class Paradigm {
	
	public String name;
	public String version;
	public boolean subscribable;
	/** hashCode of the TableItem showing this paradigm as subscribed; 0 while it has none */
	public int key;
	public static Paradigm[] remote_paradigms;

	/** Constructor **/
	Paradigm(String name) {
		this.name = name;
	}
	
	void putTableKey(int key) {
		this.key = key;
	}
	
	/** Returns the remote paradigm of this name and version, or null when there is none */
	static Paradigm find_paradigm(String name, String version) {
		if (remote_paradigms == null)
			return null;
		
		for (int i = 0; i < remote_paradigms.length; i++) {
			if (remote_paradigms[i].name.equals(name) && remote_paradigms[i].version.equals(version))
				return remote_paradigms[i];
		}
		return null;
	}
	
	/** Clears the paradigms array and frees up memory */
	static void removeAll() {
		if (remote_paradigms == null)
			return;
		
		for (int i = 0; i < remote_paradigms.length; i++) {
			remote_paradigms[i] = null;
		}
		remote_paradigms = null;
	}

}
