/*
 * Runs Evaluate.main on folders of ranked lists, one tab-separated row per method with a name, a
 * score and an optional FAULT tag, and checks the top-N hit counts and the MAP written to the
 * result file.
 */
package aml;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scoresEveryListInTheFolderTreeButLogAndTime() throws Exception {
		File lists = tmp.newFolder("lists");
		// Faults are at ranks 1 and 4, so precision is 1/1 and 2/4, giving an average of 0.75 and
		// a top-1 hit.
		Lib.writeText2File("a\t0.9\tFAULT\nb\t0.5\nc\t0.4\nd\t0.3\tFAULT", new File(lists, "1.txt"));
		// The only fault is at rank 6, which gives an average precision of 1/6, counts for top 10
		// but not for top 5, and shows that subfolders are searched.
		Lib.writeText2File("a\t0.9\nb\t0.5\nc\t0.4\nd\t0.3\ne\t0.2\nf\t0.1\tFAULT", new File(lists, "sub/2.txt"));
		// Both of these files have a fault at rank 1, so scoring them would raise the top-1 count
		// above 1.
		Lib.writeText2File("a\t0.9\tFAULT", new File(lists, "sub/log.txt"));
		Lib.writeText2File("a\t0.9\tFAULT", new File(lists, "time.txt"));
		File result = new File(tmp.getRoot(), "result.txt");

		Evaluate.main(new String[] { "-i", lists.getPath(), "-o", result.getPath() });

		assertArrayEquals(new String[] { "top 1: 1", "top 5: 1", "top 10: 2", "MAP: " + (0.75 + 1.0 / 6) / 2, "" },
				Lib.readFile2Lines(result));
	}

	@Test
	public void aListWithNoFaultCountsAsZeroPrecision() throws Exception {
		File lists = tmp.newFolder("lists");
		Lib.writeText2File("a\t0.9\tFAULT\nb\t0.5", new File(lists, "1.txt"));
		// A list with no fault still counts in the mean with precision 0, so the MAP is (1 + 0) /
		// 2.
		Lib.writeText2File("a\t0.9\nb\t0.5", new File(lists, "2.txt"));
		File result = new File(tmp.getRoot(), "result.txt");

		Evaluate.main(new String[] { "-i", lists.getPath(), "-o", result.getPath() });

		assertArrayEquals(new String[] { "top 1: 1", "top 5: 1", "top 10: 1", "MAP: 0.5", "" }, Lib.readFile2Lines(result));
	}
}
