package pax.depot.job;

import sand.depot.job.BaseJob;

/**
 * A job of the tests, found in the organization's own job package: reports its progress, then answers with its
 * "answer" parameter, or with the login name of the user who saved its task when it has a "who" parameter.
 */
public class ProgressJob extends BaseJob {

	@Override
	public String run() throws Exception {
		// With a "who" parameter the answer is OK plus the saving user's login name, and "answer"
		// is ignored.
		updatePercent(100);
		if (getParam("who") != null)
			return OK + " " + currentUser().getString("loginname");
		return (String) getParam("answer");
	}
}
