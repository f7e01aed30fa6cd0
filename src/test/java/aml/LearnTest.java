/*
 * Builds four synthetic bugs of three methods each, in which feature 1 equals the fault label, and
 * runs Learn.main with two folds. It then checks each fold's files, the iteration log, the row
 * tags and the score order. Finally it feeds the whole output tree to Evaluate to confirm that
 * every test bug ranks its faulty method first.
 */
package aml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LearnTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trainsEachFoldAndRanksTheFaultyMethodFirst() throws Exception {
		File data = tmp.newFolder("data");
		// Feature 1 marks the faulty method m0; feature 2 is noise.
		double[][] noise = { { 0.2, 0.9, 0.4 }, { 0.5, 0.1, 0.8 }, { 0.3, 0.7, 0.6 }, { 0.6, 0.2, 0.9 } };
		for (int b = 0; b < 4; b++) {
			StringBuilder lines = new StringBuilder();
			for (int m = 0; m < 3; m++)
				lines.append((m == 0 ? 1 : 0) + " qid:" + b + " 1:" + (m == 0 ? 1 : 0) + " 2:" + noise[b][m] + " # b" + b + " m" + m + "\n");
			Lib.writeText2File(lines.toString().trim(), new File(data, "b" + b + ".dat"));
		}
		File out = new File(tmp.getRoot(), "out");

		// The assertions expect fold f to test bugs bf and b(f+2), which means the bug keys are
		// taken in the order b0 to b3 and split by position mod 2.
		Learn.main(new String[] { "-i", data.getPath(), "-o", out.getPath(), "-k", "2" });

		for (int f = 0; f < 2; f++) {
			File fold = new File(out, "fold" + f);
			List<String> names = new ArrayList<String>(Arrays.asList(fold.list()));
			names.sort(null);
			// Each fold holds one ranked list per test bug plus log.txt and time.txt.
			assertEquals(Arrays.asList("b" + f + ".txt", "b" + (f + 2) + ".txt", "log.txt", "time.txt"), names);
			String log = Lib.readFile2String(new File(fold, "log.txt").getPath());
			// No -n is passed, so this relies on the default run reaching iteration 20; the
			// trailing space stops a line such as "Iteration: 200" from matching.
			assertTrue(log.contains("Iteration: 20 ") && log.contains("Learned weights:"));
			for (String bug : Arrays.asList("b" + f, "b" + (f + 2))) {
				String[] rows = Lib.readFile2Lines(new File(fold, bug + ".txt"));
				assertEquals(3, rows.length);
				assertEquals("m0", rows[0].split("\t")[0]);
				List<String> methods = new ArrayList<String>();
				for (int r = 0; r < rows.length; r++) {
					String[] cols = rows[r].split("\t");
					methods.add(cols[0]);
					// Only the m0 row may carry FAULT as its third column.
					assertEquals(cols[0].equals("m0"), cols.length == 3 && cols[2].equals("FAULT"));
					// Scores must fall strictly down the list, so a tie fails the test.
					if (r > 0)
						assertTrue(Double.parseDouble(rows[r - 1].split("\t")[1]) > Double.parseDouble(cols[1]));
				}
				methods.sort(null);
				assertEquals(Arrays.asList("m0", "m1", "m2"), methods);
			}
		}

		File result = new File(tmp.getRoot(), "result.txt");
		Evaluate.main(new String[] { "-i", out.getPath(), "-o", result.getPath() });
		// A count of 4 means all four test bugs across both folds put m0 first.
		assertEquals("top 1: 4", Lib.readFile2Lines(result)[0]);
	}
}
