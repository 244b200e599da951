/*
 * Base for stored entities: id is fixed by the package-private constructor, while validFrom can be
 * replaced, as CacheDaoImpl.findByKey does after reading a row.
 */
package tv.fenlebex.library.db.entity;

import java.util.Date;

public abstract class BaseEntity {

    private String id;

    private Date validFrom;

    BaseEntity(String id, Date validFrom) {
        this.id = id;
        this.validFrom = validFrom;
    }

    public String getId() {
        return id;
    }

    public Date getValidFrom() { return validFrom; }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

}
