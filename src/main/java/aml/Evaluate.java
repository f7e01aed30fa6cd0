/*
 * Scores the ranked lists in a folder, one file per bug, where each row is a tab-separated method,
 * score and an optional FAULT marker. handle keeps every found .txt file except the log and timing
 * files, parses it, and derives two things from it. One is the list's average precision, and the
 * mean of these over all lists is reported as MAP. The other is a hit flag for each n in 1, 5 and
 * 10, and these flags are summed into counts. The summary is printed, and it is also written to a
 * file when -o is given.
 */
package aml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Evaluate {

	public static void main(String[] args) throws IOException {
		
		 Options options = new Options();
		    
         // input_lists is required, so parsing fails without it; result is optional, and when it
         // is absent getOptionValue gives null and handle only prints.
         Option input = new Option("i", "input_lists", true, "input folder that contains all ranked lists, each list correspons to a bug");
         input.setRequired(true);
         options.addOption(input);
         
         Option output = new Option("o", "result", true, "output file that contains results");
         output.setRequired(false);
         options.addOption(output);
         
         CommandLineParser parser = new DefaultParser();
         HelpFormatter formatter = new HelpFormatter();
         CommandLine cmd;

         try {
             cmd = parser.parse(options, args);
         } catch (ParseException e) {
             System.out.println(e.getMessage());
             formatter.printHelp("AML Evaluation's options", options);
             
             System.exit(1);
             // The return lets cmd count as assigned below, since the language cannot know that
             // System.exit does not return.
             return;
         }
		
		    String inputDataFolder = cmd.getOptionValue("input_lists");
		    
		    String outputFile  = cmd.getOptionValue("result");
		    
		    handle(inputDataFolder, outputFile);
		    
		   
		
	}
	
	
	private static void handle(String inputDataFolder, String outputFile) throws IOException {
		
		System.out.println(inputDataFolder);
		
		List<File> txtFiles = Lib.search4Files(new File(inputDataFolder), "txt") ;
		
		//filter on generated files
		List<File> rankedListFiles = new ArrayList<File>();
		
		// log.txt and time.txt are the files LearningAlgorithm.process writes next to its ranked
		// lists, so they are not scored.
		for(File f: txtFiles) {
			if(f.getName().compareTo("log.txt") != 0 && f.getName().compareTo("time.txt") != 0)
				rankedListFiles.add(f);
		}
		
		
		List<Double> avgPrecisions = new ArrayList<Double>();
		Map<Integer, Integer> hitAtN  = new TreeMap<Integer, Integer>();
		
		// Each n starts at 0 in hitAtN, so hitAtN.get(n) in the summing loop never returns null.
		List<Integer> topNs = Arrays.asList(1, 5,10);
		for(int n: topNs)
			hitAtN.put(n, 0);
		
		for(File f: rankedListFiles) {
			List<List<String>> rankedList = parseRankedList(f);
			List<Double> precisions = findPrecisions(rankedList);
			Map<Integer, Integer> hits = findHIT(rankedList,topNs);
			// A list with no FAULT row found none of the bug's faults, so its average precision is 0.
			Double averagePrecision = precisions.isEmpty() ? 0.0 : averageOf(precisions);
			avgPrecisions.add(averagePrecision);
			
			for(Integer n : hits.keySet())
				hitAtN.put(n, hitAtN.get(n) + hits.get(n));
			
					
		}
		
		// With no ranked-list files avgPrecisions is empty, and 0/0 makes MAP NaN.
		double MAP = averageOf(avgPrecisions);	
		
		StringBuffer outLines = new StringBuffer();
		
		for(int n: topNs) {
			
			outLines.append("top " +n + ": " + hitAtN.get(n));
			outLines.append("\n");
		}
		
		outLines.append("MAP: " + MAP + "\n");
		
		
		System.out.println(outLines);
		
		if(outputFile != null)
			Lib.writeText2File(outLines.toString(), new File(outputFile));
		
		
		
	}

	private static Double averageOf(List<Double> arr) {
	
		double sum = sumOf(arr);
		
		return sum/arr.size();
	}

	private static double sumOf(List<Double> arr) {
		double s = 0;
		
		for(Double e : arr)
			s += e;
		
		return s;
	}

	/**
	 * For each n the result is 1 if any FAULT row lies in the first n rows, else 0; lists shorter
	 * than n are scanned to their end. Example: first FAULT at rank 3 gives top 1: 0, top 5: 1,
	 * top 10: 1.
	 */
	private static Map<Integer, Integer> findHIT(List<List<String>> rankedList, List<Integer> topNs) {
		Map<Integer,Integer> ans = new TreeMap<Integer, Integer>();
		
		
		for(int n: topNs) {
			
			ans.put(n,0);
			for(int i =0 ; i < n && i < rankedList.size() ; i++) {
				
				if(rankedList.get(i).size() == 3 && rankedList.get(i).get(2).compareTo("FAULT") == 0)
					{
					  ans.put(n, 1);
					}
				
			}
		}
		
		return ans;
	}

	/**
	 * Records precision at each FAULT row as faults seen so far over the 1-based rank. Example:
	 * FAULT rows at ranks 1 and 4 give 1/1 = 1.0 and 2/4 = 0.5, which average to 0.75.
	 */
	private static List<Double> findPrecisions(List<List<String>> rankedList) {

		int found = 0;
		
		List<Double> ans = new ArrayList<Double>();
		
		for(int i =0 ; i < rankedList.size() ; i++ ) {
			
			if(rankedList.get(i).size() == 3 && rankedList.get(i).get(2).compareTo("FAULT") == 0) {
				found++;
				double p  = (double)found / (i+1);
				
				ans.add(p);
				
			}
			
		}
		
		return ans;
	}

	/**
	 * Rows match those LearningAlgorithm.test writes. Each line needs at least two tab-separated
	 * fields, and fields after the third are dropped.
	 */
	private static List<List<String>> parseRankedList(File f) throws IOException {
		
		String[] lines = Lib.readFile2Lines(f);
		
		List<List<String>> ans  = new ArrayList<List<String>>();
		
		for(String l : lines ) {
			
			String [] arr = l.split("\t");
			
			if(arr.length == 2)
				ans.add(Arrays.asList(arr[0],arr[1]));
			else
				ans.add(Arrays.asList(arr[0],arr[1],arr[2]));
			
		}
		
		return ans;
	}

}
