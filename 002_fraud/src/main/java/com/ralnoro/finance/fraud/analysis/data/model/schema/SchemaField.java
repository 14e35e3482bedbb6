/*
 * Describes one indexed field: its name, numeric data type code, Java value class, and whether it
 * is stored, searchable and facetable. Identity rests on the name alone, because equals, hashCode
 * and compareTo all look only at it. Sorted and hashed collections therefore treat two fields with
 * the same name as one. Facet information lives in a SchemaFacetField built from the facetable
 * flag.
 */
package com.ralnoro.finance.fraud.analysis.data.model.schema;

public class SchemaField implements Comparable<SchemaField>
{
    /**
     * Name of the fallback entry that SchemaRegistry returns when a field is not registered.
     */
    public static final String ANY = "*";
    private final String name;
    private final Class<?> typeClass;
    private boolean stored;
    private boolean searchable;
    private SchemaFacetField facet;
    private int dataType;

    public SchemaField(String name, int dataType, Class<?> typeClass)
    {
        this(name, dataType, typeClass, Boolean.valueOf(false), Boolean.valueOf(false));
    }

    /**
     * A null class falls back to String, and fields start out searchable. A null facetable leaves
     * no facet object, so isFacetable then reports false.
     */
    public SchemaField(String name, int dataType, Class<?> typeClass, Boolean store, Boolean facetable)
    {
        this.name = name;
        this.typeClass = typeClass == null ? String.class : typeClass;
        this.dataType = dataType;
        stored = store.booleanValue();
        searchable = true;
        setFacetable(facetable);
    }

    public Class<?> getTypeClass()
    {
        return typeClass;
    }

    /**
     * Checks the value class, so boxed types such as Integer count, but a primitive class such as
     * int.class does not.
     */
    public boolean isNumber()
    {
        return Number.class.isAssignableFrom(getTypeClass());
    }

    public boolean store()
    {
        return stored;
    }

    public void setStore(boolean store)
    {
        stored = store;
    }

    public String name()
    {
        return name;
    }

    /**
     * Null is ignored and keeps any existing facet. Otherwise the facet is replaced with a
     * non-hierarchical one using the default delimiter.
     */
    public void setFacetable(Boolean facetable)
    {
        if (facetable != null)
            facet = new SchemaFacetField(facetable);
    }

    public boolean isFacetable()
    {
        boolean ret = false;
        if (facet != null)
            ret = facet.isFacetable();
        return ret;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public boolean isSearchable()
    {
        return searchable;
    }

    public void setSearchable(boolean searchable)
    {
        this.searchable = searchable;
    }

    /**
     * Starts with a line separator, so a printed collection of fields shows one field per line.
     */
    public String toString()
    {
        StringBuilder ret = new StringBuilder(System.lineSeparator());
        ret.append("|name:");
        ret.append(name);
        ret.append("|dtype:");
        ret.append(getDataType());
        ret.append("|store:");
        ret.append(store());
        ret.append("|isnum:");
        ret.append(isNumber());
        ret.append("|facet:");
        ret.append(isFacetable());
        ret.append("|type:");
        ret.append(getTypeClass());
        return ret.toString();
    }

    public int hashCode()
    {
        int prime = 31;
        int result = 1;
        result = 31 * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SchemaField other = (SchemaField) obj;
        if (name == null)
        {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    public int compareTo(SchemaField o)
    {
        return name.compareTo(o.name);
    }
}
