/*
 * Reads the command-line options, builds one LearningInstance from the input folder, and splits
 * its bugs into folds by list position, so bug p is tested in fold p mod k and trained in every
 * other fold. Each fold calls learn on the same instance and writes into its own subfolder named
 * fold0, fold1 and so on. Options that are not given fall back to 10 folds or to
 * LearningInstance's constants. The output folder is set up by Lib.initializeFolder once, before
 * any fold runs.
 */
package aml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Loads a folder of feature files, one file per bug, and trains, ranks and writes every
 * cross-validation fold into its own subfolder of the output folder.
 */
public class Learn {

	public static void main(String[] args) throws IOException {

		Options options = new Options();

		// Input and output are required, so leaving either out makes parse throw and takes the
		// usage path below.
		Option input = new Option("i", "input_data", true, "input folder that contains the feature files, one file per bug");
		input.setRequired(true);
		options.addOption(input);

		Option output = new Option("o", "output", true, "output folder, one subfolder per fold");
		output.setRequired(true);
		options.addOption(output);

		options.addOption(new Option("k", "folds", true, "number of folds (default 10)"));
		options.addOption(new Option("l", "learning_rate", true, "learning rate (default " + LearningInstance.LEARNING_RATE + ")"));
		options.addOption(new Option("r", "regularization", true, "regularization (default " + LearningInstance.REGULARIZATION + ")"));
		options.addOption(new Option("n", "max_iteration", true, "number of iterations (default " + LearningInstance.MAX_ITERATION + ")"));
		options.addOption(new Option("e", "echo", false, "print the losses of each iteration to stdout instead of log.txt"));

		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine cmd;

		// On a parse error the message and usage are printed and the JVM exits with status 1; the
		// return after System.exit is needed so that cmd is definitely assigned after the try.
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			formatter.printHelp("AML Learning's options", options);

			System.exit(1);
			return;
		}

		// With zero or a negative fold count the loop below never runs, so nothing is trained and
		// the modulo is never reached.
		int folds = Integer.parseInt(cmd.getOptionValue("folds", "10"));
		double learningRate = Double.parseDouble(cmd.getOptionValue("learning_rate", LearningInstance.LEARNING_RATE.toString()));
		double regularization = Double.parseDouble(cmd.getOptionValue("regularization", LearningInstance.REGULARIZATION.toString()));
		int maxIteration = Integer.parseInt(cmd.getOptionValue("max_iteration", LearningInstance.MAX_ITERATION.toString()));
		String outputFolder = cmd.getOptionValue("output");

		LearningInstance instance = new LearningInstance(cmd.getOptionValue("input_data"), learningRate, regularization, maxIteration);

		Lib.initializeFolder(outputFolder);

		// Which fold a bug lands in depends on the iteration order of these keys.
		List<String> bugs = new ArrayList<String>(instance.getMethodList().keySet());

		for (int f = 0; f < folds; f++) {
			List<String> testBugs = new ArrayList<String>();
			List<String> trainBugs = new ArrayList<String>();
			// Example: with 4 bugs and k = 2, fold 0 tests positions 0 and 2 and fold 1 tests
			// positions 1 and 3; if k exceeds the bug count, some folds get an empty test list.
			for (int p = 0; p < bugs.size(); p++) {
				if (p % folds == f)
					testBugs.add(bugs.get(p));
				else
					trainBugs.add(bugs.get(p));
			}
			instance.learn(testBugs, trainBugs, outputFolder + File.separator + "fold" + f, cmd.hasOption("echo"));
		}
	}

}
