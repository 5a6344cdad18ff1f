/* Stand-in for SWT's org.eclipse.swt.ole.win32.OleControlSite, which SWT ships only for Windows.
 * The one control registered here is the stand-in of the GenericToolAdaptor ActiveX control; any
 * other ProgID fails as an unregistered control does.
 */
package org.eclipse.swt.ole.win32;

import generictooladaptoractivex.GenericToolAdaptorActiveXCtrl;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;

public class OleControlSite
{
  Object control;

  /** The event listeners by event id. */
  private Hashtable<Integer, Vector<OleListener>> listeners = new Hashtable<Integer, Vector<OleListener>>();

  public OleControlSite( Composite parent, int style, String progId )
  {
    if ( !GenericToolAdaptorActiveXCtrl.PROGID.equals( progId ) )
      throw new SWTException( "Class ID not found in registry: " + progId );

    control = new GenericToolAdaptorActiveXCtrl( new OleListener() {
      public void handleEvent( OleEvent event ) {
        Vector<OleListener> list = listeners.get( Integer.valueOf( event.type ) );
        for ( int i = 0; list != null && i < list.size(); i++ )
          list.elementAt( i ).handleEvent( event );
      }
    } );
  }

  public int doVerb( int verb )
  {
    // S_OK
    return 0;
  }

  public void addEventListener( OleAutomation automation, int eventID, OleListener listener )
  {
    Vector<OleListener> list = listeners.get( Integer.valueOf( eventID ) );
    if ( list == null )
    {
      list = new Vector<OleListener>();
      listeners.put( Integer.valueOf( eventID ), list );
    }
    list.addElement( listener );
  }
}
