/* Stand-in for the GenericToolAdaptor ActiveX control (ProgID
 * GENERICTOOLADAPTORACTIVEX.GenericToolAdaptorActiveXCtrl.1) and for the Backplane server behind it,
 * which exist only on Windows. It holds the Backplane in this process: its ToolAdaptor types and
 * paradigms come from the file that the system property "backplane" names (stubs/backplane.txt by
 * default), one line "TYPE PARADIGM VERSION ROLE KEEPALIVE" per paradigm of a type, ROLE publish or
 * subscribe, KEEPALIVE in seconds, "#" lines are comments. Its public methods are those that
 * Backplane.java calls by name; events 1 and 2 come later through the Display, as the Backplane's
 * would.
 */
package generictooladaptoractivex;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.ole.win32.OleEvent;
import org.eclipse.swt.ole.win32.OleListener;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;

public class GenericToolAdaptorActiveXCtrl
{
  public static final String PROGID = "GENERICTOOLADAPTORACTIVEX.GenericToolAdaptorActiveXCtrl.1";

  /** A published document of a paradigm. */
  private class Doc
  {
    String[] line;
    String name;
    int version;
    int docId;
    byte[] data;
    /** Removes the document when its keepAlive runs out. */
    Runnable expiry = new Runnable() {
      public void run() {
        documents.removeElement( Doc.this );
        fire( 2, Doc.this, -1 );
      }
    };
  }

  private OleListener events;

  /** The lines of the Backplane file as {TYPE, PARADIGM, VERSION, ROLE, KEEPALIVE}; null before initialize. */
  private String[][] lines;

  private String type;

  /** The subscriptions as {subscriptionId, PARADIGM, VERSION}. */
  private Vector<String[]> subscriptions = new Vector<String[]>();

  private Vector<Doc> documents = new Vector<Doc>();

  private int next_id = 1;

  private String xslt_script_path;

  public GenericToolAdaptorActiveXCtrl( OleListener events )
  {
    this.events = events;
  }

  public int initialize( String param )
  {
    type = null;
    subscriptions.removeAllElements();
    Vector<String[]> read = new Vector<String[]>();
    try
    {
      BufferedReader reader = new BufferedReader( new FileReader( System.getProperty( "backplane", "stubs/backplane.txt" ) ) );
      String line;
      while ( ( line = reader.readLine() ) != null )
        if ( line.trim().length() > 0 && !line.trim().startsWith( "#" ) )
          read.addElement( line.trim().split( "\\s+" ) );
      reader.close();
    }
    catch ( IOException e )
    {
      lines = null;
      return 5;
    }
    lines = read.toArray( new String[0][] );
    return 0;
  }

  public String remoteTypes()
  {
    if ( lines == null )
      return "-1";
    StringBuffer types = new StringBuffer();
    for ( int i = 0; i < lines.length; i++ )
      if ( ( "\n" + types ).indexOf( "\n" + lines[i][0] + "\n" ) < 0 )
        types.append( lines[i][0] ).append( "\n" );
    return types.toString();
  }

  public void setXSLTScriptPath( String path )
  {
    xslt_script_path = path;
  }

  public String getXSLTScriptPath()
  {
    return xslt_script_path;
  }

  public int loginToolAdaptor( String type )
  {
    if ( lines == null || ( "\n" + remoteTypes() ).indexOf( "\n" + type + "\n" ) < 0 )
      return 1;
    this.type = type;
    subscriptions.removeAllElements();
    return 0;
  }

  public String remoteParadigms()
  {
    return paradigms( null );
  }

  public String getSubscribable()
  {
    return lines == null ? "null" : paradigms( "subscribe" );
  }

  /** @return "PARADIGM\nVERSION\n\n" for each line of the logged-in type with this role (any role for null) */
  private String paradigms( String role )
  {
    if ( lines == null )
      return null;
    StringBuffer paradigms = new StringBuffer();
    Vector<String[]> of_type = linesOfType( role );
    for ( int i = 0; i < of_type.size(); i++ )
      paradigms.append( of_type.elementAt( i )[1] ).append( "\n" ).append( of_type.elementAt( i )[2] ).append( "\n\n" );
    return paradigms.toString();
  }

