/*
 * Holds one row of a ranking data file in the format shown in the comment below. The string
 * constructor splits the row on whitespace into relevance, qid, index:value features up to the "#"
 * token, and the info tokens after it. The last token doubles as the vector ID. toString rebuilds
 * the row with features in numeric index order, and since the ID is the last info token it is
 * written back too.
 */
package aml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class FeatureVector {

	private  String qid = null;
	private Integer relevance = null;
	private Map<String,Double> features = null;
	private List<String> info = null;
	
	private String vectorID = null;
	
	//<RELEVANCE> qid:<QID> 1:0.00345 2:0.7034 ... N:0.34 # info1 info2 ... infoX vectorID
	
	
	public FeatureVector(String st) {
		List<String> tokens = new ArrayList<String>();
		
		StringTokenizer stn = new StringTokenizer(st);
		
		while(stn.hasMoreTokens()) 
			tokens.add(stn.nextToken());
		
		
		//get relevance
		relevance = Integer.parseInt(tokens.get(0));
		
		//get query id
		
		qid = tokens.get(1).replaceAll("qid:","");
		
		//get feature scores
		Integer stop_index  = null;
		
		// The row must hold a standalone "#" token; otherwise stop_index stays null and unboxing
		// it throws.
		for(int i = 0 ; i < tokens.size(); i++)
			if(tokens.get(i).compareTo("#") == 0)
				{
				stop_index = i;
				break;
				}
		
		// info is a view over tokens from after "#" to the end, so it includes the vector ID.
		info = tokens.subList(stop_index+1, tokens.size());
		
		vectorID = tokens.get(tokens.size()-1);
		
		features = new TreeMap<String, Double>();
		
		// Tokens between qid and "#" must each be name:value; a token without a colon fails on
		// arr[1].
		for(int i = 2 ; i < stop_index; i++ ) {
			String e = tokens.get(i);
			
			String[] arr = e.split(":");
			
			features.put(arr[0], Double.parseDouble(arr[1]));
		}
	
	}
	

	@Override
	public String toString() {
		
    
		StringBuilder buff = new StringBuilder();
		
		
		buff.append(relevance);
		
		buff.append(" " + "qid:" + qid);
		
		List<Integer> ids = new ArrayList<Integer>();
		
		// Keys must parse as integers and are sorted as numbers, so 10 follows 2 rather than
		// coming before it as in string order. A key like "02" is written as 2:0.0, because the
		// lookup uses the reformatted number.
		for(String k : features.keySet())
			ids.add(Integer.parseInt(k));
		
		Collections.sort(ids);
		
		for(Integer k : ids)
			buff.append(" " + k  + ":" + (features.get(k.toString()) != null ? features.get(k.toString()):0d));
		
		buff.append(" " + "#");
		
		for(String s : info)
			buff.append(" " + s );
		
		
		return 	buff.toString();
	
		
	}
	
	public FeatureVector(String qid, Integer relevance, Map<String, Double> features, List<String> info,
			String vectorID) {
		super();
		this.qid = qid;
		this.relevance = relevance;
		this.features = features;
		this.info = info;
		this.vectorID = vectorID;
	}
	public String getQid() {
		return qid;
	}
	public Integer getRelevance() {
		return relevance;
	}
	public Map<String, Double> getFeatures() {
		return features;
	}
	public List<String> getInfo() {
		return info;
	}

	public String getVectorID() {
		return vectorID;
	}
	
	
	
	
}
