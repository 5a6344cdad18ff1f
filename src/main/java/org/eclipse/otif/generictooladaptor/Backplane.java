/*
 * Hosts an ActiveX control inside an OleFrame and turns its automation methods and events into
 * updates of the shared static tables in Layout and the static stores of Document, Paradigm and
 * Type. The constructor creates the control and registers two event listeners: event 1 adds a
 * document row, and event 2 removes or replaces rows by docId. Each other method first returns
 * early with a status message if the control is missing, then looks up a dispatch id by name,
 * invokes it, and reports failures through layout.status_text or a MessageDialog. The expected
 * order is initialize, which loads types, then loginToolAdaptor, which loads paradigms and
 * subscribes through getRemoteParadigms.
 */
package org.eclipse.otif.generictooladaptor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.TableItem;

/* Class that uses the GenericToolAdaptorActiveX control.
 */


public class Backplane
{
  /**
   * Stays null when the control cannot be created in the constructor; every method except the
   * constructor checks it before any call.
   */
  private OleAutomation activex;
  private Layout layout;
  
  public Backplane ( OleFrame frame, Layout layout )
  {
    this.layout = layout;
    
    try {
    	// Creating the site throws if the ProgID is not registered, which lands in the catch at
    	// the end of the constructor and leaves activex null.
    	OleControlSite controlSite = new OleControlSite(frame, SWT.NONE, "GENERICTOOLADAPTORACTIVEX.GenericToolAdaptorActiveXCtrl.1");
    	// The control is UI-activated before the automation wrapper is built on the same site.
    	controlSite.doVerb(OLE.OLEIVERB_UIACTIVATE);
        activex = new OleAutomation(controlSite);
        
        // Event arguments are read by position: name, version, remarks, keepAlive in seconds from
        // now, docId and subscriptionId.
        OleListener publishListener = new OleListener() {
      		public void handleEvent(OleEvent event) {
  				Variant[] param = event.arguments;
  				
  				TableItem tableItem = new TableItem(Layout.datanetworks_table, SWT.NONE);
  				// Document stores keepAlive as an absolute time (now in seconds plus the given
  				// value), so the next line converts it back to remaining seconds.
  				Document doc = new Document(param[0].getString(), param[1].getString(), param[2].getString(), param[3].getInt(), param[4].getInt(), param[5].getInt(), 0);
  				// Worked example: diff 3725 gives sec 5, d_min 62, min 2, hour 1, so the cell
  				// reads "1h 2min 5sec"; diff 125 gives "2min 5sec"; diff 40 gives "40sec".
  				long diff = doc.keepAlive-(System.currentTimeMillis()/1000);
  				long sec = diff % 60;
  				long d_min = diff / 60;
  				long min = d_min % 60;
  				long hour = d_min / 60;
  				String [] strs;
  				if( hour > 0 )
  					strs = new String[]{doc.name, doc.version, hour + "h " + min + "min " + sec + "sec", doc.remarks};
  				else if( min > 0)
  					strs = new String[]{doc.name, doc.version, min + "min " + sec + "sec", doc.remarks};
  				else
  					strs = new String[]{doc.name, doc.version, sec + "sec", doc.remarks};
  				
  				tableItem.setText(strs);
  				// The row's identity hash code is the only link between a table row and its
  				// Document; the refresh listener finds documents again through Document.find_key
  				// with this value.
  				doc.key = tableItem.hashCode();
  				// putDocument stores a copy, so the key must be set before this call to be kept.
  				Document.putDocument(doc);
  				// The dialog is shown only when the notification check in Layout is on.
  				if (Layout.getNotificationCheck())
  					MessageDialog.openInformation(
  							Layout.getShell(), 
  							"Document is available", 
  							"Name: " + doc.name + "\nVersion: " + doc.version + "\nRemarks: " + doc.remarks + "\nkeepAlive: " + diff + " sec\n" );
      		}
      	};
  	  	// Dispatch id 1 selects the publish event of the control.
  	  	controlSite.addEventListener(activex, 1, publishListener);
  	  	
  	  	// Uses the same argument order as the publish event; a keepAlive argument of -1 removes
  	  	// every row whose document has docId param[4], and any other value replaces such rows with
  	  	// fresh data.
  	  	OleListener refreshListener = new OleListener() {
  	  		public void handleEvent(OleEvent event) {
  	  			Variant[] param = event.arguments;
  	  			
  	  			if( param[3].getInt() == -1 )
  	  			{
  	  				// The items array is a snapshot, so removing rows does not shift the loop;
  	  				// indexOf finds each row's current position before removal.
  	  				TableItem [] items = Layout.datanetworks_table.getItems();
  	  				for( int i = 0; i < items.length; i++ )
  	  				{
  	  					// Each row is mapped back to its Document through the hash code key set
  	  					// when the row was created.
  	  					Document doc = Document.find_key( items[i].hashCode() );
  	  					if( param[4].getInt() == doc.docId)
  	  					{
  	  						Layout.datanetworks_table.remove( Layout.datanetworks_table.indexOf( items[i] ) );
  	  						Document.removeDocument(doc);
  	  					}
  	  				}
  	  			}
  	  			else
  	  			{
  				// Replacement removes the old row and document, then appends a new row at the end
  				// of the table, not at the old position.
  				TableItem [] items = Layout.datanetworks_table.getItems();
			
				for( int i = 0; i < items.length; i++ )
				{
					Document doc = Document.find_key( items[i].hashCode() );
					if( param[4].getInt() == doc.docId)
					{
						Layout.datanetworks_table.remove( Layout.datanetworks_table.indexOf( items[i] ) );
						Document.removeDocument(doc);
						TableItem tableItem = new TableItem(Layout.datanetworks_table, SWT.NONE);
						Document up_doc = new Document(param[0].getString(), param[1].getString(), param[2].getString(), param[3].getInt(), param[4].getInt(), param[5].getInt(), 0);
						// Same countdown formatting as in the publish listener.
						long diff = up_doc.keepAlive-(System.currentTimeMillis()/1000);
						long sec = diff % 60;
						long d_min = diff / 60;
						long min = d_min % 60;
						long hour = d_min / 60;
						String [] strs;
						if( hour > 0 )
							strs = new String[]{up_doc.name, up_doc.version, hour + "h " + min + "min " + sec + "sec", up_doc.remarks};
						else if( min > 0)
							strs = new String[]{up_doc.name, up_doc.version, min + "min " + sec + "sec", up_doc.remarks};
						else
							strs = new String[]{up_doc.name, up_doc.version, sec + "sec", up_doc.remarks};
  				
						tableItem.setText(strs);
						// The new row has a new hash code, so the replacement document gets a new
						// key before it is stored.
						up_doc.key = tableItem.hashCode();
						Document.putDocument(up_doc);
					}
				}
			}
  	  	}
  	  	};
  	  	// Dispatch id 2 selects the refresh event.
  	  	controlSite.addEventListener(activex, 2, refreshListener);
    	  }	catch (Exception e) {
	    	  // Any failure while creating the control or attaching the listeners ends up here;
	    	  // activex may then be null, which the later methods check.
	    	  layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
	    	  e.printStackTrace();
	   }
    }
  
