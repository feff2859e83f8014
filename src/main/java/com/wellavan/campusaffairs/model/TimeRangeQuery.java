package com.wellavan.campusaffairs.model;

import java.util.ArrayList;

/**
 * Time range query object; used to query the database based on starting and
 * end times
 */
public class TimeRangeQuery {

    private long start, end;
    private String selection, name;
    private boolean done;
    private int type;
    private ArrayList<String> args;

    /**
     * Constructor
     *
     * @param type  Query type, see {@link #getType()}
     * @param name  Name of query
     * @param start Start time, or -1 for no lower bound
     * @param end   End time, or -1 for no upper bound
     */
    public TimeRangeQuery(int type, String name, long start, long end) {
        this.type = type;
        this.name = name;
        this.start = start;
        this.end = end;
        done = false;
        args = new ArrayList<String>();
        // start -1 is tested first, so it takes precedence even when end is also -1. Each fragment
        // begins with " and " so it can be appended to an existing selection.
        if (this.start == -1) {
            selection = String.format(" and %s < ?", "time");
            args.add(String.valueOf(this.end));
        } else {
            if (this.end == -1) {
                selection = String.format(" and %s >= ?", "time");
                args.add(String.valueOf(this.start));
            } else {
                // BETWEEN includes both ends. Example: start 100 and end 200 give args
                // ["100","200"].
                selection = String.format(" and %s BETWEEN ? AND ?", "time");
                args.add(String.valueOf(this.start));
                args.add(String.valueOf(this.end));
            }
        }
    }

    public int getType() {
        return type;
    }

    public String[] prepareArgs(int type) {
        // The type goes in front of the time values to match the placeholder order. Each call
        // inserts another leading entry. Example: prepareArgs(3) on the above returns
        // ["3","100","200"].
        args.add(0, String.valueOf(type));
        String[] ret = new String[args.size()];
        return args.toArray(ret);
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public boolean isDone() {
        return done;
    }

    public void markDone() {
        done = true;
    }

    public String getSelection() {
        return selection;
    }
}
