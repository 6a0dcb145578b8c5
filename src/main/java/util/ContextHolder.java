package util;

/**
 * A pair of values.
 */
public final class ContextHolder {

    public Object first;

    public Object second;
}
