/*
 * Static file, folder and parsing helpers that share no state. They cover recursive delete and
 * search, and reading files into strings, line arrays or lists. They also write strings, lists or
 * sets to files, creating missing parent folders first. The rest key files by base name or full
 * name, parse XML with external entities turned off, and round decimals to text.
 */
package aml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Lib {
	/**
	 * Leaves an empty directory at f: an existing directory is removed with all its contents
	 * first, while a path naming a regular file is not deleted.
	 */
	public static void initializeFolder(String f){
		File d=new File(f);
		if (d.isDirectory())
			delete(d);
		d.mkdirs();
	}
	
	/**
	 * Children are removed before their parent because File.delete does not remove a non-empty
	 * directory; failures are not reported.
	 */
	public static void delete(File d){
		if (d.isDirectory())
			for (File f: d.listFiles())
				delete(f);
		d.delete();
	}	

	/*
	 * Return <base name, File> map of all files in the folders of list lst.  
	 */
	public static Map<String, File> readFileMap(List<String> lst) {
		Map<String, File> ans=new TreeMap<String, File>();
		for(String f: lst){
			File d=new File(f);
			// Every listed folder must exist, or listFiles returns null. Subfolders are keyed too.
			// A name without a dot gives a null key, which the TreeMap rejects, and a base name
			// seen again in a later folder replaces the earlier file.
			for(File fs: d.listFiles()){
				ans.put(getBaseName(fs.getName()), fs);
			}
		}
		return ans;
	}
	
	/**
	 * Same as readFileMap but keyed by the full file name, so a.txt and a.csv stay separate.
	 */
	public static Map<String, File> readFolderMap(List<String> lst) {
		Map<String, File> ans=new TreeMap<String, File>();
		for(String f: lst){
			File d=new File(f);
			for(File fs: d.listFiles()){
				ans.put(fs.getName(), fs);
			}
		}
		return ans;
	}

	/**
	 * A path that does not exist yields an empty list; files come depth first, in
	 * directory-listing order.
	 */
	public static List<File> getFilesRecursively(File f) {
		List<File> ans=new LinkedList<File>();
		if (f.isDirectory()){
			for (File c: f.listFiles()){
				ans.addAll(getFilesRecursively(c));
			}
		} 
		else if (f.isFile()) {
			ans.add(f);
		}
		return ans;		
	}

	public static String getFileExtension(File f) {
		// Uses the last dot, so archive.tar.gz gives gz and a name without a dot gives null.
		int dot = f.getName().lastIndexOf('.');
		if (dot >= 0)
			return f.getName().substring(dot+1);
		return null;
	}

	public static String readFile2String(String f) throws IOException{
		BufferedReader reader=new BufferedReader(new FileReader(f));
		String line=null;
		StringBuffer ans=new StringBuffer();
		while ((line=reader.readLine())!=null){
			// Each line gets a trailing \n, so a non-empty result ends with a newline and \r\n
			// endings become \n.
			ans.append(line+"\n");
		}
		reader.close();
		return ans.toString();
	}

	/**
	 * Overwrites f after creating any missing parent folders; println appends a line separator
	 * after st.
	 */
	public static void writeText2File(String st, File f) throws IOException{
		//Create folder if not exists
		if (!f.getAbsoluteFile().getParentFile().isDirectory()){
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		PrintWriter writer = new PrintWriter( new BufferedWriter(new FileWriter(f)));
		writer.println(st);
		writer.close();
	}
	
	public static String[] readFile2Lines(File f) throws IOException {
		BufferedReader reader=new BufferedReader(new FileReader(f));
		List<String> lines=new LinkedList<String>();
		String line=null;
		while ((line=reader.readLine())!=null){
			lines.add(line);
		}
		reader.close();		
		return lines.toArray(new String[0]);
	}

	public static void writeList2File(List<String> lines, String out) throws IOException{
		if (!new File(out).getAbsoluteFile().getParentFile().isDirectory()){
			new File(out).getAbsoluteFile().getParentFile().mkdirs();
		}
		PrintWriter writer = new PrintWriter( new BufferedWriter(new FileWriter(out)));
		for (String line: lines)
			writer.println(line);
		writer.close();
	}
	
	/**
	 * A file matches only if its text after the last dot equals extension exactly. A directory
	 * hands each child to search4Files, so below the top level the walk is breadth-first and
	 * matches by name suffix. A missing path prints an error and ends the JVM with status 0.
	 */
	public static List<File> searchDFS4Files(File f, String extension) {
		List<File> ans=new LinkedList<File>();
		if (f.isFile()){
			String ext=getExtension(f);
			if (ext!=null && ext.compareTo(extension)==0 )
					ans.add(f);
		} else if (f.isDirectory()){
			for (File c: f.listFiles()){
				ans.addAll(search4Files(c, extension));
			}
		} else {
			System.out.println("ERROR: "+ f+" does not exist");
			System.exit(0);
		}		
		return ans;
	}
	
	/**
	 * Breadth-first search starting at dir itself. Every directory named dName is collected, and
	 * the search keeps descending into matches, so nested folders with the same name are all
	 * returned.
	 */
	public static List<File> search4Folder(File dir, String dName) {
		List<File> ans=new LinkedList<File>();
		Queue<File> queue = new LinkedList<File>();
		queue.add(dir);
		while (!queue.isEmpty()){
			File e=queue.poll();
			if (e.isDirectory()){
				if (e.getName().compareTo(dName)==0) ans.add(e);
				for (File f: e.listFiles())
					queue.add(f);
			}
		}
		return ans;
	}
	public static List<File> search4Files(File dir, String extension) {
		List<File> ans=new LinkedList<File>();
		Queue<File> queue = new LinkedList<File>();
		queue.add(dir);
		while (!queue.isEmpty()){
			File e=queue.poll();
			// Anything that is not a regular file is treated as a directory, so dir must exist.
			// Foo.java matches extension java, but a file named just java does not.
			if (e.isFile()){
				if(e.getName().endsWith("."+extension))ans.add(e);
			} else {
				for (File f: e.listFiles())
					queue.add(f);				
			}
		}
		return ans;
	}

	private static String getExtension(File f) {
		int dot = f.getName().lastIndexOf('.');
		if (dot >= 0)
			return f.getName().substring(dot+1);
		return null;
	}

	public static void mergeFiles(List<File> interestedTraces, File finalTrace) throws IOException {
		try (PrintWriter writer = new PrintWriter( new BufferedWriter(new FileWriter( finalTrace )) )) {
			for(File f: interestedTraces){
				System.out.println("Reading ... "+ f );
				String str=readFile2String(f.getPath());
				System.out.println("Writng ... "+ f );
				// The content already ends with a newline and println adds another, so a blank
				// line separates consecutive files.
				writer.println(str);
			}
		}
	}


	/**
	 * Cuts at the last dot: bug12.dat gives bug12, a.b.c gives a.b, and a name with no dot gives
	 * null.
	 */
	public static String getBaseName(String f) {
		int dot = f.lastIndexOf('.');
		if (dot<0) return null;
		return f.substring(0, dot);
	}

	public static List<String> readFile2List(String f) throws IOException {
		List<String> lst=new LinkedList<String>();
		// Reads with a 512 KiB buffer and returns an ArrayList copy so callers get indexed access.
		BufferedReader reader=new BufferedReader(new FileReader(f), 512*1024);
		String line=null;
		while ((line=reader.readLine())!=null){
			lst.add(line);
		}
		reader.close();
		return new ArrayList<String>(lst);
	}

	public static String cutFileName(File container, File f) throws IOException {
		String path=f.getCanonicalPath();
		// replace removes every occurrence of the container path, not only the leading one. The
		// loop then strips leading separators, so /x/src/A.java under /x gives src/A.java.
		String cutPath=path.replace(container.getCanonicalPath(), "");
		while (cutPath.length()>0 && cutPath.charAt(0)==File.separatorChar){
			cutPath=cutPath.substring(1);
		}
		return cutPath;	
	}

	public static void copyFile(File source, File destination) throws IOException {
		 try (FileChannel in = new FileInputStream(source).getChannel();  
		 FileChannel out = new FileOutputStream(destination).getChannel()) {  
	        
			// Copies from position 0, overwriting the destination's content; both channels close
			// on exit.
			out.transferFrom(in, 0, in.size()); 
		 }
	}

	/*
	 *index list of files with their file names.  
	 */

	public static Map<String, List<File>> fileIndexing(List<File> lst) {
		// Groups files by bare name, so same-named files from different folders share one list, in
		// input order.
		Map<String, List<File>> ans=new TreeMap<String, List<File>>();
		for (File f:lst){
			String name=f.getName();
			List<File> t=ans.get(name);
			if (t==null){
				t=new LinkedList<File>();
				ans.put(name, t);
			}
			t.add(f);
		}
		return ans;
	}

	/* 
	 * Get method of target class via given name.
	 */
	public static Method getMethod(Class<?> target, String name){
		// Only methods declared by target itself are searched, not inherited ones. With overloads,
		// the first in getDeclaredMethods order, which is unspecified, is returned; if none
		// matches, the result is null.
		for (Method m: target.getDeclaredMethods()){
			if (m.getName().compareTo(name)==0)
				return m;
		}
		return null;
	}

	/*
	 *  Write content of string array to string.
	 */
	public static String Array2String(String[] lines) {
		int total=0;
		for (String st: lines){
			total+=st.length();
		}
		// The capacity counts only line characters, not the added newlines, so the buffer may grow
		// while appending.
		StringBuffer buff= new StringBuffer(total);
		for (String line: lines)
			buff.append(line+"\n");
		return buff.toString();
	}
	public static Document parseXmlDocument(String f) throws ParserConfigurationException, SAXException, IOException{
	    File fXmlFile = new File(f);
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    // Turns off external general and parameter entities so entity references do not pull in
	    // outside files.
	    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbFactory.setXIncludeAware(false);
	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    dBuilder.setEntityResolver(new EntityResolver(){

	       public InputSource resolveEntity(String publicId, String systemId) throws SAXException,IOException {
	            // Any system ID containing coverage-03.dtd resolves to an empty stream, so that
	            // DTD is never fetched; other IDs return null and use default resolution.
	            if (systemId.contains("coverage-03.dtd")) {
	                return new InputSource(new StringReader(""));
	            } else {
	                return null;
	            }
	        }
	    });
	    Document doc = dBuilder.parse(fXmlFile);
	    // normalize merges adjacent text nodes, so callers see one text node per run of text.
	    doc.getDocumentElement().normalize();
	    return doc;
	}

	public static String[] readCodeWithoutLicenceBlock(String input) throws IOException {
		String[] lines=readFile2Lines(new File(input));
		List<String> filtered=new LinkedList<String>();
		boolean flag=false;
		for (int i=0;i<lines.length;i++){
			String st=lines[i].trim();
			// Once the first package line is seen, the flag stays set. Every earlier line becomes
			// an empty string, which keeps the line count, so line numbers still match the source
			// file.
			if (st.startsWith("package") && st.indexOf(";")>=0) flag=true;
			if (!flag) filtered.add("");
			else filtered.add(lines[i]);
		}
		lines=filtered.toArray( new String[0]);
		return lines;
	}
	/**
	 * Same rule as getFileExtension, taking a name instead of a File.
	 */
	public static String getExtension(String name) {
		Integer index=name.lastIndexOf('.');
		if (index<0) return null;
		return name.substring(index+1);
	}
	public static File getCorrespondingSourceFile(String filename, Map<String, List<File>> index, File container) throws IOException {
		// filename uses / separators. For org/a/B.java the index is looked up by B.java, and the
		// first candidate whose canonical path, converted to /, contains org/a/B.java is returned.
		String basename=filename.substring(filename.lastIndexOf('/')+1);
		List<File> lst=index.get(basename);
		if (lst==null) return null;
		for (File f: lst){
			cutFileName(container, f);
			String path=f.getCanonicalPath();
			path=path.replace(File.separatorChar, '/');			
			if (path.indexOf(filename)>=0) return f;
		}
		return null;
	}
	
	public static int countFiles(File dir, String extension){
		Queue<File> queue = new LinkedList<File>();
		queue.add(dir);
		int ans=0;
		while (!queue.isEmpty()){
			File e=queue.poll();
			if (e.isFile()){
				// Counts files by the same suffix rule as search4Files, without building a list.
				if(e.getName().endsWith("."+extension)) ans++;
			} else {
				for (File f: e.listFiles())
					queue.add(f);				
			}
		}
		return ans;		
	}
	
	/**
	 * Lines are written in the set's iteration order, for example sorted when the set is a
	 * TreeSet.
	 */
	public static void writeSet2File(Set<String> lines, String out) throws IOException{
		if (!new File(out).getAbsoluteFile().getParentFile().isDirectory()){
			new File(out).getAbsoluteFile().getParentFile().mkdirs();
		}
		PrintWriter writer = new PrintWriter( new BufferedWriter(new FileWriter(out)));
		for (String line: lines) {
			writer.println(line);
		}
		writer.close();
	}
	
	public static String rounding(double value, int i){
		// new BigDecimal(double) keeps the exact binary value, so rounding(2.675, 2) gives 2.67
		// because 2.675 is stored slightly below that value; rounding(1.5, 0) gives 2, and
		// toPlainString never uses exponent notation.
		BigDecimal d=  new BigDecimal (value);
		d=d.setScale(i, BigDecimal.ROUND_HALF_UP);
		return d.toPlainString();
	}
}
