/* Stand-in for SWT's org.eclipse.swt.ole.win32.Variant, which SWT ships only for Windows: a value
 * handed to or answered by the control.
 */
package org.eclipse.swt.ole.win32;

public class Variant
{
  Object value;

  /** The answer of a method of the control: null for none. */
  Variant( Object value )
  {
    this.value = value;
  }

  public Variant( String value )
  {
    this.value = value;
  }

  public Variant( int value )
  {
    this.value = Integer.valueOf( value );
  }

  public Variant( long value )
  {
    this.value = Long.valueOf( value );
  }

  public String getString()
  {
    return value == null ? null : value.toString();
  }

  public int getInt()
  {
    return ((Number) value).intValue();
  }
}
