/*
 * Presents a native list of strings as a java.util List. Reads, writes, inserts and removals go to
 * native functions along with the address, and AbstractList builds iteration and equality on top
 * of get and size. add, remove and removeRange bump modCount so open iterators fail fast.
 */
package com.pririvio.psychlab101;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringVector extends AbstractList<String> implements RandomAccess {
  public transient boolean swigCMemOwn;
  public transient long swigCPtr;
  
  public StringVector(long object, boolean own) {
    this.swigCMemOwn = own;
    this.swigCPtr = object;
  }
  
  /**
   * Frees the native list only when this wrapper owns it, then zeroes the address so a later call
   * does nothing.
   */
  public synchronized void finalize() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        PsychLabWrapperJNI.delete_StringVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Same native read as get.
   */
  public String getItem(int index) { return PsychLabWrapperJNI.StringVector_doGet(swigCPtr, this, index); }
  public String get(int index) { return PsychLabWrapperJNI.StringVector_doGet(swigCPtr, this, index); }
  public String set(int index, String e) { return PsychLabWrapperJNI.StringVector_doSet(swigCPtr, this, index, e); }
  public void add(int index, String e) { ++modCount; PsychLabWrapperJNI.StringVector_doAdd__SWIG_1(swigCPtr, this, index, e); }
  public String remove(int index) { ++modCount; return PsychLabWrapperJNI.StringVector_doRemove(swigCPtr, this, index); }
  public void removeRange(int fromIndex, int toIndex) { ++modCount; PsychLabWrapperJNI.StringVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex); }
  public int size() { return PsychLabWrapperJNI.StringVector_doSize(swigCPtr, this); }

  public StringVector() { this(PsychLabWrapperJNI.new_StringVector__SWIG_0(), true); }

  /**
   * Returns true, as the List contract expects after a successful add.
   */
  public boolean add(String object) { ++modCount; PsychLabWrapperJNI.StringVector_doAdd__SWIG_0(swigCPtr, this, object); return true; }

  public void clear() { PsychLabWrapperJNI.StringVector_clear(swigCPtr, this); }
  public boolean isEmpty() { return PsychLabWrapperJNI.StringVector_isEmpty(swigCPtr, this); }

}
