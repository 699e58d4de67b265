/*
 * Immutable pair of two objects with null-aware equality; hashCode adds the two hashes, so Pair(a,
 * b) and Pair(b, a) share a hash yet are unequal, and toString prints [first:second].
 */
package com.valtator.manager;

final class Pair
{
  private final Object first;
  private final Object second;
  
  public Pair(Object left, Object right)
  {
    this.first = left;
    this.second = right;
  }
  
  @Override
  public final boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair key = (Pair)obj;
    
    return ((this.first == null ? key.first == null : this.first.equals(key.first))) && ((this.second == null ? key.second == null : this.second.equals(key.second)));
  }
  
  @Override
  public final int hashCode()
  {
    return (this.first == null ? 0 : this.first.hashCode()) + (this.second == null ? 0 : this.second.hashCode());
  }
  
  @Override
  public final String toString()
  {
    return "[" + this.first + ':' + this.second + ']';
  }
}
