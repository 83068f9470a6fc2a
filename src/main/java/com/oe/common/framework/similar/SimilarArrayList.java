/*
 * An ArrayList whose add(ISimilar) rejects, and returns false for, an element that any element
 * already in the list reports as similar.
 */
package com.oe.common.framework.similar;

import java.util.ArrayList;

public class SimilarArrayList extends ArrayList<ISimilar> {

    @Override
    public boolean add(ISimilar object) {
        if (containsSimilar(object)) {
            return false;
        }
        else {
            super.add(object);
            return true;
        }
    }
    
    public boolean containsSimilar(ISimilar object) {
        for(ISimilar c : this) {
           // The existing element is asked about the new one, so the direction of isSimilar
           // decides the result.
           if (c.isSimilar(object))
               return true;
        }
        return false;
    }
    
    public static final String JUST_CULTURE_PREFIX = "JustCulture:";
}
