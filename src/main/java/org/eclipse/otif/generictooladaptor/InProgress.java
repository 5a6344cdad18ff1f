/*
 * Shows a small application-modal child window of the main shell with one centered text label, as
 * a notice while work is in progress. The shell is kept in a static field, so close closes the
 * window opened last and must follow an open.
 */
package org.eclipse.otif.generictooladaptor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InProgress
{

  private static Shell shell;
  
  
  /**
   * Width and height size the whole window; the label is centered in the space left by the grid
   * layout.
   */
  public static void open( String text, int width, int height )
  {
  	shell = new Shell( Layout.getShell(), SWT.APPLICATION_MODAL );
  	// Always placed at 300,300.
  	shell.setLocation( 300, 300 );
	shell.setSize( width, height );
	GridLayout gridLayout = new GridLayout();
	shell.setLayout( gridLayout );
	Label label = new Label( shell, SWT.NULL );
	label.setText( text );
	GridData griddata = new GridData();
	griddata.horizontalAlignment = GridData.CENTER;
	griddata.verticalAlignment = GridData.CENTER;
	griddata.grabExcessHorizontalSpace = true;
	griddata.grabExcessVerticalSpace = true;
	label.setLayoutData( griddata );
	shell.open();
  }

  public static void close( )
  {
  	shell.close(); 
  }


}
