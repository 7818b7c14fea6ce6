/*
 * Synchronizes change data with Subversion by supplying an SVNRepositoryConnector to the shared
 * synchronizer base. The base obtains its repository connection from getRepositoryConnection,
 * which builds it from this synchronizer's profiling monitor and parallel task executor.
 * rescheduleDelay gives the wait before a rescheduled run: 500 ms when the test-mode toggle is
 * enabled, otherwise 10 seconds.
 */
package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import java.time.Duration;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Performs a synchronization of change data with a Subversion repository.
 */
public class SvnChangeSynchronizer extends RepositoryChangeSynchronizerBase {

    @StepParameterObject
    private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

    @Override
    protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
        return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
    }

    @Override
    protected Duration rescheduleDelay() {
        // The toggle is read on each call, so switching it takes effect at the next reschedule.
        boolean inTestMode = EFeatureToggle.ENABLE_TEST_MODE.isEnabled();
        if (inTestMode) {
            return Duration.ofMillis(500);
        } else {
            return Duration.ofSeconds(10);
        }
    }

}
