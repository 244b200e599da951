/*
 * Key-value cache row whose validFrom starts at construction time from Joda's DateTime.now; value
 * is its only mutable field, which putCache uses to overwrite an existing entry.
 */
package tv.fenlebex.library.db.entity;

public class CacheEntry extends BaseEntity{

    private String key;

    private String value;

    public CacheEntry(String id, String key, String value) {
        super(id, org.joda.time.DateTime.now().toDate());
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value){
        this.value = value;
    }
}
