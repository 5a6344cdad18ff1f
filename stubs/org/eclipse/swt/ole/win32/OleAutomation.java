/* Stand-in for SWT's org.eclipse.swt.ole.win32.OleAutomation, which SWT ships only for Windows:
 * calls the methods of the control in its site by name.
 */
package org.eclipse.swt.ole.win32;

import java.lang.reflect.Method;

public class OleAutomation
{
  private Object control;

  /** The control's methods; a method's id is its index here. */
  private Method[] methods;

  public OleAutomation( OleControlSite site )
  {
    control = site.control;
    methods = control.getClass().getMethods();
  }

  /** @return the id of each name, -1 for a name the control has no method for */
  public int[] getIDsOfNames( String[] names )
  {
    int[] ids = new int[names.length];
    for ( int i = 0; i < names.length; i++ )
    {
      ids[i] = -1;
      for ( int j = 0; j < methods.length; j++ )
        if ( methods[j].getName().equals( names[i] ) )
          ids[i] = j;
    }
    return ids;
  }

  public Variant invoke( int dispIdMember )
  {
    return invoke( dispIdMember, new Variant[0] );
  }

  /** @return the method's answer, or null when the call fails */
  public Variant invoke( int dispIdMember, Variant[] rgvarg )
  {
    Object[] args = new Object[rgvarg.length];
    for ( int i = 0; i < rgvarg.length; i++ )
      args[i] = rgvarg[i].value;
    try
    {
      return new Variant( methods[dispIdMember].invoke( control, args ) );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      return null;
    }
  }
}