  /** calls the ActiveX initialize method, loads the ToolAdaptor types
   * and passes the XSLT script path to the control.
   *
   * @param args not used.
   * @return this function returns 0 by success or -1 by failure.
   */

  public int initialize ( String[] args )
  {
    // Without a control no table or store is touched and -1 is returned.
    if( activex == null ) {
    	layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return -1;
 	   }
    
    // All three tables and their stores are cleared together so that no row is left without its
    // backing entry.
    Layout.datanetworks_table.removeAll();
    Layout.paradigms_table.removeAll();
    Layout.ta_types_table.removeAll();
    Document.removeAll();
    Paradigm.removeAll();
    Type.removeAll();
     
   String param = ""; 
    
    try
      {
        // The dispatch id is looked up by name on each call rather than cached.
        int rgdispid[] = activex.getIDsOfNames(new String[]
        { "initialize" });
        int dispIdMember = rgdispid[0];

        Variant rgvarg[] = new Variant[1];
        rgvarg[0] = new Variant( param );
        Variant pVarResult = activex.invoke( dispIdMember, rgvarg );
      // Results 5, 6 and 7 are reported as the backplane not running, any other nonzero value as a
      // connection failure, and only 0 continues.
      if( pVarResult.getInt() == 5 || pVarResult.getInt() == 6 || pVarResult.getInt() == 7)
      {
       layout.status_text.setText("Could not find the Backplane. Please check that the Backplane is running!");
       return -1;
      }
       else if( pVarResult.getInt() != 0 )
        {
            layout.status_text.setText("Could not connect to the Backplane!");
            return -1;
          }
      }
    catch ( Exception e )
      {
        e.printStackTrace();
        layout.status_text.setText("Could not connect to the Backplane!");
        return -1;
      }
   
   // getRemoteTypes returns 0 also when the control sends no string, in which case the status
   // still reads connected while the types table stays empty.
   if( getRemoteTypes() == 0 )
	   layout.status_text.setText("connected to the Backplane."); 
   else
	   layout.status_text.setText("Could not get ToolAdaptor types from the Backplane.");
   
   // The XSLT path is passed whether or not the types were loaded; a failure here is only printed
   // and the method still returns 0.
   try {
        int rgdispid[] = activex.getIDsOfNames( new String[]
        { "setXSLTScriptPath" } );
        int dispIdMember = rgdispid[0];

        Variant rgvarg[] = new Variant[1];
        rgvarg[0] = new Variant( Layout.xslt_script_path );
        activex.invoke( dispIdMember, rgvarg );
   }
    catch ( Exception e )
      {
        e.printStackTrace();
      } 
    
   return 0;
  }

