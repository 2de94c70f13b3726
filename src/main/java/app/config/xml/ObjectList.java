package app.config.xml;

/**
 * Similar to java.util.Vector except that using only an int to retrieve elements.
 */

final class ObjectList {

  private Object[] items = new Object[0];
  private int count = 0;

  public ObjectList() {
  }

  public final int size() {
    return count;
  }

  public final Object get(final int index) {
    return items[index];
  }

  public final void add(final Object obj) {
    add(count, obj);
  }

  private void add(final int index, final Object obj) {
    // Ensure capacity
    if (items.length == count) {
      final int capacity = count * 3 / 2 + 4;
      if (items.length < capacity) {
        final int oldCount = count;
        setSize((count + 1) * 3 / 2 + 4);
        count = oldCount;
      }
    }
    // Shift items greater than index to the right
    if (count > 0) {
      System.arraycopy(items, index, items, index + 1, count - index);
    }
    items[index] = obj;
    count++;
  }

  /**
   * Resize the list to the given size.
   *
   * @param newSize The new size.
   */
  private void setSize(final int newSize) {
    if (newSize > items.length) {
      final Object[] tmp = new Object[newSize];
      if (count > 0) {
        System.arraycopy(items, 0, tmp, 0,
                newSize > count ? count : newSize);
      }
      items = tmp;
    } else if (newSize < items.length) {
      for (int i = newSize; i < items.length; i++) {
        items[i] = null;
      }
    }
    count = newSize;
  }

  /**
   * Indicates whether some other object is 'equal to' this one.
   *
   * @param obj The reference object with which to compare.
   * @return True if this object is the same as the obj argument, false otherwise.
   */
  @Override
  public final boolean equals(final Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof ObjectList == false)
      return false;
    final ObjectList o = (ObjectList) obj;
    if (count != o.count)
      return false;
    for (int i = 0; i < count; i++) {
      final Object o1 = items[i];
      final Object o2 = o.items[i];
      if (o1 == null) {
        if (o2 != null)
          return false;
      } else if (o1 != o2 && !o1.equals(o2))
        return false;
    }
    return true;
  }

  /**
   * Returns a hash code value for the object.
   *
   * @return a hash code value for this object.
   */
  @Override
  public final int hashCode() {
    int hash = 1;
    for (int i = 0; i < count; i++) {
      final Object obj = items[i];
      hash = (hash * 31) + (obj == null ? 0 : obj.hashCode());
    }
    return hash;
  }
}
