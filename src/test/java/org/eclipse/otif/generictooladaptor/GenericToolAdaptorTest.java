/*
 * Drives the whole program through Main.main and checks what the window shows after menu actions
 * and backplane calls. Each test queues its steps with asyncExec before the event loop starts, so
 * they run on the UI thread after connect has returned, and the main shell is closed in every case
 * so Main.main returns. Menu actions are simulated by sending Selection events, and a dialog that
 * would block is closed by a runnable queued for its own event loop. Tables and labels are read
 * back as plain text for comparison. The system property "backplane" and the static
 * Layout.xslt_script_path outlive a test, so both are reset after each one.
 */
package org.eclipse.otif.generictooladaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a user does in the window, run in the program as Main starts it, with the control's stand-in and stubs/backplane.txt. */
class GenericToolAdaptorTest
{
  /**
   * Each test gets a fresh folder, which holds both the written files and the fetch targets.
   */
  @TempDir
  File folder;

  /**
   * Without this reset, a later test would read an earlier test's Backplane file or XSLT path.
   */
  @AfterEach
  void restore()
  {
    System.clearProperty( "backplane" );
    Layout.xslt_script_path = "";
  }

  @Test
  void connectListsTheTypes()
  {
    start( new Runnable() {
      public void run() {
        // The types are expected in file order, each listed once, from the Backplane file that is
        // read when no property is set.
        assertEquals( "Designer\nAnalyzer", rows( Layout.ta_types_table ) );
        assertEquals( "connected to the Backplane.", status() );
      }
    } );
  }

  @Test
  void connectSaysWhenTheBackplaneIsMissing()
  {
    // A name in the empty temporary folder points at a file that does not exist, so connecting
    // fails.
    System.setProperty( "backplane", new File( folder, "missing.txt" ).getPath() );
    start( new Runnable() {
      public void run() {
        // A table with no rows reads back as "".
        assertEquals( "", rows( Layout.ta_types_table ) );
        assertEquals( "Could not find the Backplane. Please check that the Backplane is running!", status() );
      }
    } );
  }

  @Test
  void loginSubscribesAndTheParadigmsMenuSubscribesAndUnsubscribes()
  {
    start( new Runnable() {
      public void run() {
        // No row is selected yet, so Login does nothing and the status stays as it was.
        select( "&File", "&Login" );
        assertEquals( "connected to the Backplane.", status() );

        // Row 0 is Designer, the first type the connect test expects.
        Layout.ta_types_table.setSelection( 0 );
        select( "&File", "&Login" );
        assertEquals( "connected to the Backplane. Type: Designer", status() );
        // Designer has two paradigms, and only Requirements 2.0 is expected to start subscribed,
        // so only it has a row and a checked item.
        assertEquals( 2, Paradigm.remote_paradigms.length );
        assertEquals( "Requirements 2.0", rows( Layout.paradigms_table ) );
        MenuItem [] items = menu( "&Paradigms" ).getItems();
        assertEquals( 2, items.length );
        assertEquals( "StateChart 1.0", items[0].getText() );
        assertFalse( items[0].getSelection() );
        assertEquals( "Requirements 2.0", items[1].getText() );
        assertTrue( items[1].getSelection() );

        // Checking StateChart subscribes it and adds its row after the existing one; unchecking it
        // removes only that row.
        toggle( items[0] );
        assertEquals( "Requirements 2.0\nStateChart 1.0", rows( Layout.paradigms_table ) );
        toggle( items[0] );
        assertEquals( "Requirements 2.0", rows( Layout.paradigms_table ) );
      }
    } );
  }

