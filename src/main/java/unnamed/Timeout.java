package unnamed;

/** How long an I/O operation may wait; NONE never times out. */
public class Timeout {
    public static final Timeout NONE = new Timeout();
}
