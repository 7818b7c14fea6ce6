/*
 * Describes the artificial merge request connector, which is offered only when the test-mode
 * feature toggle is on. It exposes multi-line options for source/target branch pairs and for build
 * job names. It fixes branching on and turns findings, test gap and commit alert integrations off,
 * and validate rejects configurations that change these or leave the pair list empty. The
 * configured values reach the merge request synchronizer as trigger parameters, and the descriptor
 * names the retriever, voting trigger and synchronizer classes that run the connector.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.common.BuildCompletenessConnectorModule;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.MetricBadgesConnectorModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.PairList;

@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_TEST_MODE)
public class ArtificialMergeRequestRepositoryConnectorDescriptor extends GitRepositoryManagementConnectorDescriptorBase {

    /**
     * Trigger parameter key under which the branch pairs are passed to the synchronizer.
     */
    public static final String BRANCHES_FOR_MERGE_REQUESTS_PARAMETER = "merge-request-branches";

    public static final String BRANCHES_FOR_MERGE_REQUESTS_OPTION = "Branches for artificial merge requests";

    /**
     * Serves both as the option label and as the trigger parameter key for the build jobs.
     */
    public static final String BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION = "Build jobs for artificial merge requests";

    /**
     * Each line holds one source -> target pair, and validate requires at least one.
     */
    @ConfigExposed(
            name = BRANCHES_FOR_MERGE_REQUESTS_OPTION,
            description = "A list of branches, for which artificial merge requests will be created. The format is <sourceBranch> -> <targetBranch> with one tuple per line.",
            multilineText = true,
            visibility = ConfigExposed.EConfigVisibility.ADVANCED
    )
    public PairList<String, String> branchesForMergeRequests = new PairList<>();

    @ConfigExposed(
            name = BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION,
            description = "A list of build jobs for artificial merge requests. One build job per line.",
            multilineText = true,
            visibility = ConfigExposed.EConfigVisibility.ADVANCED
    )
    public List<String> buildJobsForMergeRequests = new ArrayList<>();

    /**
     * Supplies the synchronizer trigger settings and derives the merge request polling interval.
     */
    @ExposeConnectorModule
    private final BuildCompletenessConnectorModule buildCompletenessModule = new BuildCompletenessConnectorModule();

    @ExposeConnectorModule
    private final MetricBadgesConnectorModule metricBadgesModule = new MetricBadgesConnectorModule();

    /**
     * Credentials are resolved without validation, and a trailing slash on the URL is kept.
     */
    @ExposeConnectorModule
    private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule.withoutValidation(
            CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH
    );

    public ArtificialMergeRequestRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);
        // These defaults match what validate demands, so a freshly created descriptor passes those
        // checks.
        branchingEnabled = true;
        findingsIntegrationEnabled = false;
        testGapIntegrationEnabled = false;
        commitAlertsIntegrationEnabled = false;

        // Hides the options for integrations that this connector turns off and rejects.
        hideOption("Enable Findings integration for merge requests");
        hideOption("Enable Commit Alerts for merge requests");
        hideOption("Aggregate Findings in Single Comment");
        autoExpose();
    }

    @Override
    protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
        // The credentials module resolves the account through the context's external account
        // provider.
        return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
    }

    @Override
    public void validate() throws ConnectorValidationException {
        // Base checks run first; the connector-specific checks below only add further failures.
        super.validate();

        if (!branchingEnabled) {
            throw new ConnectorValidationException("Branching must be enabled for this connector");
        }
        if (findingsIntegrationEnabled) {
            throw new ConnectorValidationException("Findings integration is not supported for this connector");
        }
        if (commitAlertsIntegrationEnabled) {
            throw new ConnectorValidationException("Commit alerts integration is not supported for this connector");
        }
        // An empty pair list would produce no merge requests, so it is rejected.
        if (branchesForMergeRequests.isEmpty()) {
            throw new ConnectorValidationException("At least one branch for artificial merge requests is needed");
        }
    }

    @Override
    public String getPathSuffix() {
        // The repository path doubles as the path suffix.
        return repositoryPath;
    }

    @Override
    public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        return ArtificialMergeRequestVotingTrigger.class;
    }

    @Override
    public Class<ArtificialMergeRequestSynchronizer> getPullRequestSynchronizerClass() {
        return ArtificialMergeRequestSynchronizer.class;
    }

    @Override
    protected void setPullRequestSynchronizerParameters(
            TriggerBuilder<? extends MergeRequestSynchronizerBase<?, ?>> trigger
    ) throws ProjectConfigurationException {
        // Base parameters are set first, then the build completeness settings, then this
        // connector's own values.
        super.setPullRequestSynchronizerParameters(trigger);
        buildCompletenessModule.applyToPullRequestSynchronizerTrigger(trigger);
        // The keys mix a constant, the build job option label and literal strings, so changing one
        // changes the name under which the trigger carries that value.
        trigger.setTriggerParameter(BRANCHES_FOR_MERGE_REQUESTS_PARAMETER, ITriggerParameter.of(branchesForMergeRequests));
        trigger.setTriggerParameter("Repository Path", repositoryPath);
        trigger.setTriggerParameter("repository-uri", getRepositoryUri().toString());
        trigger.setTriggerParameter("default-branch-name", defaultBranchName);
        trigger.setTriggerParameter(BUILD_JOBS_FOR_MERGE_REQUESTS_OPTION, ITriggerParameter.of(buildJobsForMergeRequests));
    }

    @Override
    protected Duration getPullRequestSynchronizerPollingInterval() {
        // The module derives the effective interval from the configured merge request polling
        // interval.
        return buildCompletenessModule.derivePollingInterval(mergeRequestPollingInterval);
    }

    @Override
    protected String getCommitLinkTemplate() throws ConnectorValidationException {
        return "https://mock-vcs.example/link?c={commitId}";
    }

    /**
     * Links point at a fixed mock host, with {commitId} and {mergeRequestId} as placeholders.
     */
    @Override
    protected String getCommitInMergeRequestLinkTemplate() {
        return "https://mock-vcs.example/link?c={commitId}&m={mergeRequestId}";
    }

    /**
     * The empty body means no exclude-branch value is rejected here.
     */
    @Override
    protected void validateExcludeBranches() {
        // Any excluded branches are accepted.
    }

    @Override
    public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
        return ArtificialMergeRequestChangeRetriever.class;
    }
}
