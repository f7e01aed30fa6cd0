/*
 * Checks that FeatureVector parses and prints a feature line, that LearningInstance treats only
 * positive relevance as faulty, and that the settings passed to learnWithOptions apply to that
 * call alone.
 */
package aml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LearningRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void featureVectorParsesALineAndWritesKeysInNumericOrder() {
		// Map equality ignores order, so only toString checks that keys print in numeric order 1,
		// 2, 10, whereas string order would put 10 before 2.
		FeatureVector v = new FeatureVector("2 qid:7 1:0.5 10:0.25 2:0.75 # x y Foo.bar()");

		assertEquals(Integer.valueOf(2), v.getRelevance());
		assertEquals("7", v.getQid());
		TreeMap<String, Double> features = new TreeMap<String, Double>();
		features.put("1", 0.5);
		features.put("2", 0.75);
		features.put("10", 0.25);
		assertEquals(features, v.getFeatures());
		assertEquals(Arrays.asList("x", "y", "Foo.bar()"), v.getInfo());
		// The vector ID is the last info token after '#'.
		assertEquals("Foo.bar()", v.getVectorID());
		assertEquals("2 qid:7 1:0.5 2:0.75 10:0.25 # x y Foo.bar()", v.toString());
	}

	@Test
	public void onlyPositiveRelevanceIsFaultyAndOptionsApplyToOneRunOnly() throws Exception {
		File data = tmp.newFolder("data");
		// Relevance 1 and 2 both count as faults, while 0 and -1 do not; the ground truth is keyed
		// by qid.
		Lib.writeText2File("1 qid:1 1:0.9 # a\n0 qid:1 1:0.1 # b\n-1 qid:1 1:0.2 # c", new File(data, "1.dat"));
		Lib.writeText2File("2 qid:2 1:0.8 # d\n0 qid:2 1:0.3 # e", new File(data, "2.dat"));
		LearningInstance instance = new LearningInstance(data.getPath(), 0.1, 0.0, 5);

		assertEquals(Collections.singleton("a"), instance.getGroundTruth().get("1"));
		assertEquals(Collections.singleton("d"), instance.getGroundTruth().get("2"));

		File out = new File(tmp.getRoot(), "out");
		instance.learnWithOptions(Arrays.asList("1"), Arrays.asList("2"), out.getPath(), 0.5, 0.0, 3, false);
		assertEquals(3, iterationLines(out));
		// Rerunning into the same folder gives 5 iteration lines, not 3 and not 8, so the
		// constructor's iteration count applies again and log.txt is replaced rather than appended
		// to.
		instance.learn(Arrays.asList("1"), Arrays.asList("2"), out.getPath(), false);
		assertEquals(5, iterationLines(out));
	}

	/**
	 * Counts the lines that start with "Iteration:" in out/log.txt, which is one line per training
	 * iteration.
	 */
	private static int iterationLines(File out) throws Exception {
		int n = 0;
		for (String line : Lib.readFile2Lines(new File(out, "log.txt")))
			if (line.startsWith("Iteration:"))
				n++;
		return n;
	}
}
