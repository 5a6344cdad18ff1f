package org.eclipse.otif.generictooladaptor;

import org.eclipse.swt.widgets.Display;

/** Starts the generic tool adaptor: the main window, the Backplane it uses, the connection, then the event loop.
 */
public class Main
{

  public static Backplane backplane;

  public static void main( String[] args )
  {
    Display display = Display.getDefault();
    Layout layout = new Layout( display, args );
    backplane = new Backplane( layout.frame, layout );
    Layout.getShell().open();
    layout.connect();

    while ( !Layout.getShell().isDisposed() )
    {
      if ( !display.readAndDispatch() )
        display.sleep();
    }
    display.dispose();
  }

}
