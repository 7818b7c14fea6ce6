package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/**
 * A meta-timestamp interpretation that adds some milliseconds to the time computed by the delegate interpretation.
 */
public class TimestampAdjustmentDecorator implements ITimestampInterpretation {

    /** The interpretation whose result is adjusted. */
    private final ITimestampInterpretation delegate;

    /** Constructor. */
    public TimestampAdjustmentDecorator(ITimestampInterpretation delegate) {
        this.delegate = delegate;
    }

    @Override
    public long interpretTimestamp(String value, String branchName) throws RepositoryException {
        // Every decorated interpretation shifts the delegate result by 20 milliseconds later; e.g.
        // a commit time of 1000 ms becomes 1020 ms.
        return delegate.interpretTimestamp(value, branchName) + 20;
    }

    @Override
    public void close() {
        // Forwards close so the wrapped interpretation can release what it holds.
        delegate.close();
    }
}
