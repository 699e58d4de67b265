/*
 * Generic two-argument function: operator maps a T1 and T2 to a T3.
 */
package com.valtator.manager;

public interface BinaryFunctor<T1, T2, T3> {
  T3 operator(T1 first, T2 second);
}
