/*
 * Holds a custom permission name as a compile-time string constant.
 */
package lt.zalvanor.newhabit;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "lt.zalvanor.newhabit.permission.C2D_MESSAGE";
  }
}