  @Test
  void publishedDocumentsArriveAndAreRefreshed() throws IOException
  {
    final File file = write( "chart.txt", "state chart" );
    start( new Runnable() {
      public void run() {
        // The dialog is queued before publishing because the error dialog opens inside the call
        // and would block; the queued runnable runs in the dialog's own event loop and closes it.
        StringBuffer dialog = closeDialog();
        Main.backplane.publishDocument( file.getPath() );
        assertTrue( dialog.toString().contains( "There is no available paradigms. Please login as one of the ToolAdaptor type." ) );

        loginAndSubscribe();
        // The notification item is checked before publishing, and the test then expects a
        // "Document is available" dialog.
        toggle( menu( "&Options" ).getItem( 0 ) );
        Main.backplane.publishDocument( file.getPath() );
        // Here the dialog is queued after the call, because the control delivers its event through
        // asyncExec, so that event and the dialog it opens run first, during flush.
        dialog = closeDialog();
        flush();
        // keepAlive may read 3600 or 3599, since a second can pass between publishing and display;
        // the row shows the same time as hours, minutes and seconds.
        assertTrue( dialog.toString().matches( "(?s)Document is available.*keepAlive: (3600|3599) sec.*" ), dialog.toString() );
        assertEquals( 1, Layout.datanetworks_table.getItemCount() );
        String row = rows( Layout.datanetworks_table );
        assertTrue( row.matches( "chart.txt 1 (1h 0min 0sec|59min 59sec) StateChart 1.0" ), row );
        Document first = Document.find_key( Layout.datanetworks_table.getItem( 0 ).hashCode() );
        assertEquals( "chart.txt", first.name );

        // Publishing the same file name again updates the existing row to version 2 instead of
        // adding a row.
        Main.backplane.publishDocument( file.getPath() );
        flush();
        assertEquals( 1, Layout.datanetworks_table.getItemCount() );
        assertEquals( "2", Layout.datanetworks_table.getItem( 0 ).getText( 1 ) );
        assertEquals( 1, Document.remote_documents.length );

        // The refresh removed the first version from the store; removing it again keeps the new one.
        Document.removeDocument( first );
        assertEquals( "2", Document.find_key( Layout.datanetworks_table.getItem( 0 ).hashCode() ).version );
      }
    } );
  }

  @Test
  void documentsExpireWithTheirKeepAlive() throws IOException
  {
    // The file has one publishing line with a keepAlive of 1 second, so the document expires
    // during the wait below.
    System.setProperty( "backplane", write( "backplane.txt", "Tester Log 1.0 publish 1\n" ).getPath() );
    final File file = write( "log.txt", "log" );
    start( new Runnable() {
      public void run() {
        loginAndSubscribe();
        Main.backplane.publishDocument( file.getPath() );
        flush();
        assertEquals( 1, Layout.datanetworks_table.getItemCount() );

        final boolean [] done = new boolean[1];
        // The test pumps events until a 2500 ms timer fires, which gives the 1000 ms expiry timer
        // time to run and remove the row.
        Display.getDefault().timerExec( 2500, new Runnable() {
          public void run() {
            done[0] = true;
          }
        } );
        while ( !done[0] )
          if ( !Display.getDefault().readAndDispatch() )
            Display.getDefault().sleep();
        assertEquals( 0, Layout.datanetworks_table.getItemCount() );
        assertEquals( 0, Document.remote_documents.length );
      }
    } );
  }

  @Test
  void fetchWritesThePublishedBytesWhileSubscribed() throws IOException
  {
    // This is set before start, and the assertion after the fetch expects the field back at this
    // value even though it is emptied just before the fetch.
    Layout.xslt_script_path = "transform.xsl";
    final File file = write( "chart.txt", "state chart" );
    start( new Runnable() {
      public void run() {
        loginAndSubscribe();
        Main.backplane.publishDocument( file.getPath() );
        flush();
        Document doc = Document.find_key( Layout.datanetworks_table.getItem( 0 ).hashCode() );
        Layout.xslt_script_path = "";
        // The subscription and document ids come from the Document entry of the row.
        Main.backplane.fetchDocument( doc.subscriptionId, doc.docId, folder.getPath(), "copy.txt" );
        assertEquals( "state chart", read( new File( folder, "copy.txt" ) ) );
        assertEquals( "transform.xsl", Layout.xslt_script_path );

        // Unchecking the only subscription leaves the control with no subscription that matches
        // the document, so the fetch gives an error dialog and writes no file.
        toggle( menu( "&Paradigms" ).getItem( 0 ) );
        StringBuffer dialog = closeDialog();
        Main.backplane.fetchDocument( doc.subscriptionId, doc.docId, folder.getPath(), "again.txt" );
        assertTrue( dialog.toString().contains( "Error in fetchDocument invocation" ) );
        assertFalse( new File( folder, "again.txt" ).exists() );
      }
    } );
  }

  @Test
  void aboutShowsTheControlsAboutBox()
  {
    start( new Runnable() {
      public void run() {
        StringBuffer dialog = closeDialog();
        select( "&Help", "&About" );
        assertTrue( dialog.toString().contains( "Stand-in of the GenericToolAdaptor ActiveX control" ) );
      }
    } );
  }

