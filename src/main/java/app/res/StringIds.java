/*
 * Exposes a single integer constant, reached statically because the class is abstract.
 */
package app.res;

public abstract class StringIds
{
   
    public static final int stringRes = 2131820544;
}
