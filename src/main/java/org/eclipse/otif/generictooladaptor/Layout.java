/*
 * Builds the single main window and wires its menus to Main.backplane. Three tables sit side by
 * side in a three-column grid, the status label spans the row below, and the OLE frame is kept out
 * of the layout. The widgets that other code reads or fills are held in static fields, so each
 * constructor call replaces the previous window's references. The File menu actions read the
 * current table selection and pass its text, or a key taken from the row's hashCode, to the
 * backplane. buildParadigmMenu reflects Paradigm.remote_paradigms only as it stood at the last
 * call.
 */
package org.eclipse.otif.generictooladaptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** The main window: the ToolAdaptor types, the subscribed paradigms and the available documents,
 * a status line, the menus, and the frame of the GenericToolAdaptorActiveX control.
 */
public class Layout
{

  /**
   * Rows are ToolAdaptor type names, and Login sends the text of the selected row.
   */
  public static Table ta_types_table;

  /**
   * A row's hashCode is stored as Paradigm.key, and unchecking a paradigm in the menu finds the
   * row to remove by that value.
   */
  public static Table paradigms_table;

  /**
   * Fetch looks the selected row up in Document by the row's hashCode.
   */
  public static Table datanetworks_table;

  public static String xslt_script_path = "";

  public Label status_text;

  /**
   * Main hands this frame to the Backplane constructor.
   */
  public OleFrame frame;

  /**
   * It is static so getShell works without an instance, and each constructor call replaces it.
   */
  private static Shell shell;

  /**
   * Its checked state is read through getNotificationCheck and starts unchecked; the item has no
   * listener of its own.
   */
  private static MenuItem notification_item;

  /**
   * It is kept so buildParadigmMenu can empty and refill it.
   */
  private Menu paradigm_menu;

  /**
   * These are held until connect passes them to the backplane's initialize.
   */
  private String[] args;

