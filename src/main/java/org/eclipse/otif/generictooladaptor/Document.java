package org.eclipse.otif.generictooladaptor;

/** Class for the available data using the agreed known heterogeneous data model. The key is a hash code from the table item
 */

public class Document
{

  /**
   * hashCode of the TableItem showing this document; find_key searches by it.
   */
  public int key;

  public String name;

  public String version;

  public String remarks;
  
  public long keepAlive;

  public long docId;

  public long subscriptionId;

  /**
   * The store holds copies, so changing a Document after putDocument does not reach the stored
   * entry.
   */
  Document(Document doc)
  {
  this.name = doc.name;
  this.version = doc.version;
  this.remarks = doc.remarks;
  this.keepAlive = doc.keepAlive;
  this.docId = doc.docId;
  this.subscriptionId = doc.subscriptionId;
  this.key = doc.key;
  }

  /** keepAlive is given in seconds from now and stored as an absolute time in seconds */
  
  Document(String name, String version, String remarks, long keepAlive, long docId,
                           long subscriptionId, int key)
  {
  this.name = name;
  this.version = version;
  this.remarks = remarks;
  // Stored as an absolute time: keepAlive 3600 at 1000000 s gives 1003600.
  this.keepAlive = System.currentTimeMillis()/1000+keepAlive;
  this.docId = docId;
  this.subscriptionId = subscriptionId;
  this.key = key;
  }




 /**
  * Number of stored documents; kept equal to remote_documents.length.
  */
 private static int offset = 0;


 public static Document  remote_documents[];

 public static Document find_key( int key )
 {

      // remote_documents must be non-null. Returns null when no key matches.
      for (int i = 0; i < remote_documents.length; i++)
      {
        if ( key == remote_documents[i].key )
              return remote_documents[i];
      }
      return null;

 }

 /**
  * Grows the array by one and copies every element on each call.
  */
 public static void putDocument( Document doc )
 {

        if ( remote_documents != null )
        {
            Document temp[] = remote_documents;
            remote_documents = new Document[offset + 1];

            for (int i = 0; i < temp.length; i++)
                  remote_documents[i] = new Document(temp[i]);

        }
        else
             remote_documents = new Document[offset + 1];


        remote_documents[offset++] = new Document(doc);
   
 }


 /**
  * A doc.key that is not stored leaves the store as it is; a stored one must occur once, because
  * the new array has offset-1 slots.
  */
 public static void removeDocument( Document doc )
 {

        if( find_key( doc.key ) == null )
              return;
        Document temp[] = remote_documents;
        remote_documents = new Document[offset - 1];

        int i=0, j=0;
	while( i < temp.length )
	{
             if( doc.key == temp[i].key ) 
	     {
		 // Undoes the j++ below, so the next kept document fills this slot.
		 j--; offset--;
	     }
	     else
	     	 remote_documents[j] = new Document(temp[i]);
	    i++; j++;
        }

 }


 public static void removeAll( )
 {
	if( remote_documents == null )
		return;
    
	for (int i = 0; i < remote_documents.length; i++)
         remote_documents[i] = null;
        
	remote_documents = null;
	// Resets the count so the next putDocument starts at index 0.
	offset = 0;
  }

}