  /** @return the lines of the logged-in type with this role (any role for null) */
  private Vector<String[]> linesOfType( String role )
  {
    Vector<String[]> of_type = new Vector<String[]>();
    for ( int i = 0; lines != null && i < lines.length; i++ )
      if ( lines[i][0].equals( type ) && ( role == null || lines[i][3].equals( role ) ) )
        of_type.addElement( lines[i] );
    return of_type;
  }

  public int subscribeParadigm( String name, String version )
  {
    if ( lines == null || paradigms( null ).indexOf( name + "\n" + version + "\n\n" ) < 0 )
      return 1;
    subscriptions.addElement( new String[] { String.valueOf( next_id++ ), name, version } );
    return 0;
  }

  public int unsubscribeParadigm( String name, String version )
  {
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      if ( same( subscriptions.elementAt( i ), new String[] { null, name, version } ) )
      {
        subscriptions.removeElementAt( i );
        return 0;
      }
    }
    return 1;
  }

  public int publishDocument( String path )
  {
    Vector<String[]> publish = linesOfType( "publish" );
    if ( publish.isEmpty() )
      return -2;

    File file = new File( path );
    byte[] data = new byte[(int) file.length()];
    try
    {
      DataInputStream in = new DataInputStream( new FileInputStream( file ) );
      in.readFully( data );
      in.close();
    }
    catch ( IOException e )
    {
      return -1;
    }

    for ( int i = 0; i < publish.size(); i++ )
    {
      String[] line = publish.elementAt( i );
      Doc doc = null;
      for ( int j = 0; j < documents.size(); j++ )
        if ( same( documents.elementAt( j ).line, line ) && documents.elementAt( j ).name.equals( file.getName() ) )
          doc = documents.elementAt( j );
      int event = 2;
      if ( doc == null )
      {
        doc = new Doc();
        doc.line = line;
        doc.name = file.getName();
        doc.docId = next_id++;
        documents.addElement( doc );
        event = 1;
      }
      doc.version++;
      doc.data = data;
      int keepAlive = Integer.parseInt( line[4] );
      fire( event, doc, keepAlive );
      Display.getCurrent().timerExec( keepAlive * 1000, doc.expiry );
    }
    return 0;
  }

  public int fetchDocument( long subscriptionId, long docId, String folder, String file )
  {
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      String[] subscription = subscriptions.elementAt( i );
      for ( int j = 0; j < documents.size(); j++ )
      {
        Doc doc = documents.elementAt( j );
        if ( subscription[0].equals( String.valueOf( subscriptionId ) ) && doc.docId == docId && same( subscription, doc.line ) )
        {
          try
          {
            FileOutputStream out = new FileOutputStream( new File( folder, file ) );
            out.write( doc.data );
            out.close();
            return 0;
          }
          catch ( IOException e )
          {
            return -1;
          }
        }
      }
    }
    return -1;
  }

  public void AboutBox()
  {
    MessageDialog.openInformation( Display.getCurrent().getActiveShell(), "About GenericToolAdaptor",
        "Stand-in of the GenericToolAdaptor ActiveX control and of the Backplane behind it." );
  }

  /** @return whether a line or subscription is of the same paradigm as another (same name and version) */
  private static boolean same( String[] a, String[] b )
  {
    return a[1].equals( b[1] ) && a[2].equals( b[2] );
  }

  /** Sends the event to each subscription of the document's paradigm, once the caller is done. */
  private void fire( int id, Doc doc, int keepAlive )
  {
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      String[] subscription = subscriptions.elementAt( i );
      if ( same( subscription, doc.line ) )
      {
        final OleEvent event = new OleEvent();
        event.type = id;
        event.arguments = new Variant[] { new Variant( doc.name ), new Variant( String.valueOf( doc.version ) ),
            new Variant( doc.line[1] + " " + doc.line[2] ), new Variant( keepAlive ), new Variant( doc.docId ),
            new Variant( Integer.parseInt( subscription[0] ) ) };
        Display.getCurrent().asyncExec( new Runnable() {
          public void run() {
            events.handleEvent( event );
          }
        } );
      }
    }
  }
}
