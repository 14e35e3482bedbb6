package com.ralnoro.finserv.creditfraud.common.util;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListUtil {

  private ListUtil() { }

  /**
   * Joins toString() values with dim between them. A null or empty list gives "", and a null
   * element throws.
   */
  public static String convertToString(List<?> list, String dim) {
    if (list != null && list.size() > 0) {
      StringBuffer buf = new StringBuffer();
      Iterator<?> iter = list.iterator();
      while (iter.hasNext()) {
        String item = iter.next().toString();
        buf.append(item);
        if (iter.hasNext()) {
          buf.append(dim);
        }
      }
      return buf.toString();
    }
    return "";
  }

  /**
   * Lists must be sorted.
   * A map with two items will be returned.
   * newItems - List of new items that didn't exist in original list.
   * oldItems - List of items removed from original list.
   *
   */
  public static <T extends Comparable<? super T>> Map<String, List<T>> compareListItems(List<T> origItems, List<T> updatedItems) {
    // Membership uses binary search, so both lists must be sorted in natural order. Duplicates are
    // reported once per occurrence. Both keys are always present.
    List<T> newItems = new ArrayList<T>();
    List<T> oldItems = new ArrayList<T>();

    HashMap<String, List<T>> map = new HashMap<String, List<T>>(4, 0.75f);
    map.put("newItems", newItems);
    map.put("oldItems", oldItems);

    if (origItems == null && updatedItems == null) {
      // Neither list exists, return the map with empty lists.
      return map;

    } else if (origItems == null && updatedItems != null) {
      // Orig list didn't exist, but updated list does, return all updated items as new.
      newItems.addAll(updatedItems);

    } else if (updatedItems == null && origItems != null) {
      // Orig list exists, but updated list does not, return all original items as old.
      oldItems.addAll(origItems);

    } else {
      // Compare items

      // New items:
      Iterator<T> iter = updatedItems.iterator();
      while (iter.hasNext()) {
        T obj = iter.next();
        if (Collections.binarySearch(origItems, obj) < 0) {
          // The item doesn't exist in the original list - add to newItems list.
          newItems.add(obj);
        }
      }

      // Old items:
      iter = origItems.iterator();
      while (iter.hasNext()) {
        T obj = iter.next();
        if (Collections.binarySearch(updatedItems, obj) < 0) {
          // The item only exists in the original list, not the updated list - add to oldItems.
          oldItems.add(obj);
        }
      }
    }

    return map;
  }

  /**
   * Removes items from the items list that don't exist in the validItems list.
   * Lists must be sorted.
   *
   */
  public static <T extends Comparable<? super T>> void removeInvalidItems(List<T> items, List<T> validItems) {
    // A null validItems counts as nothing valid and empties items. items must support
    // Iterator.remove.
    if (items != null && validItems == null) {
      items.clear();
    } else if (items != null) {
      Iterator<T> iter = items.iterator();
      while (iter.hasNext()) {
        T obj = iter.next();
        if (Collections.binarySearch(validItems, obj) < 0) {
          iter.remove();
        }
      }
    }
  }

  /**
   * Returns null, not an empty list, for null or empty input.
   */
  public static <T extends Number> List<T> convertItemsToNewType(List<String> items, Class<T> clazz) {
    if (isEmpty(items)) return null;

    List<T> newList = new ArrayList<T>(items.size());
    convertItemsToNewType(items, newList, clazz);
    return newList;
  }

  public static <T extends Number> void convertItemsToNewType(List<String> items, List<T> newItems, Class<T> clazz) {
    if (isEmpty(items) || newItems == null) return;

    for (String item : items) {
      T obj = convert(item, clazz);
      newItems.add(obj);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Number> T convert (String obj, Class<T> clazz) {
    // T needs a public String constructor, as Integer, Long and BigDecimal have. Any failure,
    // including NumberFormatException, is rethrown as IllegalArgumentException.
    try {
      @SuppressWarnings("rawtypes")
      Constructor constr = clazz.getConstructor(String.class);
      return (T) constr.newInstance(obj.toString());
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to convert item.", e);
    }
  }

  public static <T> Map<T, Boolean> createMapOfItems(List<T> items) {
    Map<T, Boolean> m;
    if (items != null && items.size() > 0) {
      // HashMap rounds the capacity up to a power of two. For 10 items the capacity is 11, rounded
      // to 16 with a threshold of 16, so filling never resizes. Duplicates collapse to one key.
      m = new HashMap<T, Boolean>(items.size()+1, 1.0f);
      Iterator<T> iter = items.iterator();
      while (iter.hasNext()) {
        m.put(iter.next(), Boolean.TRUE);
      }
    } else {
      m = new HashMap<T, Boolean>(0);
    }
    return m;
  }

  /**
   * A later item with the same key replaces an earlier one. A null list throws.
   */
  public static <K,V> Map<K, V> listToMap(Collection<V> list, ListItemKey<K,V> key) {
    Map<K, V> map = new HashMap<K,V>();
    for (V item : list) {
      map.put(key.getKey(item), item);
    }
    return map;
  }

  public interface ListItemKey<K,V> {
    public K getKey(V item);
  }

  /**
   * Returns -100 for a null list or key. Otherwise it returns the Collections.binarySearch result,
   * where a negative value means -(insertion point) - 1.
   */
  public static <T extends Comparable<? super T>> int binarySearch(List<T> list, T key) {
    if (list == null || key == null) {
      return -100;
    }

    return Collections.binarySearch(list, key);
  }

  public static <T> int binarySearch(List<T> list, T key, Comparator<? super T> c) {
    if (list == null || key == null || c == null) {
      return -100;
    }

    return Collections.binarySearch(list, key, c);
  }

  public static <T extends Comparable<? super T>> void sort(List<T> list) {
    if (list == null) return;
    Collections.sort(list);
  }

  public static <T> void sort(List<T> list, Comparator<? super T> c) {
    if (list == null || c == null) return;
    Collections.sort(list, c);
  }

  /**
   * A null array gives null. Otherwise the result is a fixed-size list backed by the array, and
   * add or remove throws.
   */
  public static <T> List<T> asList(T... array) {
    if (array == null) {
      return null;
    }
    return Arrays.asList(array);
  }

  public static void print(PrintStream out, List<?> l) {
    out.print("Printing List:");
    if (isEmpty(l)) {
      out.println("List is empty");
    } else {
      out.println(" class=" + l.getClass().getName() + " size=" + l.size());

      Iterator<?> iter = l.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        out.println("Printing Object: class="+obj.getClass().getName());
        out.println(obj.toString());
        out.println("---------------");
      }
      out.println("Done Printing List.");
    }
  }

  /**
   * Null counts as empty.
   */
  public static boolean isEmpty(List<?> l) {
    return l == null || l.size() == 0;
  }

  public static boolean isNotEmpty(List<?> l) {
    return l != null && l.size() != 0;
  }

  /**
   * Merges the 2 lists, eliminating duplicates.
   * The returned list will be sorted.
   * The master list must be sorted.
   * The update list is not required to be sorted.
   *
   */
  public static <T extends Comparable<? super T>> List<T> mergeNoDuplicates(List<T> masterItems, List<T> updateItems) {

    // These two branches return the other argument itself, not a copy. The update list is returned
    // unsorted. Duplicates already in masterItems are kept, and repeats within updateItems are
    // added once.
    if (isEmpty(updateItems)) {
      return masterItems;
    } else if (isEmpty(masterItems)) {
      return updateItems;
    }

    List<T> newItems = new ArrayList<T>();
    newItems.addAll(masterItems);

    Iterator<T> iter = updateItems.iterator();
    while (iter.hasNext()) {
      T obj = iter.next();
      int idx = Collections.binarySearch(newItems, obj);
      // -idx - 1 recovers the insertion point, so a result of -3 inserts at index 2.
      if (idx < 0) {
        // The item doesn't exist in the original list - insert it at its sorted position.
        newItems.add(-idx - 1, obj);
      }
    }

    return newItems;
  }

  public static <T extends Comparable<? super T>> List<T> mergeNoDuplicates(List<T> masterItems, List<T> updateItems, Comparator<? super T> cmpr) {

    // A null comparator falls back to natural ordering. Otherwise masterItems must be sorted by
    // cmpr.
    if (cmpr == null) {
      return mergeNoDuplicates(masterItems, updateItems);
    }
    if (isEmpty(updateItems)) {
      return masterItems;
    } else if (isEmpty(masterItems)) {
      return updateItems;
    }

    List<T> newItems = new ArrayList<T>();
    newItems.addAll(masterItems);

    Iterator<T> iter = updateItems.iterator();
    while (iter.hasNext()) {
      T obj = iter.next();
      int idx = Collections.binarySearch(newItems, obj, cmpr);
      if (idx < 0) {
        // The item doesn't exist in the original list - insert it at its sorted position.
        newItems.add(-idx - 1, obj);
      }
    }

    return newItems;
  }

  /**
   * Returns a new list, in the original order, of the items the filter accepts. A null list or
   * filter throws.
   */
  public static <T> List<T> filter(List<T> items, Filter<T> filter) {
    List<T> newItems = new ArrayList<T>();
    for (T item : items) {
      if (filter.test(item)) {
        newItems.add(item);
      }
    }
    return newItems;
  }

}
