/*
 * Builds open merge requests on demand from configured source/target branch pairs in an existing
 * local Git repository, with no remote service involved. Each pair's list index becomes the merge
 * request id: getAllOpenPlatformMergeRequests walks the whole list, while getPlatformMergeRequest
 * rebuilds a single entry by index. Pairs whose source branch cannot be resolved are dropped,
 * which leaves gaps in the ids. Roles rotate with id modulo 3, and creation times step back one
 * hour per id from a fixed update time.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestBuildPipelineInfo;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.GitRefUtils;
import com.melnevo.index.repository.git.GitUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides artificial merge requests for the configured source/target branch pairs of an existing local repository.
 * The user roles alternate between the provided merge requests.
 */
public class ArtificialMergeRequestProvider extends MergeRequestProvider<MergeRequest, MergeRequestBuildJob> {

    private final Repository repository;

    /**
     * Source branch comes first and target branch second; the index of a pair is its merge request
     * id.
     */
    private final PairList<String, String> branchNamesForMergeRequests;

    private final String repositoryPath;

    /** 2002-02-02T02:02:02Z */
    private static final long UPDATED_AT = Instant.parse("2002-02-02T02:02:02Z").toEpochMilli();

    /** One hour in milliseconds. */
    private static final long CREATION_INTERVAL_IN_MILLISECONDS = Duration.ofHours(1).toMillis();

    /**
     * Author when id % 3 is 0, sole assignee when it is 1 and sole reviewer when it is 2.
     */
    public static final MergeRequestUser AUTHOR = new MergeRequestUser(
            "alice.mock@example.com", "alice-mock", "Alice Mock"
    );

    /**
     * Author when id % 3 is 1 or 2, and sole assignee when it is 0 or 2.
     */
    public static final MergeRequestUser SECOND_AUTHOR = new MergeRequestUser(
            "bob.tester@example.com", "bob-tester", "Bob Tester"
    );

    private static final List<MergeRequestUser> REVIEWERS = List.of(
            new MergeRequestUser("carol.sample@example.com", "carol-sample", "Carol Sample"),
            new MergeRequestUser("dan.example@example.com", "dan-example", "Dan Example")
    );

    public ArtificialMergeRequestProvider(String repositoryPath, String repositoryUri,
                                          PairList<String, String> branchNamesForMergeRequests, List<String> buildJobsForMergeRequests,
                                          IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) throws URISyntaxException, RepositoryException, IOException {
        // Build jobs come from a handler built from the configured job names and the
        // include/exclude patterns.
        super(null, new ArtificialMergeRequestBuildJobHandler(buildIncludeExcludeRegexSupport, buildJobsForMergeRequests));
        this.repositoryPath = repositoryPath;
        // The URI must name a repository that already exists locally; failures while parsing or
        // opening it propagate from the constructor.
        repository = GitUtils.getExistingLocalRepository(UrlUtils.parseUri(repositoryUri));
        this.branchNamesForMergeRequests = new PairList<>(branchNamesForMergeRequests);
    }

    private List<MergeRequest> createArtificialMergeRequests() throws IOException {
        List<MergeRequest> mergeRequests = new ArrayList<>();
        // A pair that yields no merge request is skipped, so the result can be shorter than the
        // pair list.
        for (int i = 0; i < branchNamesForMergeRequests.size(); i++) {
            createMergeRequestForListItem(i).ifPresent(mergeRequests::add);
        }
        return mergeRequests;
    }

    /**
     * Both names are trimmed, so whitespace around configured values affects neither the ref
     * lookup nor the target branch name.
     */
    private Optional<MergeRequest> createMergeRequestForListItem(int i) {
        return createArtificialMergeRequest(i, branchNamesForMergeRequests.getFirst(i)
                .trim(), branchNamesForMergeRequests.getSecond(i)
                .trim());
    }