  /** Starts the program as Main does; the steps run once it is connected, then its window is closed. */
  private static void start( final Runnable steps )
  {
    // It is queued before Main.main, so it runs at the loop's first dispatch, after connect has
    // returned.
    Display.getDefault().asyncExec( new Runnable() {
      public void run() {
        try {
          steps.run();
        }
        finally {
          // Closing the shell in finally ends Main's loop even when an assertion throws, and the
          // error then propagates out of Main.main and fails the test.
          Layout.getShell().close();
        }
      }
    } );
    Main.main( new String[0] );
  }

  /** Logs in as the first type and subscribes its first paradigm from the Paradigms menu. */
  private static void loginAndSubscribe()
  {
    // Row 0 is the first type in the Backplane file.
    Layout.ta_types_table.setSelection( 0 );
    select( "&File", "&Login" );
    toggle( menu( "&Paradigms" ).getItem( 0 ) );
  }

  /** Runs what waits on the Display, such as the control's events. */
  private static void flush()
  {
    // This dispatches until readAndDispatch reports nothing pending, without sleeping, so the
    // queued control events run before the assertions.
    while ( Display.getDefault().readAndDispatch() )
      ;
  }

  private static Menu menu( String text )
  {
    MenuItem [] items = Layout.getShell().getMenuBar().getItems();
    for ( int i = 0; i < items.length; i++ )
      if ( items[i].getText().equals( text ) )
        return items[i].getMenu();
    // Returns null when no menu bar item has this text.
    return null;
  }

  private static void select( String menu, String text )
  {
    MenuItem [] items = menu( menu ).getItems();
    // Selection is sent to every item with this text; if no item has it, nothing happens.
    for ( int i = 0; i < items.length; i++ )
      if ( items[i].getText().equals( text ) )
        items[i].notifyListeners( SWT.Selection, new Event() );
  }

  private static void toggle( MenuItem item )
  {
    // notifyListeners does not change a CHECK item's state, so the state is flipped first, as a
    // click would do.
    item.setSelection( !item.getSelection() );
    item.notifyListeners( SWT.Selection, new Event() );
  }

  /** @return the rows, a line each, their cells separated by a space */
  private static String rows( Table table )
  {
    StringBuffer rows = new StringBuffer();
    for ( int i = 0; i < table.getItemCount(); i++ )
    {
      // Math.max keeps column 0 for a table with no columns; two rows of two cells read back as "a
      // b\nc d".
      for ( int j = 0; j < Math.max( 1, table.getColumnCount() ); j++ )
        rows.append( j == 0 ? ( i == 0 ? "" : "\n" ) : " " ).append( table.getItem( i ).getText( j ) );
    }
    return rows.toString();
  }

  private static String status()
  {
    // trim drops the newline that labels appends after the last text.
    return labels( Layout.getShell() ).trim();
  }

  /** @return the texts of the labels in the composite, a line each */
  private static String labels( Composite composite )
  {
    StringBuffer texts = new StringBuffer();
    Control [] children = composite.getChildren();
    for ( int i = 0; i < children.length; i++ )
    {
      // A Table is a Composite too but is skipped, while other composites, such as the OLE frame,
      // are searched.
      if ( children[i] instanceof Label )
        texts.append( ( (Label) children[i] ).getText() ).append( "\n" );
      else if ( children[i] instanceof Composite && !( children[i] instanceof Table ) )
        texts.append( labels( (Composite) children[i] ) );
    }
    return texts.toString();
  }

  /** Closes the dialog that opens next; the buffer then holds its title and the texts of its labels. */
  private static StringBuffer closeDialog()
  {
    // The buffer fills only when the queued runnable runs, so read it after the dialog has closed;
    // the runnable closes every shell except the main one.
    final StringBuffer texts = new StringBuffer();
    Display.getDefault().asyncExec( new Runnable() {
      public void run() {
        Shell [] shells = Display.getDefault().getShells();
        for ( int i = 0; i < shells.length; i++ )
          if ( shells[i] != Layout.getShell() )
          {
            texts.append( shells[i].getText() ).append( "\n" ).append( labels( shells[i] ) );
            shells[i].close();
          }
      }
    } );
    return texts;
  }

  private File write( String name, String text ) throws IOException
  {
    File file = new File( folder, name );
    // FileWriter uses the platform's default charset, the same one read decodes with.
    FileWriter writer = new FileWriter( file );
    writer.write( text );
    writer.close();
    return file;
  }

  private static String read( File file )
  {
    try {
      return new String( Files.readAllBytes( file.toPath() ) );
    }
    catch ( IOException e ) {
      // It returns null so that a missing file fails the assertEquals instead of throwing.
      return null;
    }
  }
}
