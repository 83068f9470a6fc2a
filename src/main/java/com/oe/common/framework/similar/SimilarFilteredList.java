/*
 * Wraps a FilteredList over a source list. An element is shown when it passes the caller's
 * predicate and is itself the first element of the source list found similar to it, so later
 * similar elements stay hidden.
 */
package com.oe.common.framework.similar;

import java.util.Optional;
import java.util.function.Predicate;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class SimilarFilteredList<F extends ISimilar>  {

  private final ObservableList<F> sourceList;
  private final FilteredList<F> filteredList;
  private Predicate<? super F> sourcePredicate;
  private Predicate<F> similarPredicate;
  
  public SimilarFilteredList(ObservableList<F> sourceList, Predicate<? super F> predicate) {
    this.sourceList = sourceList;
    this.sourcePredicate = predicate;
    filteredList = new FilteredList<>(sourceList);
    createSimilarPredicate();
    // Example: if the source is [a, b] and a.isSimilar(b) is true, the first match for b is a,
    // which is not b, so b is hidden. Each test scans the source list.
    filteredList.setPredicate(s -> predicate.test(s) && createSimilarPredicate().test(s));
  }

  // Keeps only the first element of the source list that is similar to the tested one
  private Predicate<? super F> createSimilarPredicate() {
    similarPredicate = s2 ->  {
            Optional<F> first = sourceList.stream().filter(s -> s.isSimilar(s2)).findFirst();
            return first.isPresent() && s2 == first.get();
     };
     return similarPredicate;
  }
    
  
  public void setPredicate(Predicate<? super F> predicate) {
    this.sourcePredicate = predicate;
    // The null check lets this run before similarPredicate is assigned. The constructor assigns it
    // before setting a predicate.
    filteredList.setPredicate(s -> predicate.test(s) && (similarPredicate == null || similarPredicate.test(s)));
  }
  
  public void refresh() {
     // Setting the same predicate again makes the FilteredList test every element once more, for
     // example after elements have changed which others they are similar to.
     setPredicate(sourcePredicate);
  }
  
  public FilteredList<F> getFilteredList() {
    return filteredList;
  }
}
