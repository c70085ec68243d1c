package ui;

import res.R;

/** Texts of the bind hint screen. */
public final class StringRes {
    public static final int solutionTitle = R.string.account_solution_title;
}
