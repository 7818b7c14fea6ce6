package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import com.melnevo.index.repository.git.GitRefUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.project.branch_tags.BranchTagSupplier;
import com.melnevo.service.repository.BranchesInfo;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * A service that gives information about the branches in the project repository.
 */
@Path("api/projects/{project}/branches")
public class ProjectBranchesService extends ApiBase {

    private static final String GET_BRANCHES_WITH_PAGINATION_DESCRIPTION = "Returns the specified range of sorted branches (or all if no range specified), " +
            "including/excluding deleted/anonymous branches or the sorted filtered branches based on the defined branchesFilter/regexFilter as BranchesInfo.";

    /**
     * GET-based handler for retrieving the branch information.
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_5_3_0, deprecatedSince = EMelnevoVersion.VERSION_6_5_0)
    @Operation(summary = "Get branches info", description = "Gets the branches info containing " +
            "a branch alias specific to the requesting user for the precommit branch.", tags = "Project")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
    public Legacy64BranchesInfo getBranches() throws StorageException {
        // The legacy endpoint lists deleted branches next to live ones and adds up to five recent
        // branches, but never separates anonymous or virtual branches.
        ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class, null);
        UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex = openProjectIndex(UserRecentlyInteractedBranchesIndex.class, null);
        return getBranchesInfo(getPermissions(), getUser(), projectRepositoryChangeIndex, userRecentlyInteractedBranchesIndex);
    }

    /**
     * Takes the permissions as a parameter, yet the live set below is computed with
     * getPermissions() instead, so both must stay the same object for the live and deleted lists
     * to agree.
     */
    private Legacy64BranchesInfo getBranchesInfo(ServicePermissions servicePermissions, User currentUser,
                                                 ProjectRepositoryChangeIndex projectRepositoryChangeIndex, UserRecentlyInteractedBranchesIndex userRecentlyInteractedBranchesIndex) throws StorageException {
        ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
        Set<String> allBranches = filterHiddenBranches(servicePermissions, repositoryStatus.getBranchNames(), currentUser.getUsername());
        Set<String> liveBranches = getLiveBranches(getPermissions(), repositoryStatus, currentUser.getUsername());
        // Recent branches are limited to live, visible branches and capped at five, keeping the
        // order in which the index returns them.
        List<String> recentBranches = userRecentlyInteractedBranchesIndex.getRecentlyInteractedBranches(currentUser)
                .stream().filter(liveBranches::contains).limit(ProjectRecentBranchesService.MAX_RECENT_BRANCHES)
                .collect(Collectors.toList());
        return new Legacy64BranchesInfo(
                repositoryStatus.getDefaultBranchName(),
                CollectionUtils.sort(liveBranches, NumbersAwareStringComparator.INSTANCE),
                CollectionUtils.sort(CollectionUtils.differenceSet(allBranches, liveBranches), NumbersAwareStringComparator.INSTANCE),
                recentBranches);
    }