  /** calls the ActiveX loginToolAdaptor method and loads the paradigms.
   *
   * @param type which type we want to login as (see backplane ToolAdaptor types)
   * @return -1 if the ActiveX control is missing, otherwise 0.
   */

  public int loginToolAdaptor ( String type )
  {
    // Unlike initialize, the types table is kept, so another type can be chosen without
    // reconnecting.
    if( activex == null )
    {
    	layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return -1;
    }

    Layout.datanetworks_table.removeAll();
    Layout.paradigms_table.removeAll();
    Document.removeAll();
    Paradigm.removeAll();
    int rgdispid[] = activex.getIDsOfNames(new String[]
    { "loginToolAdaptor" });
    int dispIdMember = rgdispid[0];

    Variant rgvarg[] = new Variant[1];
    rgvarg[0] = new Variant( type );
    try
      {
        Variant pVarResult = activex.invoke( dispIdMember, rgvarg );
        // A nonzero result shows an error dialog but the paradigms are still requested afterwards.
        if(pVarResult.getInt()!=0){
        	MessageDialog.openError(Layout.getShell(), "Error in loginToolAdaptor invocation", "Error");
        	}

     }
    catch ( Exception ex )
      {
      	ex.printStackTrace();
      }

      if( getRemoteParadigms() == 0 )
        layout.status_text.setText("connected to the Backplane. Type: " + type);
      else
        layout.status_text.setText("Could not login to the Backplane with this type.");

     // Returns 0 whenever the control exists; login and paradigm failures show only in the dialog
     // and status text.
     return 0;
  }

  /** retrieves the available ToolAdaptor types (newline separated) and fills the types table
   *
   * @return 0, -1 if the ActiveX control is missing, -2 if the Backplane reported "-1" or the call failed
   */


