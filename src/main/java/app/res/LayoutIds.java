/*
 * Holds one integer constant, read through the class name since the abstract class cannot be
 * instantiated.
 */
package app.res;

public abstract class LayoutIds
{
    public static final int layoutRes = 2131427387;
    
}
