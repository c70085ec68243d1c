package res;

/** Views by id, by the names the account screens use. */
public final class Ids {
    public static final int fragmentContainer = R.id.fl_container;
}
