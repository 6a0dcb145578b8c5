package entry;

/**
 * A stretch awake within a sleep period, in minutes from the sleep time; endMinute is 0 while it is open.
 */
public final class Hole {

    public int startMinute;

    public int endMinute;

    public Hole(int startMinute, int endMinute) {
        this.startMinute = startMinute;
        this.endMinute = endMinute;
    }
}