 public int getRemoteTypes() {
  if( activex == null ) {
	 layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
  	return -1;
  	}
   
  // Reset first, so an early return or exception leaves an empty type list instead of the previous
  // one.
  Type.ta_types = new Type[0];
     try
      {
           int rgdispid[] = activex.getIDsOfNames(new String[]
               { "remoteTypes" });
           int dispIdMember = rgdispid[0];

           Variant  pVarResult = activex.invoke( dispIdMember );
           // No string counts as success with no types, and the table is not filled.
           if(pVarResult.getString()==null)
           {
           	return 0;
           }
           // The string "-1" from the control is reported as -2.
           if(pVarResult.getString().compareTo("-1")==0){
           	return -2;
           }

           char[] result = pVarResult.getString().toCharArray();
           int length = 0;

           // Each type must end with a newline; the count of newlines sizes the array. Example:
           // "A\nB\n" gives two types A and B, while "A\nB" gives only A because text after the
           // last newline is dropped.
           for ( int i = 0; i < result.length; i++ )
                if ( result[i] == '\n' )
                            length++;

           Type.ta_types = new Type[length];

           int offset = 0;
           String temp = "";
           for ( int i = 0; i < result.length; i++ )
               {
               		if ( result[i] == '\n' ) 
                    {
                		Type.ta_types[offset++] = new Type(temp);
                        temp = "";
                    }
                    else
                        temp = temp + result[i];
                }
           }
            catch ( Exception e )
      {
        e.printStackTrace();
        return -2;
      }
      // fillTable is called only when at least one type was parsed.
      if( Type.ta_types.length != 0 )
      {
        Type.fillTable();
      }

    return 0;
}

/** retrieves the remote paradigms (name and version, a blank line after each)
 * and subscribes to the subscribable ones, then rebuilds the paradigm menu
 *
 * @return 0, -1 if the ActiveX control is missing, -2 if the Backplane could not be found
 */


public int getRemoteParadigms() {
    if( activex == null ) {
    	layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return -1;
    }

   try
      {
           int rgdispid[] = activex.getIDsOfNames( new String[]
               { "remoteParadigms" } );
           int dispIdMember = rgdispid[0];

           Variant  pVarResult = activex.invoke( dispIdMember );
           // A missing string is treated as the backplane not being found.
           if(pVarResult.getString() == null){
           		layout.status_text.setText("Could not find the Backplane. Please check that the Backplane is running!");
           	return -2;
           	}

           char[] result = pVarResult.getString().toCharArray();
           int length = 0;

           // Paradigms come as a name line, a version line and a blank line; each "\n\n" pair ends
           // one paradigm, so the number of such pairs sizes the array.
           for ( int i = 0; i < result.length - 1; i++ )
                if ( result[i] == '\n' && result[i+1] == '\n' )
                            length++;

           Paradigm.remote_paradigms = new Paradigm[length];

           int offset = 0;
           String temp = "";
           // Example "P\n1.0\n\nQ\n2.0\n\n": the newline after P creates Paradigm P at offset 0,
           // the pair after 1.0 sets its version and moves offset to 1, the second newline of the
           // pair creates a Paradigm with an empty name at offset 1, which the newline after Q
           // then overwrites with Paradigm Q.
           for ( int i = 0; i < result.length - 1; i++ )
               {
               		if ( result[i] == '\n' ) {

					if(result[i+1] == '\n') {
                        // The version belongs to the entry created by the preceding name line;
                        // only here does offset advance.
                        Paradigm.remote_paradigms[offset++].version = temp;
                    }
                    else {
                        Paradigm.remote_paradigms[offset] = new Paradigm(temp);
                    }
                        temp = "";
                    }
                    else
                        temp = temp + result[i];

                }

           	// The subscribable list uses the same name, version, blank line layout as the paradigm
           	// list.
           	rgdispid = activex.getIDsOfNames( new String[]
               { "getSubscribable" } );
           	dispIdMember = rgdispid[0];

           	pVarResult = activex.invoke( dispIdMember );
		// The literal text "null" from the control is treated as the backplane not being found.
		if(pVarResult.getString().compareTo("null")==0){
           		layout.status_text.setText("Could not find the Backplane. Please check that the Backplane is running!");
           		return -2;
           	}

           	result = pVarResult.getString().toCharArray();
           	length = 0;

           	for ( int i = 0; i < result.length - 1; i++ )
                if ( result[i] == '\n' && result[i+1] == '\n' )
                            length++;

           	offset = 0;
           	temp = "";
                // Holds the last name line until its version line, ended by a blank line, arrives.
                String name = "";
           	for ( int i = 0; i < result.length - 1; i++ )
              	{
			if ( result[i] == '\n' ) {

				if(result[i+1] == '\n') {
                        		// temp holds the version here; the matching paradigm is marked
                        		// subscribable and subscribed through Main.backplane, which adds a
                        		// paradigms table row on success.
                        		Paradigm par = Paradigm.find_paradigm( name, temp );
                        		par.subscribable = true;
                        		Main.backplane.subscribeParadigm( par );
                    		}
				else
				{
					// As in the first parse, the second newline of a blank line sets name to an
					// empty string, which the next name line replaces.
					name = temp;
				}
				
                    		temp = "";
			}
                	else
                        	temp = temp + result[i];

               	}

           }
            catch ( Exception e )
              	{
        		// Parse or call errors are only printed; the menu is still rebuilt and 0 is
        		// returned.
        		e.printStackTrace();
      		}

       // The menu is rebuilt from whatever Paradigm.remote_paradigms holds after parsing.
       layout.buildParadigmMenu();
       return 0;

}


/**
 * Only makes the remote call; the paradigms table and the Paradigm store are left unchanged here.
 */
public void unsubscribeParadigm(String name, String version)
{
    if( activex == null ) {
		layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return;
    }


    int rgdispid[] = activex.getIDsOfNames(new String[]
    { "unsubscribeParadigm" });
    int dispIdMember = rgdispid[0];

    Variant rgvarg[] = new Variant[2];
    rgvarg[0] = new Variant( name );
    rgvarg[1] = new Variant( version );

    try
      {


        Variant pVarResult = activex.invoke( dispIdMember, rgvarg );

        // Any nonzero result is shown as an error dialog; no value is returned to the caller.
        if(pVarResult.getInt() != 0)
             MessageDialog.openError( Layout.getShell(), "Error in unsubscribeParadigm invocation", "Error");   

      }
    catch ( Exception ex )
      {
	
	ex.printStackTrace();
      }

   return;
}


/**
 * On a zero result a row is added to the paradigms table and linked to par; on any other result
 * only an error dialog is shown.
 */
public void subscribeParadigm(final Paradigm par)
{
    if( activex == null ) {
		layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return;
    }


    int rgdispid[] = activex.getIDsOfNames(new String[]
    { "subscribeParadigm" });
    int dispIdMember = rgdispid[0];

    Variant rgvarg[] = new Variant[2];
    rgvarg[0] = new Variant( par.name );
    rgvarg[1] = new Variant( par.version );

    try
      {


        Variant pVarResult = activex.invoke( dispIdMember, rgvarg );

        if(pVarResult.getInt() != 0)
             MessageDialog.openError( Layout.getShell(), "Error", "Error in subscribeParadigm invocation");
        else
        {
            TableItem tableItem = new TableItem(Layout.paradigms_table, SWT.NONE);
            String [] strs = {par.name, par.version };
            tableItem.setText(strs);
	    // The row's identity hash code links it to the paradigm, the same scheme Document.key uses
	    // for document rows.
	    par.putTableKey( tableItem.hashCode() );
        }	

      }
    catch ( Exception ex )
      {
 
	ex.printStackTrace();
      }


    return;
}




/**
 * Requests a document by subscription and document id into the given directory and file name, then
 * reads the XSLT script path back into Layout.
 */
public void fetchDocument ( long subscriptionId, long docId, String working_dir, String filename )
{

    if( activex == null ) {
	layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return;
    }

    int rgdispid[] = activex.getIDsOfNames(new String[]
    { "fetchDocument" });
    int dispIdMember = rgdispid[0];

    Variant rgvarg[] = new Variant[4];
    rgvarg[0] = new Variant( subscriptionId );
    rgvarg[1] = new Variant( docId );
    rgvarg[2] = new Variant( working_dir );
    rgvarg[3] = new Variant( filename );
    
    
    try
      {
      
        Variant pVarResult = activex.invoke( dispIdMember, rgvarg );
        if(pVarResult.getInt()!=0){
			MessageDialog.openError(Layout.getShell(), "Error in fetchDocument invocation", "Error");
        }
      }
    catch ( Exception ex )
      {
        ex.printStackTrace();
      }



    // Runs whether or not the fetch succeeded; a null path leaves the previous
    // Layout.xslt_script_path in place.
    try
      {
	  rgdispid = activex.getIDsOfNames(new String[]
    { "getXSLTScriptPath" });
    dispIdMember = rgdispid[0];
      
        Variant pVarResult = activex.invoke( dispIdMember );
        if(pVarResult.getString()!=null){
            Layout.xslt_script_path = pVarResult.getString();
            return;
        }
      }
    catch ( Exception ex )
      {
        ex.printStackTrace();
      }
      
      return;
}

public void publishDocument( String filename )
{

    if( activex == null ) {
	layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return;
    }

    int rgdispid[] = activex.getIDsOfNames(new String[]
    { "publishDocument" });
    int dispIdMember = rgdispid[0];

    Variant rgvarg[] = new Variant[1];
    rgvarg[0] = new Variant( filename );

    try
      {

        // Result codes -1 to -5 each map to their own dialog; 0 and any other value show nothing.
        Variant pVarResult = activex.invoke( dispIdMember, rgvarg );
	if(pVarResult.getInt()==-1)
	    MessageDialog.openError( Layout.getShell(), "Error", "Error in publishDocument invocation");	
	if(pVarResult.getInt()==-2)
	    MessageDialog.openError( Layout.getShell(), "Error", "There is no available paradigms. Please login as one of the ToolAdaptor type.");	
        if(pVarResult.getInt()==-3)
	    MessageDialog.openError( Layout.getShell(), "Error", "More types of publishable multiple and single documents is not supported yet.");
	if(pVarResult.getInt()==-4){
        	MessageDialog.openError( Layout.getShell(), "Error", "Only one document can be published with this type of ToolAdaptor.");
		 }
	if(pVarResult.getInt()==-5)
	    MessageDialog.openError( Layout.getShell(), "Error", "Only multiple documents can be published with this type of ToolAdaptor.");
	  
      }
    catch ( Exception ex )
      {

        ex.printStackTrace();
      }


      return;
}

/** shows the about box of the ActiveX control
 */


public void aboutBox()
{

    if( activex == null ) {
	layout.status_text.setText("Probably the GenericTooladaptor ActiveX component is not registered. The framework won't function properly!");
    	return;
    }

    // The about box is invoked without arguments and its result is ignored.
    int rgdispid[] = activex.getIDsOfNames(new String[]
    { "AboutBox" });
    int dispIdMember = rgdispid[0];
    activex.invoke( dispIdMember );
}



  
}
