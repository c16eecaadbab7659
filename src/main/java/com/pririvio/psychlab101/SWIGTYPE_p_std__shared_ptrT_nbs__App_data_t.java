/*
 * Holds an opaque native address and has no methods of its own. The second constructor argument is
 * ignored, and nothing is ever freed.
 */
package com.pririvio.psychlab101;

public class SWIGTYPE_p_std__shared_ptrT_nbs__App_data_t {
  private transient long swigCPtr;

  public SWIGTYPE_p_std__shared_ptrT_nbs__App_data_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  public SWIGTYPE_p_std__shared_ptrT_nbs__App_data_t() {
    swigCPtr = 0;
  }

  public static long getCPtr(SWIGTYPE_p_std__shared_ptrT_nbs__App_data_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
