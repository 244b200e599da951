/*
 * Returns a new map ordered by ascending value. It sorts a list of the entries and copies them
 * into a LinkedHashMap, whose insertion order then becomes the iteration order.
 */
package tv.fenlebex.library.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MapSorter {
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue( Map<K, V> map ) {
        List<Entry<K, V>> list = new LinkedList<Entry<K, V>>( map.entrySet() );
        
        // Collections.sort is stable, so entries with equal values keep the iteration order of the
        // input map.
        Collections.sort( list, new Comparator<Object>() {
            
        	@SuppressWarnings( "unchecked" )
            public int compare( Object o1, Object o2 ) {
                return ( ( Comparable<V> ) ( ( Entry<K, V> ) ( o1 ) ).getValue() ).compareTo( ( ( Entry<K, V> ) ( o2 ) ).getValue() );
            }
        } );

        // For example, {a=3, b=1, c=2} comes back iterating as b=1, c=2, a=1... no: b=1, c=2, a=3.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for( Iterator<Entry<K, V>> it = list.iterator(); it.hasNext(); ) {
            Entry<K, V> entry = it.next();
            result.put( entry.getKey(), entry.getValue() );
        }
        return result;
    }
}