    /**
     * GET-based handler for retrieving the branch information with pagination and filtering support
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
    @Operation(summary = "Get branches", description = GET_BRANCHES_WITH_PAGINATION_DESCRIPTION, tags = "Project")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
    public BranchesInfo getBranchesGetRequest(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException {

        // Visibility filtering comes first, so neither the branch filter nor the regex can ever
        // expose another user's precommit branch.
        BranchesInfo branchesInfo = getBranchesInfo(getPermissions(), branchesServiceRequestOptions.isOnlyLive(),
                openProjectIndex(ProjectRepositoryChangeIndex.class, null), getUser().getUsername());

        List<String> branchesFilter = branchesServiceRequestOptions.getBranchesFilter();
        // An explicit branch list wins over pagination and the regex: when it is given, offset,
        // limit and regexFilter are ignored. A null or empty list falls through to pagination.
        if (branchesFilter != null && !branchesFilter.isEmpty()) {
            return getSortedAndFilteredBranchesInfo(branchesInfo, branchesFilter);
        }
        return getSortedAndPaginatedBranchesInfo(branchesInfo, branchesServiceRequestOptions);
    }

    /**
     * POST-based handler for retrieving the branch information.
     */
    @POST
    @PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
    @Operation(summary = "Get branches", description = GET_BRANCHES_WITH_PAGINATION_DESCRIPTION, tags = "Project")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public BranchesInfo getBranchesPostRequest(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException {
        // Shares the GET logic, but has no @Cache, so POST responses get no ETag caching.
        return getBranchesGetRequest(branchesServiceRequestOptions);
    }

    /**
     * Returns the branches info with the branches visible to the current user.
     */
    public static BranchesInfo getBranchesInfo(ServicePermissions servicePermissions, boolean isOnlyLive, ProjectRepositoryChangeIndex projectRepositoryChangeIndex, String currentUser) throws StorageException {
        ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
        Set<String> allBranches = filterHiddenBranches(servicePermissions, repositoryStatus.getBranchNames(), currentUser);
        Set<String> liveBranches = getLiveBranches(servicePermissions, repositoryStatus, currentUser);
        // Virtual branches come from the unfiltered branch names, because filterHiddenBranches
        // removes them from allBranches.
        Set<String> virtualBranches = getVirtualBranches(repositoryStatus.getBranchNames());

        // Filled as a side effect by both getNonAnonymousBranches calls, so it ends up holding
        // anonymous branches from both the live and the deleted sets.
        Set<String> anonymousBranches = new HashSet<>();

        Set<String> nonAnonymousLiveBranches = getNonAnonymousBranches(liveBranches, anonymousBranches);
        Set<String> nonAnonymousDeletedBranches = getNonAnonymousBranches(
                CollectionUtils.differenceSet(allBranches, liveBranches), anonymousBranches);

        BranchesInfo branchesInfo = new BranchesInfo();
        branchesInfo.addLiveBranches(nonAnonymousLiveBranches);
        // With isOnlyLive, anonymous live branches are left out as well, not just deleted ones.
        if (!isOnlyLive) {
            branchesInfo.addDeletedBranches(nonAnonymousDeletedBranches);
            branchesInfo.addAnonymousBranches(anonymousBranches);
            branchesInfo.addVirtualBranches(virtualBranches);
        }

        return branchesInfo;
    }

    /** Adds the tags that the supplier gives for each branch of the branches info to it. */
    public static void populateBranchTags(BranchesInfo branchesInfo, BranchTagSupplier branchTagSupplier) {
        for (String branchName : branchesInfo.getAllBranches()) {
            branchesInfo.addBranchTags(branchName, branchTagSupplier.getTags(branchName));
        }
    }

    private static Set<String> getVirtualBranches(Set<String> branchNames) {
        return CollectionUtils.filterToSet(branchNames, ProjectBranchesService::isVirtualBranch);
    }

    /**
     * All live branches including the default branch and the precommit branches visible to the current user.
     */
    public static Set<String> getLiveBranches(ServicePermissions servicePermissions, ProjectRepositoryStatus repositoryStatus, String currentUser) {
        Set<String> allBranches = filterHiddenBranches(servicePermissions, repositoryStatus.getBranchNames(), currentUser);
        // Branches are added to and removed from this set in place, so the status object must
        // return a set that can be modified.
        Set<String> liveBranches = repositoryStatus.getLiveBranchNames();
        // The default branch and the visible precommit branches always count as live, even when
        // the status does not list them. The retainAll below then drops any of them that are
        // unknown or hidden.
        liveBranches.add(repositoryStatus.getDefaultBranchName());
        liveBranches.addAll(CollectionUtils.filter(allBranches, PreCommitUtils::isPrecommitBranch));
        // keep only branches that are known to the repository and not hidden
        liveBranches.retainAll(allBranches);
        return liveBranches;
    }

    /**
     * Don't show precommit branches of other users or virtual branches
     */
    private static Set<String> filterHiddenBranches(ServicePermissions servicePermissions, Set<String> branches, String currentUser) {
        return CollectionUtils.filterToSet(branches, branch -> {
            if (PreCommitUtils.isPrecommitBranch(branch)) {
                // Administrators see every user's precommit branches. Everyone else sees only
                // precommit branches whose embedded user name equals their own.
                return servicePermissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
                        || PreCommitUtils.extractPreCommitUserName(branch).equals(currentUser);
            }
            // This check runs only for non-precommit names, so a precommit branch is never removed
            // for being virtual.
            return !isVirtualBranch(branch);
        });
    }

    private static boolean isVirtualBranch(String branch) {
        return SpecItemIndex.isRequirementsManagementConnectorBranch(branch);
    }

    /**
     * Returns set of non-anonymous branch names from input set of branch names.
     */
    private static Set<String> getNonAnonymousBranches(Set<String> sourceBranches, Set<String> anonymousBranches) {
        Set<String> result = new HashSet<>();
        for (String branchName : sourceBranches) {
            if (GitRefUtils.isAnonymousBranchName(branchName)) {
                anonymousBranches.add(branchName);
            } else {
                result.add(branchName);
            }
        }
        return result;
    }

    /**
     * Returns only those elements belonging to branchesFilter from branchesInfo parameter.
     */
    private static BranchesInfo getSortedAndFilteredBranchesInfo(BranchesInfo branchesInfo, List<String> branchesFilter) {
        // retrieve all available (unsorted) branches
        List<String> liveBranches = branchesInfo.getLiveBranches();
        List<String> deletedBranches = branchesInfo.getDeletedBranches();
        List<String> anonymousBranches = branchesInfo.getAnonymousBranches();
        List<String> virtualBranches = branchesInfo.getVirtualBranches();

        // filter based on branches filter and build filtered branches info
        BranchesInfo filteredBranchesInfo = new BranchesInfo();
        // Only names present in both lists are returned, so names in the filter that do not exist
        // or are not visible are dropped silently.
        filteredBranchesInfo.addLiveBranches(CollectionUtils.intersectionSet(branchesFilter, liveBranches));
        filteredBranchesInfo.addDeletedBranches(CollectionUtils.intersectionSet(branchesFilter, deletedBranches));
        filteredBranchesInfo.addAnonymousBranches(CollectionUtils.intersectionSet(branchesFilter, anonymousBranches));
        filteredBranchesInfo.addVirtualBranches(CollectionUtils.intersectionSet(branchesFilter, virtualBranches));
        filteredBranchesInfo.sortBranches();

        return filteredBranchesInfo;
    }

    /**
     * Returns sorted and paginated branches info.
     */
    public static BranchesInfo getSortedAndPaginatedBranchesInfo(BranchesInfo branchesInfo,
                                                           BranchesServiceRequestOptions branchesServiceRequestOptions) {
        // branch filtering
        Pattern regexFilter = branchesServiceRequestOptions.getRegexFilter();
        if (regexFilter != null) {
            branchesInfo = searchBranches(regexFilter, branchesInfo);
        }

        // do not process further if offset is greater than number of available branch names.
        if (branchesServiceRequestOptions.getStartOffset() >= branchesInfo.getCurrentBranchesCount()) {
            return new BranchesInfo();
        }

        // sort branches
        branchesInfo.sortBranches();

        return getPaginatedBranchesInfo(branchesServiceRequestOptions, branchesInfo);
    }

    /**
     * Returns paginated branches info.
     */
    private static BranchesInfo getPaginatedBranchesInfo(BranchesServiceRequestOptions branchesServiceRequestOptions,
                                                         BranchesInfo branchesInfo) {
        int endOffset = branchesServiceRequestOptions.getStartOffset() + branchesServiceRequestOptions.getLimit();
        // A limit of 0 means no limit: all branches from the start offset on are returned.
        if (endOffset > branchesInfo.getCurrentBranchesCount() || branchesServiceRequestOptions.getLimit() == 0) {
            // limit exceed branches size so considering all the branches info after offset
            endOffset = branchesInfo.getCurrentBranchesCount();
        }

        int startOffset = branchesServiceRequestOptions.getStartOffset();
        return getPaginatedBranchesInfo(startOffset, endOffset, branchesInfo);
    }

    /**
     * Processes branches info (liveBranches, deletedBranches, anonymousBranches, virtualBranches) and returns
     * paginated branches details.
     */
    private static BranchesInfo getPaginatedBranchesInfo(int startOffset, int endOffset, BranchesInfo branchesInfo) {
        // The categories are concatenated in the order live, deleted, anonymous, virtual, and one
        // window [startOffset, endOffset) is sliced out of them.
        BranchesInfo paginatedBranchesInfo = new BranchesInfo();

        /*
         Configures a list of pairs, each consisting of:
            - a list of branches and a consumer used to store the branches in the provided paginated info class.
         The categories are processed in this order.
        */
        PairList<List<String>, Consumer<List<String>>> branchesWithApplier = new PairList<>();
        branchesWithApplier.add(branchesInfo.getLiveBranches(), paginatedBranchesInfo::addLiveBranches);
        branchesWithApplier.add(branchesInfo.getDeletedBranches(), paginatedBranchesInfo::addDeletedBranches);
        branchesWithApplier.add(branchesInfo.getAnonymousBranches(), paginatedBranchesInfo::addAnonymousBranches);
        branchesWithApplier.add(branchesInfo.getVirtualBranches(), paginatedBranchesInfo::addVirtualBranches);

        for (Pair<List<String>, Consumer<List<String>>> branchAndConsumer : branchesWithApplier) {
            List<String> branchesList = branchAndConsumer.getFirst();
            Consumer<List<String>> paginatedBranchesConsumer = branchAndConsumer.getSecond();

            // skip branches by start-offset
            if (endOffset > 0 && startOffset < branchesList.size()) {
                // get subset of branches as per offset and update end-offset for rest of the branches
                int branchesEndOffset = Math.min(endOffset, branchesList.size());
                paginatedBranchesConsumer.accept(branchesList.subList(startOffset, branchesEndOffset));
                // Subtracting the whole category size turns endOffset into the remainder for the
                // next category. Example: live=3, deleted=4, start=1, end=5 gives live[1..3) and
                // deleted[0..2).
                endOffset -= branchesEndOffset;
                // reset start-offset to begin on the subsequent branches category
                startOffset = 0;
            }

            // decrement start-offset and end-offset as per branches in current category to reach start-offset
            // (if start-offset used for subset of branches already then it is set to zero during
            //      subset processing i.e. then skip below code.)
            if (startOffset != 0) {
                // Once startOffset passes this category, both offsets are moved past it. Example:
                // live=3, start=4, end=6 becomes start=1, end=3 for the deleted list.
                startOffset -= branchesList.size();
                endOffset -= branchesList.size();
            }
        }

        return paginatedBranchesInfo;
    }

    /**
     * Search for all branches containing query in the branch name.
     */
    private static BranchesInfo searchBranches(Pattern query, BranchesInfo branchesInfo) {
        BranchesInfo matchingBranchesInfo = new BranchesInfo();
        matchingBranchesInfo.addLiveBranches(getFilteredBranches(query, branchesInfo.getLiveBranches()));
        matchingBranchesInfo.addDeletedBranches(getFilteredBranches(query, branchesInfo.getDeletedBranches()));
        matchingBranchesInfo.addAnonymousBranches(getFilteredBranches(query, branchesInfo.getAnonymousBranches()));
        matchingBranchesInfo.addVirtualBranches(getFilteredBranches(query, branchesInfo.getVirtualBranches()));
        return matchingBranchesInfo;
    }

    /**
     * Method filters and collects the branches based on search query.
     */
    private static Set<String> getFilteredBranches(Pattern query, List<String> branches) {
        // The branch name is lowercased but the pattern is not, so a pattern with uppercase
        // letters can only match the precommit phrase below.
        return branches.stream()
                .filter(branch -> query.matcher(branch.toLowerCase()).find() ||
                        // Precommit branches also match if the search query matches "My precommit branch".
                        PreCommitUtils.isPrecommitBranch(branch) &&
                                query.matcher("My precommit branch".toLowerCase()).find())
                .collect(Collectors.toSet());
    }
}
