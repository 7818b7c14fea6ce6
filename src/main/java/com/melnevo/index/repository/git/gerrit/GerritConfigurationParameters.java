package com.melnevo.index.repository.git.gerrit;

/**
 * The connector options that control what Melnevo uploads to Gerrit.
 *
 * @param ignoreYellowFindingsForVotes
 *            whether yellow findings do not lead to a negative vote
 * @param ignoreYellowFindingsForComments
 *            whether yellow findings are not commented
 * @param detailedLineComments
 *            whether findings are posted as line comments
 * @param votingEnabled
 *            whether Melnevo votes on the review label (otherwise it only comments)
 */
public record GerritConfigurationParameters(boolean ignoreYellowFindingsForVotes,
		boolean ignoreYellowFindingsForComments, boolean detailedLineComments, boolean votingEnabled) {
}
