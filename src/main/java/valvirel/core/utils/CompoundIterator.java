/*
 * Chains several iterators into one that yields all elements of each in array order. current
 * points at the first iterator that may still have elements. hasNext and next both skip exhausted
 * ones, so next works without a prior hasNext. An iterator is never revisited once skipped.
 */
package valvirel.core.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CompoundIterator<E> implements Iterator<E> {

  private Iterator<E>[] iterators;
  private int current;

  private CompoundIterator(Iterator<E>... combine) {
    this.iterators = combine;
    this.current = 0;
  }

  @Override
  public boolean hasNext() {
    final Iterator<E>[] all = iterators;
    while (current < all.length) {
      final Iterator<E> next = all[current];
      if (next.hasNext()) return true;
      current++;
    }
    return false;
  }

  @Override
  public E next() {
    final Iterator<E>[] all = iterators;
    while (current < all.length) {
      final Iterator<E> next = all[current];
      if (next.hasNext()) return next.next();
      current++;
    }
    throw new NoSuchElementException();
  }

  @Override
  public void remove(){
    throw new UnsupportedOperationException("remove");
  }

  public static <E> Iterator<E> combine(Iterator<E>... elements) {
    // Zero or one input is returned without wrapping.
    if (elements.length <= 0) return CollectionsUtils.emptyIterator();
    if (elements.length == 1) return elements[0];
    return new CompoundIterator<E>(elements);
  }
}