    @Override
    public @Nullable MergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
        // Ids at or beyond the pair count have no merge request, and an id within range still
        // yields null if its source branch does not resolve.
        if (id >= branchNamesForMergeRequests.size()) {
            return null;
        }
        // Rebuilding from the same index gives the same id, branches, timestamps and roles as the
        // full listing, as long as the source ref has not moved.
        return createMergeRequestForListItem((int) id).orElse(null);
    }

    private record ArtificialMergeRequestBuildJobAdapter(MergeRequestBuildJob buildJob)
            implements MergeRequestProvider.IMergeRequestBuildJobAdapter {

        @Override
        public EMergeRequestBuildStatus getStatus() {
            return buildJob.status();
        }

        @Override
        public @NonNull String getName() {
            return buildJob.name();
        }
    }

    @Override
    protected MergeRequestProvider.IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(
            MergeRequestBuildJob buildJob
    ) {
        return new ArtificialMergeRequestBuildJobAdapter(buildJob);
    }

    @Override
    protected List<MergeRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
        try {
            return createArtificialMergeRequests();
        } catch (IOException e) {
            // Wraps the I/O failure in the only checked exception this override declares.
            throw new ServiceCallException("Error creating artificial merge requests", e);
        }
    }

    /**
     * Creates an artificial merge request, returns an empty optional if the given source branch doesn't point to a valid ref.
     */
    private Optional<MergeRequest> createArtificialMergeRequest(
            long id, String sourceBranch, String targetBranch
    ) {
        // A lookup failure, a missing ref or a ref without a branch name each yield an empty
        // result instead of an exception.
        Ref branchRef;
        try {
            // JGit's findRef searches the usual ref prefixes, so a short name such as main can
            // match its full ref.
            branchRef = repository.findRef(sourceBranch);
        } catch (IOException e) {
            return Optional.empty();
        }
        if (branchRef == null) {
            return Optional.empty();
        }

        // The short branch name taken from the resolved ref, not the configured text, is used for
        // the title and the source branch.
        String sourceBranchName = GitRefUtils.getBranchNameFromRef(branchRef.getName()).orElse(null);
        if (sourceBranchName == null) {
            return Optional.empty();
        }

        /*
         * After x%3 operation, ids take values 0, 1 and 2. Therefore, we switch the user roles in different
         * combinations throughout the generated merge requests.
         */
        int role = (int) (id % 3);

        // Worked roles: id 0 gives author AUTHOR, assignee SECOND_AUTHOR and reviewers REVIEWERS;
        // id 1 gives SECOND_AUTHOR, AUTHOR and REVIEWERS; id 2 gives SECOND_AUTHOR, SECOND_AUTHOR
        // and AUTHOR; id 3 repeats id 0.
        MergeRequestUser author = role == 0 ? AUTHOR : SECOND_AUTHOR;
        List<MergeRequestUser> assignees = role == 1 ? List.of(AUTHOR) : List.of(SECOND_AUTHOR);
        List<MergeRequestUser> reviewers = role == 2 ? List.of(AUTHOR) : REVIEWERS;

        // The id is the pair's list index, which getPlatformMergeRequest relies on when it looks a
        // merge request up.
        MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryPath, id);

        // The source head is the hex id of the commit the source ref points to at call time, and
        // build pipeline info starts empty.
        return Optional.of(new MergeRequest(
                identifier, EMergeRequestStatus.OPEN, "Request to merge " + sourceBranchName + " into " + targetBranch,
                sourceBranchName, branchRef.getObjectId()
                .getName(), targetBranch,
                "https://mock-vcs.example", createdAtOf(id), UPDATED_AT,
                author, assignees, reviewers, MergeRequestBuildPipelineInfo.empty()
        ));
    }

    /** Generates monotonically decreasing creation timestamp for merge requests with increasing id. */
    private static long createdAtOf(long id) {
        // For example, id 0 gets exactly UPDATED_AT and id 3 gets three hours earlier, so higher
        // ids look older.
        return UPDATED_AT - id * CREATION_INTERVAL_IN_MILLISECONDS;
    }

    @Override
    protected MergeRequestProvider.IMergeRequestAdapter createMergeRequestAdapter(MergeRequest mergeRequest) {
        return new ArtificialMergeRequestAdapter(mergeRequest);
    }

    /**
     * Maps each interface getter directly onto the matching field of the wrapped merge request.
     */
    private record ArtificialMergeRequestAdapter(MergeRequest mergeRequest)
            implements MergeRequestProvider.IMergeRequestAdapter {

        @Override
        public MergeRequestIdentifier getIdentifier() {
            return mergeRequest.identifier;
        }

        @Override
        public EMergeRequestStatus getStatus() {
            return mergeRequest.status;
        }

        @Override
        public String getTitle() {
            return mergeRequest.title;
        }

        @Override
        public String getSourceBranch() {
            return mergeRequest.sourceBranch;
        }

        @Override
        public String getCommit() {
            return mergeRequest.sourceHead;
        }

        @Override
        public String getTargetBranch() {
            return mergeRequest.targetBranch;
        }

        @Override
        public String getUrl() {
            return mergeRequest.url;
        }

        @Override
        public Long getCreatedAt() {
            return mergeRequest.createdAt;
        }

        @Override
        public Long getUpdatedAt() {
            return mergeRequest.updatedAt;
        }

        @Override
        public MergeRequestUser getAuthor() {
            return mergeRequest.author;
        }

        @Override
        public List<MergeRequestUser> getReviewers() {
            return mergeRequest.reviewers;
        }

        @Override
        public List<MergeRequestUser> getAssignees() {
            return mergeRequest.assignees;
        }
    }

    /**
     * All merge requests come from one local repository, so none of them crosses repositories.
     */
    @Override
    protected boolean isCrossRepositoryMergeRequest(@NonNull MergeRequest mergeRequest) {
        return false;
    }

    @Override
    public String getRepositoryPath() {
        return repositoryPath;
    }
}
