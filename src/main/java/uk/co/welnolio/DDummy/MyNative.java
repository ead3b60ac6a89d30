/*
 * Thin Java wrappers over native functions of the DDummy library, loaded once with the class:
 * running a hand calculation in a numbered slot, aborting or resetting that slot, and computing
 * par from an int array.
 */
package uk.co.welnolio.DDummy;

public class MyNative
{
  static
    {
      System.loadLibrary("DDummy");
    }


    public String testNative(String envString, int thread, String[] hand)
    {
        return invokeNativeFunction(envString, thread, hand);
    }

    public void abortDDS(int thread)
    {

        abort(thread);
    }

    public void resetAbortFlag(int thread)
    {

        reset(thread);
    }

    public String calcPar(int[] pints)
    {
        return getPar(pints);
    }

  private native void abort(int thread);
  private native void reset(int thread);
  private native String invokeNativeFunction(String envString, int thread, String[] x);
  private native String getPar(int[] pints);
}
