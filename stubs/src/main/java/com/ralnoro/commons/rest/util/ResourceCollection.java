package com.ralnoro.commons.rest.util;

import java.util.List;

/**
 * Stand-in for the maker's REST commons library (not served): one page of a collection of
 * resources, where it starts, how many it holds, the total, and the collection's name and item
 * media type.
 */
public class ResourceCollection<T> {
    private final List<T> items;
    private final long start;
    private final int count;
    private final Long total;
    private final Object links;
    private final String itemMediaType;
    private final String name;

    public ResourceCollection(List<T> items, long start, int count, Long total, Object links, String itemMediaType,
            String name) {
        this.items = items;
        this.start = start;
        this.count = count;
        this.total = total;
        this.links = links;
        this.itemMediaType = itemMediaType;
        this.name = name;
    }

    public List<T> getItems() {
        return items;
    }

    public long getStart() {
        return start;
    }

    public int getCount() {
        return count;
    }

    public Long getTotal() {
        return total;
    }

    public Object getLinks() {
        return links;
    }

    public String getItemMediaType() {
        return itemMediaType;
    }

    public String getName() {
        return name;
    }
}
