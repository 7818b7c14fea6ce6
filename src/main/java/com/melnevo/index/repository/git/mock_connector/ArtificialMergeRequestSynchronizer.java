/*
 * Supplies the merge request synchronization base with an artificial merge request provider and
 * the change retriever class it uses. createMergeRequestProvider builds a new provider on each
 * call from fields that the step framework fills from step parameters. The same repository path
 * goes into the provider's merge request identifiers and is returned by getRepositoryPath, so both
 * report the same repository.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that synchronizes the artificial merge requests. Its parameters are filled from
 * the trigger parameters the connector descriptor sets.
 */
@AnalysisStep
public class ArtificialMergeRequestSynchronizer extends
        MergeRequestSynchronizerBase<ArtificialMergeRequestProvider, MergeRequest> {

    @StepParameter("repository-uri")
    private String repositoryUri;

    /**
     * Each pair gives a source branch first and a target branch second. The provider trims both
     * and uses the list index as the merge request id, so reordering the pairs changes which id
     * each merge request gets.
     */
    @StepParameter(ArtificialMergeRequestRepositoryConnectorDescriptor.BRANCHES_FOR_MERGE_REQUESTS_PARAMETER)
    private PairList<String, String> branchesForMergeRequestsInput;

    /**
     * This path becomes the repository part of every generated merge request identifier, and
     * getRepositoryPath returns it unchanged.
     */
    @StepParameter("Repository Path")
    private String repositoryPath;

    /**
     * The provider hands these build job names, together with the build include/exclude patterns,
     * to its build job handler.
     */
    @StepParameter(ArtificialMergeRequestRepositoryConnectorDescriptor.BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION)
    private List<String> buildJobsForMergeRequestsInput;

    /**
     * The "build-" prefix selects the build include/exclude pattern parameters.
     */
    @StepParameterObject(namePrefix = "build-")
    private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport =
            new IncludeExcludeStepParameter<>(IncludeExcludeRegexSupport::new);

    @Override
    protected ArtificialMergeRequestProvider createMergeRequestProvider()
            throws StorageException, ServiceCallException {
        // Configuration and repository failures are wrapped as StorageException, the only checked
        // type this method may throw.
        try {
            return new ArtificialMergeRequestProvider(repositoryPath, repositoryUri, branchesForMergeRequestsInput,
                    buildJobsForMergeRequestsInput, buildPatternSupport.get());
        } catch (URISyntaxException | RepositoryException | IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    protected String getRepositoryPath() {
        return repositoryPath;
    }

    @Override
    protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
        // This retriever reads the repository through a plain Git connector whose parameters also
        // come from the step configuration.
        return ArtificialMergeRequestChangeRetriever.class;
    }
}
