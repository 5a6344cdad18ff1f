/* Stand-in for SWT's org.eclipse.swt.ole.win32.OleEvent, which SWT ships only for Windows: an
 * event of the control, by its dispatch id, with its arguments.
 */
package org.eclipse.swt.ole.win32;

public class OleEvent
{
  public int type;

  public Variant[] arguments;
}
