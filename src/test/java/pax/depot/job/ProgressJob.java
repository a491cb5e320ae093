package pax.depot.job;

import sand.depot.job.BaseJob;

/**
 * A job of the tests, found in the organization's own job package: reports its progress, then answers with its
 * "answer" parameter.
 */
public class ProgressJob extends BaseJob {

	@Override
	public String run() throws Exception {
		updatePercent(100);
		return (String) getParam("answer");
	}
}
