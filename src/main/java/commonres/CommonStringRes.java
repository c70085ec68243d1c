package commonres;

/** Texts shared by the account screens. */
public final class CommonStringRes {
    public static final int exitBindHint = R.string.account_exit_bind_hint;
}
