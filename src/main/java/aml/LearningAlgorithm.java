/*
 * Trains one weight per score table in dataMap, where table i maps bug to method to score and the
 * combined score of a bug/method pair is the weighted sum. process splits the training and test
 * bugs into faulty pairs (ground truth methods) and non-faulty pairs. It then runs iMax epochs of
 * stochastic gradient descent on logistic loss with L2 regularization. After each epoch it prints
 * or logs the train and test loss. It then writes the weights, the elapsed time and one descending
 * ranked list per test bug into outputFolder. The seeded RANDOM is shared static state, so results
 * depend on every earlier call that used it.
 */
package aml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.time.StopWatch;

/**
 * Learns weights that combine per-component scores of bug/method pairs
 * with logistic regression trained by gradient descent.
 */

public class LearningAlgorithm {

	private static final long SEED = 8L;
	private static final Random RANDOM = new Random(SEED);
	// Balanced dataset or not

	private static final boolean BALANCE = true;

	protected static void process(List<String> testBugs, List<String> trainBugs, Double learningRate,
			Double regularization, Integer iMax, Map<String, List<String>> methodListMap,
			Map<String, Set<String>> groundTruthMap, List<Map<String, Map<String, Double>>> dataMap, 
			String outputFolder, boolean echo) throws IOException {
	
		StopWatch watch = new StopWatch();
		
		watch.start();
		System.out.println("Learning Rate: "+learningRate + " Regularization: " + regularization + " max_iteration: " + iMax);
		
		
		Lib.initializeFolder(outputFolder);
		
		// Autoflush is on, so each println reaches the log file as the epochs run.
		PrintWriter logWriter = new PrintWriter(new BufferedWriter(new FileWriter(outputFolder+ File.separator + "log.txt")), true);

		// create faulty pairs
		List<BugMethodPair> faultyPairs = createFaultyPairs(trainBugs, groundTruthMap);

		// create nonFaulty pair

		List<BugMethodPair> nonFaultyPairs = createNonFaultyPairs(trainBugs, methodListMap, groundTruthMap);

		// Create training and test data sets
		List<BugMethodPair> traindataPairs = new ArrayList<BugMethodPair>(faultyPairs.size() + nonFaultyPairs.size());
		traindataPairs.addAll(faultyPairs);
		traindataPairs.addAll(nonFaultyPairs);

		List<BugMethodPair> testdataPairs = new LinkedList<BugMethodPair>();
		testdataPairs.addAll(createFaultyPairs(testBugs, groundTruthMap)); // faulty
																		// methods
																		// for
																		// test
		testdataPairs.addAll(createNonFaultyPairs(testBugs, methodListMap, groundTruthMap)); // non-faulty
																							// methods
																							// for
																							// test

		// shuffle the training pairs
		Collections.shuffle(faultyPairs, RANDOM);
		// Shuffling happens once and after traindataPairs was filled, so every epoch visits the
		// same order and the loss sets are unaffected.
		Collections.shuffle(nonFaultyPairs, RANDOM);

		// get max traindata size to fix training iteration;

		Integer totalOperation = null;
	
		// Twice the larger class size gives an equal number of steps for each class. Example: 3
		// faulty and 50 non-faulty pairs give 100 steps, 50 from each class.
		totalOperation = Math.max(nonFaultyPairs.size(), faultyPairs.size()) * 2;

		// traning set
		List<BugMethodPair> majority = nonFaultyPairs;
		List<BugMethodPair> minority = faultyPairs;

		// On a tie the non-faulty pairs stay the majority.
		if (majority.size() < minority.size()) {
			List<BugMethodPair> t = majority;
			majority = minority;
			minority = t;
			System.out.println("Faulty pairs are majority");
		}

		double[] weights = new double[dataMap.size()];
		// With all weights zero, the logistic value is 0.5 for every pair in the first step.
		Arrays.fill(weights, 0);

		// gradient descent optimization
		Double trainLoss = null;
		Double testLoss = null;
		Double previousTestLoss = null;
		Double previousTrainLoss = null;

		for (int iteration = 1; iteration <= iMax; iteration++) {
		
			int faultyIndex = 0; // track faulty file index for faulty remedy
			int nonFaultyIndex = 0; /// track index of non faulty data

			for (int k = 0; k < totalOperation; k++) {
				// pick the next training pair
				Double yValue = null;
				BugMethodPair pair = null;

				if (BALANCE) {// if true, use balance data

					// Even steps take the minority and odd steps the majority. There are exactly
					// majority.size() odd steps, so nonFaultyIndex never runs past the list, and
					// both indexes restart each epoch.
					if (k % 2 == 0) {
						int index = faultyIndex++;
						// After each minority pair has been used once, picks become random with
						// replacement; an empty minority makes nextInt(0) throw.
						if (index >= minority.size())
							index = RANDOM.nextInt(minority.size());

						pair = minority.get(index);

					}

					else {
						pair = majority.get(nonFaultyIndex++);
					}

				} else { // Train random Pair in each iteration

					int datasize = faultyPairs.size() + nonFaultyPairs.size();
					int rindex = RANDOM.nextInt(datasize);

					if (rindex < faultyPairs.size())
						pair = faultyPairs.get(rindex);
					else {
						rindex -= faultyPairs.size();
						pair = nonFaultyPairs.get(rindex);
					}

				}

				yValue = pair.isGroundTruth(groundTruthMap) ? 1d : 0d;

				Double finalScore = calculateCombinedScore(weights, dataMap, pair); // f(x)

				// For log loss the gradient with respect to the combined score is sigmoid(f) - y.
				// Example: zero weights and y = 1 give delta = -0.5, so weight i rises by
				// learningRate * 0.5 * score_i.
				Double delta = logistic(finalScore) - yValue; // h(x)-y

				// update weight.
				for (int i = 0; i < weights.length; i++) {
					// delta was computed before this loop, so every weight moves by the same error
					// times its own component score, plus the L2 shrink term.
					weights[i] = weights[i] - learningRate * (delta * getComponentScore(pair, dataMap, i)
							+ regularization * weights[i]);
				}
			}
			
			// These are saved before recomputing, so the diffs compare consecutive epochs; on the
			// first epoch they are null and no diff is printed.
			previousTestLoss = testLoss;
			previousTrainLoss = trainLoss;

			if (BALANCE) {
				trainLoss = balancedLossValue(traindataPairs, weights, groundTruthMap, methodListMap, dataMap);
				testLoss = balancedLossValue(testdataPairs, weights, groundTruthMap, methodListMap, dataMap);
			} else {
				trainLoss = lossValue(traindataPairs, weights, groundTruthMap, methodListMap, dataMap);
				testLoss = lossValue(testdataPairs, weights, groundTruthMap, methodListMap, dataMap);
			}
			
			if(echo)
				echo(iteration, weights, trainLoss, testLoss, previousTrainLoss, previousTestLoss);
			else 
				writeLog(iteration, weights, trainLoss, testLoss, previousTrainLoss, previousTestLoss, logWriter);
		}
		
		logWriter.print("Learned weights:");
		for(double w : weights)
			logWriter.print(" " + w);
		
		logWriter.println();
		
		// writeTime stops the watch, so the recorded time covers setup and training but not the
		// ranked-list output.
		writeTime(watch,outputFolder+ File.separator + "time.txt");
		
		//PRINT TEST
		test(weights,testBugs,dataMap,methodListMap,groundTruthMap,outputFolder); 		
		
		logWriter.close();
	}


