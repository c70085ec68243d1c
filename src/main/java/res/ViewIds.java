package res;

/** Views looked up by id, by the names the code uses. */
public final class ViewIds {
    public static final int lastTimeText = R.id.tv_last_time;
}
