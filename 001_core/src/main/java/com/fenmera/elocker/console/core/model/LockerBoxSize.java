/*
 * Holds the cloud's box sizes in a shared static list and looks them up. parse finds a size by id,
 * and findBiggerSize picks the smallest-volume size that can hold a given size in any orientation.
 * Both read lockerBoxSizes, so they give useful answers only after it has been filled.
 */
package com.fenmera.elocker.console.core.model;

import java.util.List;
import java.util.Objects;

/**
 * @Project: elocker
 * @Description: A box size of the locker cloud; the id is what boxes and parcels store
 */
public class LockerBoxSize {

    /**
     * The sizes fetched from the cloud at start-up; parse returns these very instances, so sizes
     * compare with ==.
     */
    public static List<LockerBoxSize> lockerBoxSizes;

    private Integer id;
    private String name;
    private Integer height;
    private Integer width;
    private Integer deep;

    /**
     * Scans the list in order. Returns null for a null id, an unfilled list or an unknown id.
     */
    public static LockerBoxSize parse(Integer id) {
        if (null == id || null == lockerBoxSizes) {
            return null;
        }
        for (LockerBoxSize size : lockerBoxSizes) {
            if (id.equals(size.getId())) {
                return size;
            }
        }
        return null;
    }

    public static LockerBoxSize parse(String id) {
        // Text that is not a number throws NumberFormatException from Integer.valueOf.
        return null == id ? null : parse(Integer.valueOf(id));
    }

    /**
     * Needs lockerBoxSizes filled and every height, width and depth non-null, since they are
     * unboxed in comparisons. Returns null when no other size fits.
     */
    public static LockerBoxSize findBiggerSize(LockerBoxSize start)
    {
        LockerBoxSize newSize = null;
        Integer height = start.getHeight();
        Integer width = start.getWidth();
        Integer deep = start.getDeep();
        for (LockerBoxSize size : lockerBoxSizes)
        {
            LockerBoxSize temp = null;
            // Skips only a size with exactly the same height, width and depth. A rotated copy,
            // such as h50 w40 d30 for a start of h30 w40 d50, is still a candidate.
            if (Objects.equals(size.getHeight(), start.getHeight()) && Objects.equals(size.getWidth(), start.getWidth())
                && Objects.equals(size.getDeep(), start.getDeep()))
            {
                continue;
            }
            // The six branches try every order of start's three dimensions. For start h30 w40 d50
            // and size h50 w40 d30, the fifth branch matches: 50>=50, 40>=40, 30>=30.
            if (size.getHeight() >= height && size.getWidth() >= width && size.getDeep() >= deep)
            {
                temp = size;
            } else if (size.getHeight() >= height && size.getWidth() >= deep && size.getDeep() >= width)
            {
                temp = size;
            } else if (size.getHeight() >= width && size.getWidth() >= height && size.getDeep() >= deep)
            {
                temp = size;
            } else if (size.getHeight() >= width && size.getWidth() >= deep && size.getDeep() >= height)
            {
                temp = size;
            } else if (size.getHeight() >= deep && size.getWidth() >= width && size.getDeep() >= height)
            {
                temp = size;
            } else if (size.getHeight() >= deep && size.getWidth() >= height && size.getDeep() >= width)
            {
                temp = size;
            }

            if (null != temp)
            {
                if (null != newSize)
                {
                    Long volume = newSize.getDeep() * newSize.getHeight() * newSize.getWidth() * 1L;
                    Long tempVolume = temp.getDeep() * temp.getHeight() * temp.getWidth() * 1L;
                    // The strict comparison keeps the earlier of two equal-volume sizes in list
                    // order.
                    if (tempVolume < volume)
                    {
                        newSize = temp;
                    }
                } else
                {
                    newSize = temp;
                }
            }
        }

        return newSize;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getDeep() {
        return deep;
    }

    public void setDeep(Integer deep) {
        this.deep = deep;
    }
}
