/* Stand-in for SWT's org.eclipse.swt.ole.win32.OleListener, which SWT ships only for Windows.
 */
package org.eclipse.swt.ole.win32;

public interface OleListener
{
  public void handleEvent( OleEvent event );
}
