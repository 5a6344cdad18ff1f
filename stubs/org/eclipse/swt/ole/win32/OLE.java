/* Stand-in for SWT's org.eclipse.swt.ole.win32.OLE, which SWT ships only for Windows: the one
 * constant that Backplane.java uses.
 */
package org.eclipse.swt.ole.win32;

public class OLE
{
  public static final int OLEIVERB_UIACTIVATE = -4;
}
