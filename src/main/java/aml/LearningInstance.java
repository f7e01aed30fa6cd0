/*
 * Loads a folder of per-bug data files into three in-memory structures and hands them, with
 * training settings, to the inherited process routine. The constructor parses each file's lines
 * into FeatureVector objects. From that one parsed map it then derives the relevant methods per
 * bug, the ordered method list per bug, and one bug-to-method-to-value matrix per feature ID.
 * These structures are built once and reused by learn and learnWithOptions, which differ only in
 * whether the stored settings or caller-supplied ones are passed on.
 */
package aml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LearningInstance extends LearningAlgorithm{
	public static final Double LEARNING_RATE=0.01;
	public static final Double REGULARIZATION=0.00001;
	public static final Integer MAX_ITERATION=20;
	
	/**
	 * Stored as boxed values and filled by the constructor; learn passes them on, while
	 * learnWithOptions ignores them.
	 */
	private Double learningRate=null;
	private Double regularization=null;
	private Integer maxIteration=null;
	
	/**
	 * Forwards both bug ID lists unchanged, together with the stored settings and the structures
	 * built by the constructor.
	 */
	public void learn(List<String > testBugs, List<String > trainBugs, String outputFolder, boolean echo) throws IOException{
		process(testBugs, trainBugs, learningRate, regularization, maxIteration, methodList, groundTruth, data, outputFolder, echo);		
	}
	
	/**
	 * Same as learn but uses the caller's settings for this call only; the stored fields stay
	 * unchanged, so later learn calls still use the constructor values.
	 */
	public void learnWithOptions(List<String > testBugs, List<String > trainBugs, String outputFolder, Double learningRate, Double regularization, Integer iMax, boolean echo) throws IOException{
		process(testBugs, trainBugs, learningRate, regularization, iMax, methodList, groundTruth, data, outputFolder, echo);		
	}
	
	
	/*
	 * Relevant methods per bug ID.
	 */
	private Map<String, Set<String>> groundTruth=new TreeMap<String, Set<String>>();
	/**
	 * Candidate methods per bug ID, in the line order of that bug's data file; duplicates are
	 * kept.
	 */
	private Map<String, List<String>> methodList=new TreeMap<String, List<String>>();
	
	/*
	 * List of feature matrices (bug ID -> method -> value), one per feature.
	 */
	private List<Map<String, Map<String, Double>> > data=new ArrayList<Map<String, Map<String, Double>> > (3);
	
	/*
	 * Reads every file in the input data folder as the feature vectors of one bug,
	 * keyed by the file's base name.
	 */
	
	public LearningInstance(String inputDataFolder, double learningRate, double regularization, int numberOfIteration) throws IOException{
		this.learningRate=learningRate;
		this.regularization=regularization;
		this.maxIteration=numberOfIteration;
		// inputDataFolder must be an existing directory, since listFiles returns null otherwise
		// and the loop would throw a NullPointerException.
		File inDir=new File(inputDataFolder);
		Map<String, List<FeatureVector> > parsedData=new TreeMap<String, List<FeatureVector> >(); 		
		for (File datFile: inDir.listFiles()){
			// Subfolders are skipped, so only regular files are parsed.
			if (!datFile.isFile()) continue;
			List<FeatureVector> vectors=parseDataFile(datFile);
			// Each file name needs a dot, because getBaseName returns null otherwise and the
			// TreeMap rejects a null key. Two files sharing a base name, such as 12.dat and
			// 12.txt, collapse to one entry and the later put wins.
			String bugID=Lib.getBaseName(datFile.getName());
			parsedData.put(bugID, vectors);
		}
		// All three structures derive from the same parsed map, so they hold the same bug IDs in
		// the same sorted order; the empty maps from the field initializers are replaced here.
		groundTruth=readGroundTruthInfo(parsedData);
		methodList=  readMethodListInfo(parsedData);
		data= readFeatureData( parsedData);
	}
	
	public Double getLearningRate() {
		return learningRate;
	}
	public Double getRegularization() {
		return regularization;
	}
	public Integer getMaxIteration() {
		return maxIteration;
	}
	/**
	 * Returns the internal map itself rather than a copy, so a caller's changes affect later learn
	 * runs; the other getters below behave the same way.
	 */
	public Map<String, Set<String>> getGroundTruth() {
		return groundTruth;
	}
	
	public Map<String, List<String>> getMethodList() {
		return methodList;
	}
	public List<Map<String, Map<String, Double>>> getData() {
		return data;
	}
	private List<Map<String, Map<String, Double>> > readFeatureData(Map<String, List<FeatureVector>> parsedData) {
		// A TreeSet sorts the feature IDs, so position i in the result holds the matrix for the
		// i-th ID in that order; for IDs a and b, the matrix for a is at index 0.
		Set<String> featureIDSet=new TreeSet<String >();
		for (Entry<String, List<FeatureVector>> bugData: parsedData.entrySet()){			
			for(FeatureVector vt: bugData.getValue()){
				featureIDSet.addAll(vt.getFeatures().keySet());
			}
		}
		System.out.println("Feature Set:"+(featureIDSet));
		List<Map<String, Map<String, Double>> > ans=new ArrayList<Map<String, Map<String, Double>> >();
		for(String featureID: featureIDSet){
			Map<String, Map<String, Double>> mapping=new TreeMap<String, Map<String, Double>>();
			for (Entry<String, List<FeatureVector>> bugData: parsedData.entrySet()){
				String bugID=bugData.getKey();
				mapping.put(bugID,new TreeMap<String, Double>());
				for(FeatureVector vt: bugData.getValue()){
					// A vector lacking this feature yields null, and that null is stored as the
					// value, so every method of a bug appears in every matrix.
					Double featureValue=vt.getFeatures().get(featureID);
					String methodName=vt.getVectorID();
					// If a bug file lists the same method twice, the later line's value replaces
					// the earlier one.
					mapping.get(bugID).put(methodName, featureValue);
				}
			}
			ans.add(mapping);
		}		
		return ans;
	}
	private Map<String, List<String>> readMethodListInfo(Map<String, List<FeatureVector>> parsedData) {
		Map<String, List<String>> ans=new TreeMap<String, List<String>>();
		for (Entry<String, List<FeatureVector>> bugData: parsedData.entrySet()){
			ans.put(bugData.getKey(), new ArrayList<String>());
			for(FeatureVector vt: bugData.getValue()){
				ans.get(bugData.getKey()).add(vt.getVectorID());
			}
		}
		return ans;
	}
	private Map<String, Set<String>> readGroundTruthInfo(Map<String, List<FeatureVector>> parsedData) {
		Map<String, Set<String>> ans=new TreeMap<String, Set<String>>();
		for (Entry<String, List<FeatureVector>> bugData: parsedData.entrySet()){
			ans.put(bugData.getKey(), new TreeSet<String>());
			for(FeatureVector vt: bugData.getValue()){
				// Only a positive relevance marks a method as relevant; a bug with no relevant
				// method still gets an empty set rather than no entry.
				if (vt.getRelevance()>0){
					ans.get(bugData.getKey()).add(vt.getVectorID());
				}
			}
		}
		return ans;
	}

	private List<FeatureVector> parseDataFile(File datFile) throws IOException {		
		String line=null;
		List<FeatureVector> ans=new ArrayList<FeatureVector>();
		try (BufferedReader reader=new BufferedReader(new FileReader(datFile))) {
			// Every line, blank ones included, is handed to the FeatureVector constructor;
			// try-with-resources closes the reader even if parsing throws.
			while ((line=reader.readLine())!=null){
				FeatureVector vt=new FeatureVector(line);
				ans.add(vt);
			}
		}
		return ans;
	}
	
}
