/*
 * Wraps a native application-data object reached through a raw address. Each method forwards to a
 * matching static native function in PsychLabWrapperJNI, passing the address and this wrapper. The
 * address is set at construction and cleared by delete, which frees the native object only when
 * this wrapper owns it. Methods that return lists wrap a new native address in a StringVector that
 * owns it. The two constructors at the end allocate the native object and take ownership of it.
 */
package com.pririvio.psychlab101;

public class AppData {
  /**
   * True when this wrapper must free the native object. delete clears it before freeing, and
   * zeroing the address as well keeps a second call from freeing again.
   */
  public transient boolean swigCMemOwn;
  /**
   * Native address of the object. Zero means there is no object, either because none was given or
   * because delete already released it.
   */
  private transient long swigCPtr;
  
  public AppData(long object, boolean own) {
    this.swigCMemOwn = own;
    this.swigCPtr = object;
  }
  
  /**
   * Yields 0 for a null wrapper, the same value a deleted wrapper holds.
   */
  public static long getCPtr(AppData obj) { return (obj == null) ? 0 : obj.swigCPtr; }
  
  /**
   * Synchronized so concurrent calls, including the one from finalize, release the address at most
   * once. A wrapper that does not own the object only drops its address.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        PsychLabWrapperJNI.delete_AppData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Lets garbage collection free an owned native object if delete was never called. After delete
   * the address is zero, so this does nothing.
   */
  @Override
  public void finalize() { delete(); }

  public String class_access_code() { return PsychLabWrapperJNI.AppData_class_access_code(swigCPtr, this); }
  public String class_name() { return PsychLabWrapperJNI.AppData_class_name(swigCPtr, this); }
  public void clear_experiment_data() { PsychLabWrapperJNI.AppData_clear_experiment_data(swigCPtr, this); }
  public void clear_run_data(int run_index) { PsychLabWrapperJNI.AppData_clear_run_data(swigCPtr, this, run_index); }
  /**
   * Each call builds a new StringVector that owns the returned native list, which is freed when
   * that vector is finalized.
   */
  public StringVector configurations() { return new StringVector(PsychLabWrapperJNI.AppData_configurations(swigCPtr, this), true); }
  public String experiment_id() { return PsychLabWrapperJNI.AppData_experiment_id(swigCPtr, this); }
  public String experiment_name() { return PsychLabWrapperJNI.AppData_experiment_name(swigCPtr, this); }
  /**
   * The returned wrapper tracks no ownership, because its constructor ignores the second argument.
   */
  public SWIGTYPE_p_std__shared_ptrT_nbs__App_data_t impl() { return new SWIGTYPE_p_std__shared_ptrT_nbs__App_data_t(PsychLabWrapperJNI.AppData_impl(swigCPtr, this), true); }
  public void load_summary_data(int run_index) { PsychLabWrapperJNI.AppData_load_summary_data(swigCPtr, this, run_index); }
  public void mark_as_uploaded(String run_id) { PsychLabWrapperJNI.AppData_mark_as_uploaded(swigCPtr, this, run_id); }
  public StringVector prepare_upload(String experiment_id) { return new StringVector(PsychLabWrapperJNI.AppData_prepare_upload(swigCPtr, this, experiment_id), true); }
  public String run_logfile_path(int run_index) { return PsychLabWrapperJNI.AppData_run_logfile_path(swigCPtr, this, run_index); }
  public String run_title(int run_index) { return PsychLabWrapperJNI.AppData_run_title(swigCPtr, this, run_index); }
  public boolean run_uploaded(int run_index) { return PsychLabWrapperJNI.AppData_run_uploaded(swigCPtr, this, run_index); }
  public int runs_count() { return PsychLabWrapperJNI.AppData_runs_count(swigCPtr, this); }
  public void set_class(String id, String name) { PsychLabWrapperJNI.AppData_set_class(swigCPtr, this, id, name); }
  public void set_configuration_selection(int configuration_index) { PsychLabWrapperJNI.AppData_set_configuration_selection(swigCPtr, this, configuration_index); }
  public void set_current_experiment(String filename) { PsychLabWrapperJNI.AppData_set_current_experiment(swigCPtr, this, filename); }
  public String set_subject_id(String candidate_id) { return PsychLabWrapperJNI.AppData_set_subject_id(swigCPtr, this, candidate_id); }
  public String subject_id() { return PsychLabWrapperJNI.AppData_subject_id(swigCPtr, this); }
  public StringVector summary_data_header() { return new StringVector(PsychLabWrapperJNI.AppData_summary_data_header(swigCPtr, this), true); }
  public StringVector summary_data_row(int row_index) { return new StringVector(PsychLabWrapperJNI.AppData_summary_data_row(swigCPtr, this, row_index), true); }
  public int summary_data_row_count() { return PsychLabWrapperJNI.AppData_summary_data_row_count(swigCPtr, this); }
  /**
   * Allocates a native object from the paths and device details. This wrapper owns it and frees it
   * on delete or finalization.
   */
  public AppData(String storage_path, String cache_path, String package_name, String manufacturer, boolean is_mobile) { this(PsychLabWrapperJNI.new_AppData__SWIG_0(storage_path, cache_path, package_name, manufacturer, is_mobile), true); }
  public AppData() { this(PsychLabWrapperJNI.new_AppData__SWIG_1(), true); }
}