	/**
	 * StopWatch.getTime reports elapsed milliseconds.
	 */
	private static void writeTime(StopWatch watch, String f) throws IOException {
		
		
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(f)));
		
		watch.stop();
		writer.println(watch.getTime());
		
	
		
		writer.close();
	}


	private static void writeLog(int iteration, double[] weights, Double trainLoss, Double testLoss,
			Double previousTrainLoss, Double previousTestLoss, PrintWriter logWriter) {

		
			logWriter.print("Iteration: " + iteration + " trainLoss:" + trainLoss + " testLoss:" + testLoss);

			if (previousTrainLoss != null) {
				logWriter.print(" trainLossDiff:" + (trainLoss - previousTrainLoss));
			}

			if (previousTestLoss != null) {
				logWriter.print(" testLossDiff:" + (testLoss - previousTestLoss));
			}
			logWriter.println();
		
		
	}


	/**
	 * Gives the mean cross-entropy. Example: f = 0 and y = 1 contribute -log 0.5, about 0.693.
	 */
	private static double lossValue(List<BugMethodPair> datasetPairs, double[] weights,
			Map<String, Set<String>> groundTruthMap, Map<String, List<String>> methodListMap,
			List<Map<String, Map<String, Double>>> dataMap) {
		double loss = 0;
		for (BugMethodPair pair : datasetPairs) {
			double y = pair.isGroundTruth(groundTruthMap) ? 1 : 0;
			double f = calculateCombinedScore(weights, dataMap, pair);
			double exp = y * Math.log(logistic(f)) + (1 - y) * Math.log(1 - logistic(f));
			loss -= exp;
		}
		return loss / datasetPairs.size();
	}

	/**
	 * Averages the per-class mean losses, so each class weighs half whatever its size. Example:
	 * positive mean 0.2 and negative mean 0.6 give 0.4. A class with no pairs yields 0/0 and NaN.
	 */
	private static double balancedLossValue(List<BugMethodPair> datasetPairs, double[] weights,
			Map<String, Set<String>> groundTruthMap, Map<String, List<String>> methodListMap,
			List<Map<String, Map<String, Double>>> dataMap) {

		double positiveLoss = 0;
		double negativeLoss = 0;

		int pCount = 0;
		int nCount = 0;

		for (BugMethodPair pair : datasetPairs) {
			double f = calculateCombinedScore(weights, dataMap, pair);

			if (pair.isGroundTruth(groundTruthMap)) {
				positiveLoss -= Math.log(logistic(f));
				pCount++;

			} else {
				negativeLoss -= Math.log(1 - logistic(f));
				nCount++;
			}

		}

		return (positiveLoss / pCount + negativeLoss / nCount) / 2.0;

	}

	private static void echo(int iteration, double[] weights, double trainLoss, double testLoss,
			Double previousTrainLoss, Double previousTestLoss) {
		
			
			System.out.print("Iteration: " + iteration + " trainLoss:" + trainLoss + " testLoss:" + testLoss);

			if (previousTrainLoss != null) {
				System.out.print(" trainLossDiff:" + (trainLoss - previousTrainLoss));
			}

			if (previousTestLoss != null) {
				System.out.print(" testLossDiff:" + (testLoss - previousTestLoss));
			}
			
			
			System.out.println();
		
	}

	/**
	 * Writes bug.txt for each test bug, with methods in descending combined score and rows of
	 * method, score and FAULT for ground truth methods, which is the layout Evaluate parses.
	 * Methods with equal scores share one map entry and keep their mList order.
	 */
	private static void test(double[] weights, List<String> testBugs, List<Map<String, Map<String, Double>>> dataMap,
			Map<String, List<String>> methodListMap, Map<String, Set<String>> groundTruthMap, String outputFolder) throws IOException {
		
		for(String bug: testBugs) {
			
			String out = outputFolder+ File.separator + bug +".txt";
			
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(out)));
		
			List<String> mList= methodListMap.get(bug);
			Set<String> gtList= groundTruthMap.get(bug);
		

			
			Comparator<? super Double> descending = new Comparator<Double>() {
			
				@Override
				public int compare(Double first, Double second) {
					return -first.compareTo(second);
				}
			
			};
			Map<Double,List<String>> scoreMap = new TreeMap<Double, List<String>>(descending);
		
			for(String m: mList) {
				double score = calculateCombinedScore(weights, dataMap, new BugMethodPair(bug,m));
				List<String> lst = scoreMap.get(score);
				if(lst == null) {
					lst = new LinkedList<String>();
					scoreMap.put(score, lst);
				}
				lst.add(m);
			}
		
			for(Map.Entry<Double, List<String>> e : scoreMap.entrySet())
				for(String m : e.getValue())
					{
					writer.println(m +"\t" + e.getKey() +  (gtList.contains(m) ? "\tFAULT" : ""));
				}
		
			writer.close();
		}
	
	}

	/**
	 * A method missing from a table scores 0, but every table must contain the bug itself, or data
	 * is null.
	 */
	private static Double getComponentScore(BugMethodPair pair, List<Map<String, Map<String, Double>>> dataMap,
			int index) {
		Map<String, Map<String, Double>> mp = dataMap.get(index);
		Map<String, Double> data = mp.get(pair.getBug());
		Double ans = data.get(pair.getMethodID());
		if (ans == null)
			ans = 0d;

		return ans;
	}

	private static Double logistic(Double finalScore) {
		return 1.0 / (1.0 + Math.exp(-1.0 * finalScore));
	}

	/**
	 * Dot product of the weights with the pair's per-table scores; weights.length equals
	 * dataMap.size().
	 */
	private static double calculateCombinedScore(double[] weights, List<Map<String, Map<String, Double>>> dataMap,
			BugMethodPair pair) {
		double ans = 0;
		for (int index = 0; index < weights.length; index++) {
			ans += getComponentScore(pair, dataMap, index) * weights[index];
		}
		return ans;
	}

	/**
	 * Non-faulty pairs are the methods in a bug's method list that are not in its ground truth;
	 * each bug needs an entry in both maps.
	 */
	private static List<BugMethodPair> createNonFaultyPairs(List<String> trainBugs, Map<String, List<String>> methodListMap,
			Map<String, Set<String>> groundTruthMap) {
		// create nonFaulty pair
		List<BugMethodPair> ans = new LinkedList<BugMethodPair>();

		for (String bug : trainBugs) {
			Set<String> gt = groundTruthMap.get(bug);
			List<String> mt = methodListMap.get(bug);

			for (String m : mt)
				if(!gt.contains(m))
					ans.add(new BugMethodPair(bug, m));

		}

		// Copying to an ArrayList makes the indexed get calls in the training loop constant time.
		return new ArrayList<BugMethodPair>(ans);
	}

	/**
	 * Faulty pairs come straight from the ground truth set, so a faulty method absent from the
	 * method list still becomes a pair.
	 */
	private static List<BugMethodPair> createFaultyPairs(List<String> trainBugs, Map<String, Set<String>> groundTruthMap) {
		List<BugMethodPair> ans = new LinkedList<BugMethodPair>();

		for (String bug : trainBugs) {
			Set<String> gt = groundTruthMap.get(bug);

			for (String m : gt)
				ans.add(new BugMethodPair(bug, m));

		}

		return new ArrayList<BugMethodPair>(ans);
	}

	static class BugMethodPair {
		private String bug = null;
		private String methodID = null;

		public BugMethodPair(String bug, String methodID) {
			this.bug = bug;
			this.methodID = methodID;
		}

		/**
		 * Looks up the bug's ground truth set on each call; the bug must be a key in
		 * groundTruthMap.
		 */
		public boolean isGroundTruth(Map<String, Set<String>> groundTruthMap) {
			Set<String> mp = groundTruthMap.get(bug);

			return mp.contains(methodID);
		}

		public String getBug() {
			return bug;
		}

		public String getMethodID() {
			return methodID;
		}

	}
}
