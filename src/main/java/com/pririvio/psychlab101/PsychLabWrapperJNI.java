/*
 * Declares the native entry points behind AppData and StringVector, each a static native method
 * implemented outside Java. Per-object functions take the object's raw address first and its Java
 * wrapper second, followed by any arguments. Functions returning long hand back addresses of new
 * native objects, which the wrappers then hold.
 */
package com.pririvio.psychlab101;

public class PsychLabWrapperJNI {
    /**
     * The wrapper object itself is passed next to its raw address.
     */
    public final static native String AppData_class_access_code(long jarg1, AppData jarg1_);
    public final static native String AppData_class_name(long jarg1, AppData jarg1_);
    public final static native void AppData_clear_experiment_data(long jarg1, AppData jarg1_);
    public final static native void AppData_clear_run_data(long jarg1, AppData jarg1_, int jarg2);
    /**
     * Returns the address of a new native string list. AppData wraps it in an owning StringVector,
     * as it also does for the upload, header and row results.
     */
    public final static native long AppData_configurations(long jarg1, AppData jarg1_);
    public final static native String AppData_experiment_id(long jarg1, AppData jarg1_);
    public final static native String AppData_experiment_name(long jarg1, AppData jarg1_);
    /**
     * AppData wraps the returned address without tracking ownership.
     */
    public final static native long AppData_impl(long jarg1, AppData jarg1_);
    public final static native void AppData_load_summary_data(long jarg1, AppData jarg1_, int jarg2);
    public final static native void AppData_mark_as_uploaded(long jarg1, AppData jarg1_, String jarg2);
    public final static native long AppData_prepare_upload(long jarg1, AppData jarg1_, String jarg2);
    public final static native String AppData_run_logfile_path(long jarg1, AppData jarg1_, int jarg2);
    public final static native String AppData_run_title(long jarg1, AppData jarg1_, int jarg2);
    public final static native boolean AppData_run_uploaded(long jarg1, AppData jarg1_, int jarg2);
    public final static native int AppData_runs_count(long jarg1, AppData jarg1_);
    public final static native void AppData_set_class(long jarg1, AppData jarg1_, String jarg2, String jarg3);
    public final static native void AppData_set_configuration_selection(long jarg1, AppData jarg1_, int jarg2);
    public final static native void AppData_set_current_experiment(long jarg1, AppData jarg1_, String jarg2);
    public final static native String AppData_set_subject_id(long jarg1, AppData jarg1_, String jarg2);
    public final static native String AppData_subject_id(long jarg1, AppData jarg1_);
    public final static native long AppData_summary_data_header(long jarg1, AppData jarg1_);
    public final static native long AppData_summary_data_row(long jarg1, AppData jarg1_, int jarg2);
    public final static native int AppData_summary_data_row_count(long jarg1, AppData jarg1_);
    /**
     * Both constructors return the address AppData keeps. The first takes a storage path, a cache
     * path, a package name, a manufacturer and a mobile flag.
     */
    public final static native long new_AppData__SWIG_0(String jarg1, String jarg2, String jarg3, String jarg4, boolean jarg5);
    public final static native long new_AppData__SWIG_1();
    /**
     * Takes only the address. AppData.delete calls it once, and only while it owns the object.
     */
    public final static native void delete_AppData(long jarg1);
    /**
     * Three list constructors, told apart by their arguments: none, another vector, or an int and
     * a string.
     */
    public final static native long new_StringVector__SWIG_0();
    public final static native long new_StringVector__SWIG_1(long jarg1, StringVector jarg1_);
    public final static native long new_StringVector__SWIG_2(int jarg1, String jarg2);
    /**
     * Capacity and reserve use long sizes, while element indexes and size use int.
     */
    public final static native long StringVector_capacity(long jarg1, StringVector jarg1_);
    public final static native void StringVector_clear(long jarg1, StringVector jarg1_);
    /**
     * Appends at the end. The next overload inserts at a given index.
     */
    public final static native void StringVector_doAdd__SWIG_0(long jarg1, StringVector jarg1_, String jarg2);
    public final static native void StringVector_doAdd__SWIG_1(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
    public final static native String StringVector_doGet(long jarg1, StringVector jarg1_, int jarg2);
    public final static native String StringVector_doRemove(long jarg1, StringVector jarg1_, int jarg2);
    /**
     * StringVector passes its fromIndex and toIndex straight through as the two int arguments.
     */
    public final static native void StringVector_doRemoveRange(long jarg1, StringVector jarg1_, int jarg2, int jarg3);
    public final static native String StringVector_doSet(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
    public final static native int StringVector_doSize(long jarg1, StringVector jarg1_);
    public final static native boolean StringVector_isEmpty(long jarg1, StringVector jarg1_);
    public final static native void StringVector_reserve(long jarg1, StringVector jarg1_, long jarg2);
    public final static native void delete_StringVector(long jarg1);
}
