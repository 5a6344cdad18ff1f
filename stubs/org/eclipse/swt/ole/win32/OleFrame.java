/* Stand-in for SWT's org.eclipse.swt.ole.win32.OleFrame, which SWT ships only for Windows: the
 * Composite that holds the ActiveX control.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.widgets.Composite;

public class OleFrame extends Composite
{
  public OleFrame( Composite parent, int style )
  {
    super( parent, style );
  }
}
