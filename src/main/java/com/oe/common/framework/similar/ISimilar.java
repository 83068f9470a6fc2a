package com.oe.common.framework.similar;

/**
An object that can be used in a SimilarArrayList along with other objects implementing this interface.
An ISimilar implementation is responsible for determining whether two objects implementing this 
interface have the same content.
When this method returns true the SimilarArrayList will
not add the second object to it.
*/
public interface ISimilar {
    /**
     * Called by the list's existing element with the newcomer as the argument, so it should be
     * symmetric.
     */
    boolean isSimilar(Object other);
}