  public Layout( Display display, String[] args )
  {
    this.args = args;
    shell = new Shell( display );
    shell.setText( "Generic Tool Adaptor" );
    // The columns are not of equal width, and the three tables created next fill one row, one
    // table per column.
    shell.setLayout( new GridLayout( 3, false ) );

    ta_types_table = createTable( new String[]{ "ToolAdaptor type" } );
    paradigms_table = createTable( new String[]{ "Name", "Version" } );
    datanetworks_table = createTable( new String[]{ "Name", "Version", "keepAlive", "Remarks" } );

    // Laid out once, with the height of this first text.
    status_text = new Label( shell, SWT.NONE );
    status_text.setText( "not connected to the Backplane." );
    status_text.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 3, 1 ) );

    // The control shows nothing of its own.
    frame = new OleFrame( shell, SWT.NONE );
    GridData griddata = new GridData();
    // With exclude set, the grid gives the frame no cell and no size; without it the frame would
    // wrap onto a row of its own under the status line.
    griddata.exclude = true;
    frame.setLayoutData( griddata );

    Menu bar = new Menu( shell, SWT.BAR );
    shell.setMenuBar( bar );
    Menu file_menu = createMenu( bar, "&File" );
    paradigm_menu = createMenu( bar, "&Paradigms" );
    Menu options_menu = createMenu( bar, "&Options" );
    Menu help_menu = createMenu( bar, "&Help" );

    // Connect runs the same path that Main takes at start.
    createItem( file_menu, "&Connect" ).addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e ) {
        connect();
      }
    } );
    createItem( file_menu, "&Login" ).addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e ) {
        TableItem [] selection = ta_types_table.getSelection();
        // An SWT.SINGLE table has at most one selected row, so index 0 is the whole selection;
        // with no row selected, Login does nothing.
        if ( selection.length > 0 )
          Main.backplane.loginToolAdaptor( selection[0].getText() );
      }
    } );
    createItem( file_menu, "&Publish..." ).addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e ) {
        String path = new FileDialog( shell, SWT.OPEN ).open();
        // open returns null when the dialog is cancelled, and then nothing is published.
        if ( path != null )
          Main.backplane.publishDocument( path );
      }
    } );
    createItem( file_menu, "F&etch..." ).addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e ) {
        TableItem [] selection = datanetworks_table.getSelection();
        if ( selection.length == 0 )
          return;
        // The key is the selected TableItem's hashCode, the same value the document is looked up
        // by elsewhere.
        Document doc = Document.find_key( selection[0].hashCode() );
        FileDialog dialog = new FileDialog( shell, SWT.SAVE );
        // The document's own name is offered as the default file name.
        dialog.setFileName( doc.name );
        // open returns null on cancel; otherwise the chosen folder and the chosen name are passed
        // separately, as fetchDocument takes them.
        if ( dialog.open() != null )
          Main.backplane.fetchDocument( doc.subscriptionId, doc.docId, dialog.getFilterPath(), dialog.getFileName() );
      }
    } );
    createItem( file_menu, "E&xit" ).addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e ) {
        // Closing the shell ends the loop in Main, which checks isDisposed.
        shell.close();
      }
    } );

    notification_item = new MenuItem( options_menu, SWT.CHECK );
    notification_item.setText( "&Notify when a document is available" );

    createItem( help_menu, "&About" ).addSelectionListener( new SelectionAdapter() {
      public void widgetSelected( SelectionEvent e ) {
        Main.backplane.aboutBox();
      }
    } );
    // Sized by its contents: with no window manager, a set size loses a guessed trim and hides the status line.
    shell.pack();
  }

  public static Shell getShell()
  {
    return shell;
  }

  public static boolean getNotificationCheck()
  {
    return notification_item.getSelection();
  }

  /** Connects to the Backplane and loads its ToolAdaptor types */
  void connect()
  {
    // The progress window stays up only while initialize runs.
    InProgress.open( "Connecting to the Backplane...", 300, 100 );
    Main.backplane.initialize( args );
    InProgress.close();
  }

  /** Rebuilds the Paradigms menu: one item per remote paradigm, checked while it is subscribed */
  public void buildParadigmMenu()
  {
    MenuItem [] items = paradigm_menu.getItems();
    // The old items are disposed first; without this step, every rebuild would add a second copy
    // of each paradigm.
    for ( int i = 0; i < items.length; i++ )
      items[i].dispose();
    // When no paradigms are loaded, the menu is left empty.
    if ( Paradigm.remote_paradigms == null )
      return;

    for ( int i = 0; i < Paradigm.remote_paradigms.length; i++ )
    {
      final Paradigm par = Paradigm.remote_paradigms[i];
      final MenuItem item = new MenuItem( paradigm_menu, SWT.CHECK );
      item.setText( par.name + " " + par.version );
      // A nonzero key means the paradigm has a row in paradigms_table, so its item starts checked;
      // 0 means it has no row.
      item.setSelection( par.key != 0 );
      item.addSelectionListener( new SelectionAdapter() {
        public void widgetSelected( SelectionEvent e ) {
          // SWT has already flipped a CHECK item's state when this fires, so getSelection is the
          // new state: checked subscribes, unchecked unsubscribes.
          if ( item.getSelection() )
          {
            Main.backplane.subscribeParadigm( par );
            return;
          }
          Main.backplane.unsubscribeParadigm( par.name, par.version );
          // Rows are matched against the hashCode recorded in par.key when the row was added.
          TableItem [] rows = paradigms_table.getItems();
          for ( int j = 0; j < rows.length; j++ )
          {
            if ( rows[j].hashCode() == par.key )
              paradigms_table.remove( j );
          }
        }
      } );
    }
  }

  private Table createTable( String[] columns )
  {
    Table table = new Table( shell, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION );
    table.setHeaderVisible( true );
    // Every table grabs spare space both ways, so the three of them share the window's width.
    GridData griddata = new GridData( SWT.FILL, SWT.FILL, true, true );
    griddata.heightHint = 250;
    table.setLayoutData( griddata );
    for ( int i = 0; i < columns.length; i++ )
    {
      TableColumn column = new TableColumn( table, SWT.NONE );
      column.setText( columns[i] );
      // A lone column gets 140 pixels and each column of a wider table gets 100, so the
      // four-column documents table starts 400 wide.
      column.setWidth( columns.length == 1 ? 140 : 100 );
    }
    return table;
  }

  private static Menu createMenu( Menu bar, String text )
  {
    MenuItem item = new MenuItem( bar, SWT.CASCADE );
    item.setText( text );
    Menu menu = new Menu( item );
    // The drop-down menu is attached to the cascade item, which makes it open from the bar.
    item.setMenu( menu );
    return menu;
  }

  private static MenuItem createItem( Menu menu, String text )
  {
    MenuItem item = new MenuItem( menu, SWT.PUSH );
    item.setText( text );
    return item;
  }

}
