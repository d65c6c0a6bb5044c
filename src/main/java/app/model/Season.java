/*
 * A season's id and year, listed by YearAdapter.
 */
package app.model;

public class Season {
    public long seasonId;
    public long year;
}
