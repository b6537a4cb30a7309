/*
 * Small static helpers over Java collections, Android sparse arrays and Guava predicates and
 * functions, with no shared state. Most methods accept a null collection and then return null,
 * zero, -1 or an empty result. Results that change order or content are new lists, so the input is
 * never reordered in place. The two uniques overloads depend on a stateful predicate, and each
 * call uses a fresh seen-set.
 */
package com.pelnoro.shared.objects;

import android.util.SparseArray;
import android.util.SparseLongArray;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class CollectionsEx
{

   /**
    * Each element is unboxed, so a null element throws NullPointerException, and long addition
    * wraps silently on overflow.
    */
   public static long sum(Collection<Long> collection)
   {
      long value = 0;
      for (long item : collection)
      {
         value += item;
      }
      return value;
   }

   /**
    * Only the values are summed, read by index through valueAt; the keys play no part.
    */
   public static long sum(SparseLongArray array)
   {
      long value = 0;
      for (int i = 0; i < array.size(); ++i)
      {
         long item = array.valueAt(i);
         value += item;
      }
      return value;
   }

   /**
    * A null reference counts as empty, so callers need no separate null check.
    */
   public static <T> boolean isEmpty(Collection<T> collection)
   {
      return collection == null || collection.size() == 0;
   }

   /**
    * The loop returns on its first pass. Null comes back for a null or empty collection and also
    * when the first element is null, so callers can't tell these cases apart.
    */
   public static <T> T getFirst(Collection<T> collection)
   {
      if (!isEmpty(collection))
      {
         for (T item : collection)
         {
            return item;
         }
      }
      return null;
   }

   /**
    * Gives null for a null or zero-length array instead of throwing.
    */
   public static <T> T getLast(T[] array)
   {
      if (array != null && array.length != 0)
      {
         return array[array.length - 1];
      }
      return null;
   }

   /**
    * Walks the whole collection, so it takes linear time even for a List. A null or empty input
    * gives null.
    */
   public static <T> T getLast(Collection<T> collection)
   {
      T last = null;
      if (!isEmpty(collection))
      {
         for (T item : collection)
         {
            last = item;
         }
      }
      return last;
   }

   /**
    * Finds the first match by index through get(i); for [a, b, c] with a predicate matching b the
    * result is 1, and -1 when nothing matches. A null list throws.
    */
   public static <T> int indexOf(List<T> collection, Predicate<T> predicate)
   {
      for (int i = 0; i < collection.size(); ++i)
      {
         if (predicate.apply(collection.get(i)))
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Keeps the first element for each signature in iteration order; signatures a, b, a keep the
    * first two elements. The result is a copy, filtered once, so it can be sized and iterated
    * again.
    */
   public static <T> Collection<T> uniques(Collection<T> collection, final Function<T, String> converter)
   {
      final HashSet<String> existings = new HashSet<String>();
      return new ArrayList<T>(Collections2.filter(collection, new Predicate<T>()
      {
         @Override
         public boolean apply(T obj)
         {
            String signature = converter.apply(obj);
            if (existings.contains(signature))
            {
               return false;
            }
            existings.add(signature);
            return true;
         }
      }));
   }

   /**
    * Works like the overload above but compares the elements themselves through equals and
    * hashCode, so [1, 2, 1, 3] gives [1, 2, 3].
    */
   public static <T> Collection<T> uniques(Collection<T> collection)
   {
      final HashSet<T> existings = new HashSet<T>();
      return new ArrayList<T>(Collections2.filter(collection, new Predicate<T>()
      {
         @Override
         public boolean apply(T obj)
         {
            if (existings.contains(obj))
            {
               return false;
            }
            existings.add(obj);
            return true;
         }
      }));
   }

   /**
    * Copies, then reverses the copy, leaving the caller's list as it was. The Comparable bound is
    * not used: the order is only flipped, not sorted.
    */
   public static <T extends Comparable> List<T> reversed(List<T> collection)
   {
      List<T> result = new ArrayList<T>();
      result.addAll(collection);
      Collections.reverse(result);
      return result;
   }

   /**
    * Sorts a copy by natural order; Collections.sort is stable, so equal elements keep their input
    * order.
    */
   public static <T extends Comparable> List<T> sorted(Collection<T> collection)
   {
      List<T> result = new ArrayList<T>();
      result.addAll(collection);
      Collections.sort(result);
      return result;
   }

   /**
    * Same as above but orders by the given comparator; the input list is untouched.
    */
   public static <T extends Comparable> List<T> sorted(List<T> collection, Comparator<T> comparator)
   {
      List<T> copy = new ArrayList<T>();
      copy.addAll(collection);
      Collections.sort(copy, comparator);
      return copy;
   }

   /**
    * Boxes each value into a new list. A null array throws on the length read, and an empty array
    * gives an empty list.
    */
   public static ArrayList<Long> newLongArray(long[] values)
   {
      ArrayList<Long> list = new ArrayList<Long>();
      if (values.length > 0)
      {
         for (int i = 0; i < values.length; ++i)
         {
            list.add(values[i]);
         }
      }
      return list;
   }

   /**
    * Wraps one value in a one-element list; a null value gives a list holding null.
    */
   public static ArrayList<String> newStringArray(String value)
   {
      return newStringArray(new String[] { value });
   }

   public static ArrayList<String> newStringArray(String[] values)
   {
      ArrayList<String> list = new ArrayList<String>();
      if (values.length > 0)
      {
         for (int i = 0; i < values.length; ++i)
         {
            list.add(values[i]);
         }
      }
      return list;
   }

   /**
    * A null collection counts as having no matches and returns 0.
    */
   public static <T> int getFilterCount(Collection<T> collection, Predicate<T> filter)
   {
      int count = 0;
      if (collection != null)
      {
         for (T item : collection)
         {
            if (filter.apply(item))
            {
               ++count;
            }
         }
      }
      return count;
   }

   /**
    * Null in gives null out. Values come out in SparseArray index order, which is ascending key
    * order, and the keys are dropped.
    */
   public static <C> List<C> asList(SparseArray<C> sparseArray)
   {
      if (sparseArray == null)
      {
         return null;
      }
      List<C> arrayList = new ArrayList<C>(sparseArray.size());
      for (int i = 0; i < sparseArray.size(); i++)
      {
         C value = sparseArray.valueAt(i);
         arrayList.add(value);
      }
      return arrayList;
   }

   /**
    * Returns the first element in iteration order that the predicate accepts, or null when none
    * does or the collection is null.
    */
   public static <T> T search(Collection<T> collection, Predicate<T> predicate)
   {
      if (collection != null)
      {
         for (T item : collection)
         {
            if (predicate.apply(item))
            {
               return item;
            }
         }
      }
      return null;
   }

   /**
    * Calls compare(item, object) and returns the element from the collection, not the probe, on
    * the first result of 0.
    */
   public static <T> T search(Collection<T> collection, T object, Comparator<T> comparator)
   {
      if (collection != null)
      {
         for (T item : collection)
         {
            if (comparator.compare(item, object) == 0)
            {
               return item;
            }
         }
      }
      return null;
   }

   /**
    * Values [1, 2, 3] with "," give "1,2,3", and an empty collection gives "". The length check
    * places the delimiter only between items, which works because every long prints at least one
    * character.
    */
   public static String join(Collection<Long> values, String delimiter)
   {
      StringBuilder sb = new StringBuilder();
      for (long value : values)
      {
         if (sb.length() > 0)
         {
            sb.append(delimiter);
         }
         sb.append(String.valueOf(value));
      }
      return sb.toString();
   }

}
