package com.bravazo.sharedlibrary;

import java.util.Comparator;

/**
 * Passes each comparison on to the wrapped comparator and logs the first time it breaks the
 * Comparator contract: a value that is not equal to itself, or two values whose order depends on
 * the side they are passed on. The wrapped comparator's answer is returned unchanged.
 */
public class ContractVerifyingComparator<T> implements Comparator<T> {
    private final Comparator<T> mComparator;
    private boolean mReported = false;

    public ContractVerifyingComparator(Comparator<T> comparator) {
        mComparator = comparator;
    }

    @Override
    public int compare(T a, T b) {
        int result = mComparator.compare(a, b);
        if (!mReported) {
            int reverse = mComparator.compare(b, a);
            if (Integer.signum(result) != -Integer.signum(reverse)) {
                report("not symmetric: compare(" + a + ", " + b + ") = " + result + ", compare(" + b + ", " + a + ") = " + reverse);
            }
            else if (mComparator.compare(a, a) != 0) {
                report("not reflexive: compare(" + a + ", " + a + ") != 0");
            }
        }
        return result;
    }

    private void report(String violation) {
        mReported = true;
        Logger.log("Sort comparator " + mComparator.getClass().getName() + " is " + violation, new IllegalStateException("Comparator contract violation"));
    }
}
